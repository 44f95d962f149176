package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** Stand-in for the report platform's form model: field values, and a change event for each set outside beginInit/endInit. */
public class IDataModel {
    private final MainEntityType dataEntityType = new MainEntityType();
    private final Map<String, Object> values = new HashMap<>();
    private final Consumer<PropertyChangedArgs> changed;
    private boolean init;

    public IDataModel(Consumer<PropertyChangedArgs> changed) {
        this.changed = changed;
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
        if (!init) {
            changed.accept(new PropertyChangedArgs(getProperty(name)));
        }
    }

    /** The field of that name; one the form does not declare is an optional field named by its key. */
    public IDataEntityProperty getProperty(String name) {
        return dataEntityType.getProperties().getOrDefault(name, new IDataEntityProperty(name, name, false));
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }
}
