package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the report platform's grouped data set: group columns and summed columns. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field.trim());
        return this;
    }

    public DataSet finish() {
        return source.group(keys, sums);
    }
}
