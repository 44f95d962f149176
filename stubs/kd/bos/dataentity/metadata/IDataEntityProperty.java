package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for a field of the report platform's form model: name, display name, must-input flag. */
public class IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final boolean mustInput;

    public IDataEntityProperty(String name, String displayName, boolean mustInput) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.mustInput = mustInput;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
