package kd.bos.dataentity.entity;

/** Stand-in for the report platform's localized text: one value. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
