package kd.tmc.fbp.common.enums;

/**
 * Values of a report's filter_queryway combo: report on chosen orgs, or on orgs of an org view.
 */
public enum ReportOrgQueryWayEnum {
    ORG("org"),
    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
