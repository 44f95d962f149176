package kd.tmc.fbp.common.enums;

/**
 * Apps of the treasury cloud whose parameters the reports read.
 */
public enum TmcAppEnum {
    FCS("fcs");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
