package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the report platform's ORM: data set rows as plain data entities. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject();
            for (String name : names) {
                object.set(name, row.get(name));
            }
            collection.add(object);
        }
        return collection;
    }
}
