package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Stand-in for the report platform's text column type. */
public class StringType extends DataType {
    public StringType() {
        super("String");
    }
}
