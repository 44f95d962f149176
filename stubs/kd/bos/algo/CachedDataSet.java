package kd.bos.algo;

/** Stand-in for the report platform's cached data set: kept rows that give a data set again. */
public class CachedDataSet {
    private final DataSet rows;

    public CachedDataSet(DataSet rows) {
        this.rows = rows.copy();
    }

    public DataSet toDataSet(Algo algo, boolean close) {
        return rows.copy();
    }
}
