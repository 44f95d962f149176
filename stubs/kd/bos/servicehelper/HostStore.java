package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the report platform's database: tables by entity name, each a data set with typed
 * columns, kept in memory. QueryServiceHelper reads it; save writes it.
 */
public class HostStore {
    private static final Map<String, DataSet> TABLES = new ConcurrentHashMap<>();

    /** Appends the rows to the entity's table, which takes the rows' columns when it is new. */
    public static void save(String entityName, DataSet rows) {
        TABLES.merge(entityName, rows.copy(), DataSet::union);
    }

    public static void clear() {
        TABLES.clear();
    }

    static DataSet table(String entityName) {
        DataSet table = TABLES.get(entityName);
        if (table == null) {
            throw new IllegalArgumentException("No table " + entityName);
        }
        return table.copy();
    }
}
