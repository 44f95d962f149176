package kd.bos.algo;

import java.util.Arrays;

/** Stand-in for the report platform's data set columns. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i].trim(), types[i]);
        }
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public DataType[] getDataTypes() {
        return Arrays.stream(fields).map(Field::getDataType).toArray(DataType[]::new);
    }

    public Field getField(String name) {
        return fields[indexOf(name)];
    }

    /** The first column of that name (names compare ignoring case and spaces); fails when there is none. */
    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + Arrays.toString(getFieldNames()));
    }
}
