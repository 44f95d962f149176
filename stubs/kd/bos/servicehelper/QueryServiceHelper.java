package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

/** Stand-in for the report platform's query service, reading the tables of {@link HostStore}. */
public class QueryServiceHelper {
    /**
     * The rows of the entity that meet every filter, sorted by the orderBy names when given, as the
     * select list gives them.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DataSet table = HostStore.table(entityName);
        DataSetBuilder kept = Algo.create(algoKey).createDataSetBuilder(table.getRowMeta());
        String[] names = table.getRowMeta().getFieldNames();
        for (Row row : table) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                match &= filter.test(row.get(filter.getProperty()));
            }
            if (match) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = row.get(names[i]);
                }
                kept.append(values);
            }
        }
        DataSet result = orderBy == null ? kept.build() : kept.build().orderBy(orderBy.split(","));
        return result.select(selectFields);
    }
}
