package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the report platform's data set: rows held in memory, worked on by the SQL-like
 * expressions of {@link Expr}. Every operation reads all rows and gives a new data set; as on the
 * platform, a data set serves one operation only, and copy() gives another to use. hasNext and next
 * move this data set's own cursor.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;
    private boolean used;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet filter(String expression) {
        Expr expr = Expr.of(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows()) {
            if (Expr.truthy(expr.eval(new Row(meta, row)))) {
                kept.add(row);
            }
        }
        return new DataSet(meta, kept);
    }

    /** A select list; "*" keeps every column. */
    public DataSet select(String items) {
        return "*".equals(items.trim()) ? copy() : project(Expr.list(items));
    }

    public DataSet select(String[] items) {
        return select(String.join(",", items));
    }

    public DataSet addField(String expression, String name) {
        return addFields(new String[]{expression}, new String[]{name});
    }

    public DataSet addFields(String[] expressions, String[] names) {
        List<Expr> items = columns(name -> null);
        for (int i = 0; i < names.length; i++) {
            items.add(Expr.of(expressions[i]).as(names[i]));
        }
        return project(items);
    }

    public DataSet updateField(String name, String expression) {
        return updateFields(new String[]{name}, new String[]{expression});
    }

    /** Every expression reads the row as it was; a name this data set lacks is passed over. */
    public DataSet updateFields(String[] names, String[] expressions) {
        List<String> updated = Arrays.asList(names);
        return project(columns(name -> updated.contains(name) ? Expr.of(expressions[updated.indexOf(name)]).as(name) : null));
    }

    public DataSet removeFields(String[] names) {
        List<String> removed = Arrays.asList(names);
        List<Expr> items = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            if (!removed.contains(name)) {
                items.add(Expr.column(name));
            }
        }
        return project(items);
    }

    public GroupbyDataSet groupBy(String[] names) {
        return new GroupbyDataSet(this, names == null ? new String[0] : names);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /** Appends the other's rows by position, keeping these columns. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows());
        all.addAll(other.rows());
        return new DataSet(meta, all);
    }

    /** Ascending, nulls first, ties kept in their order. */
    public DataSet orderBy(String[] names) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String name : names) {
            int index = meta.indexOf(name);
            order = order.thenComparing((a, b) -> Expr.compare(a[index], b[index]));
        }
        List<Object[]> sorted = new ArrayList<>(rows());
        sorted.sort(order);
        return new DataSet(meta, sorted);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] row : rows()) {
            unique.putIfAbsent(key(row, meta.getFieldNames()), row);
        }
        return new DataSet(meta, new ArrayList<>(unique.values()));
    }

    /** One row per group in the order groups are first seen: the group columns, then each column summed, nulls skipped. */
    DataSet group(String[] keys, List<String> sums) {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows()) {
            Object[] group = groups.computeIfAbsent(key(row, keys), k -> new Object[keys.length + sums.size()]);
            for (int i = 0; i < keys.length; i++) {
                group[i] = row[meta.indexOf(keys[i])];
            }
            for (int i = 0; i < sums.size(); i++) {
                Object value = row[meta.indexOf(sums.get(i))];
                if (value != null) {
                    group[keys.length + i] = group[keys.length + i] == null ? value : Expr.arith('+', group[keys.length + i], value);
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        names.addAll(sums);
        DataType[] types = names.stream().map(name -> meta.getField(name).getDataType()).toArray(DataType[]::new);
        return new DataSet(new RowMeta(names.toArray(new String[0]), types), new ArrayList<>(groups.values()));
    }

    /** This data set's columns as they are, or as the given function replaces them. */
    private List<Expr> columns(Function<String, Expr> replace) {
        List<Expr> items = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            Expr expr = replace.apply(name);
            items.add(expr == null ? Expr.column(name) : expr);
        }
        return items;
    }

    private DataSet project(List<Expr> items) {
        String[] names = items.stream().map(item -> item.name).toArray(String[]::new);
        DataType[] types = items.stream().map(item -> item.type(meta)).toArray(DataType[]::new);
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] row : rows()) {
            Row current = new Row(meta, row);
            result.add(items.stream().map(item -> item.eval(current)).toArray());
        }
        return new DataSet(new RowMeta(names, types), result);
    }

    private List<Object> key(Object[] row, String[] names) {
        List<Object> key = new ArrayList<>(names.length);
        for (String name : names) {
            Object value = row[meta.indexOf(name)];
            key.add(value instanceof Number ? Expr.decimal(value).stripTrailingZeros() : value);
        }
        return key;
    }

    List<Object[]> rows() {
        if (used) {
            throw new IllegalStateException("This data set was used by an operation already; copy() it first");
        }
        used = true;
        return rows;
    }
}
