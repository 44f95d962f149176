package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the report platform's form model type: its fields by name. */
public class MainEntityType {
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
