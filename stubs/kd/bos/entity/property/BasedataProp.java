package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the report platform's base data field of a form model. */
public class BasedataProp extends IDataEntityProperty {
    public BasedataProp(String name, String displayName, boolean mustInput) {
        super(name, displayName, mustInput);
    }
}
