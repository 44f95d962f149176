package kd.bos.algo;

/** Stand-in for the report platform's column types: a name per type, compared by identity. */
public class DataType {
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    /** The type of a NULL literal or of a value of any kind. */
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
