package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the report platform's join: a left join on pairs of key columns, whose keys compare
 * as in =. A name in the select list is found on the left side first, then on the right.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] items;
    private String[] leftNames;
    private String[] rightNames;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] items) {
        this.items = items;
        return this;
    }

    public JoinDataSet select(String[] leftNames, String[] rightNames) {
        this.leftNames = leftNames;
        this.rightNames = rightNames;
        return this;
    }

    public DataSet finish() {
        RowMeta l = left.getRowMeta();
        RowMeta r = right.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> rightRows = right.rows();
        for (Object[] leftRow : left.rows()) {
            boolean matched = false;
            for (Object[] rightRow : rightRows) {
                boolean match = true;
                for (String[] key : keys) {
                    match &= Expr.equal(leftRow[l.indexOf(key[0])], rightRow[r.indexOf(key[1])]);
                }
                if (match) {
                    rows.add(joined(leftRow, rightRow));
                    matched = true;
                }
            }
            if (!matched) {
                rows.add(joined(leftRow, new Object[r.getFields().length]));
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(l.getFieldNames()));
        names.addAll(Arrays.asList(r.getFieldNames()));
        List<DataType> types = new ArrayList<>(Arrays.asList(l.getDataTypes()));
        types.addAll(Arrays.asList(r.getDataTypes()));
        DataSet all = new DataSet(new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])), rows);
        if (items != null) {
            return all.select(items);
        }
        // Named sides: each right name is taken from the right side, past the left columns.
        List<String> picked = new ArrayList<>(Arrays.asList(leftNames));
        List<Integer> indexes = new ArrayList<>();
        Arrays.stream(leftNames).forEach(name -> indexes.add(l.indexOf(name)));
        for (String name : rightNames) {
            picked.add(name);
            indexes.add(l.getFields().length + r.indexOf(name));
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            result.add(indexes.stream().map(index -> row[index]).toArray());
        }
        DataType[] pickedTypes = indexes.stream().map(types::get).toArray(DataType[]::new);
        return new DataSet(new RowMeta(picked.toArray(new String[0]), pickedTypes), result);
    }

    private static Object[] joined(Object[] leftRow, Object[] rightRow) {
        Object[] row = Arrays.copyOf(leftRow, leftRow.length + rightRow.length);
        System.arraycopy(rightRow, 0, row, leftRow.length, rightRow.length);
        return row;
    }
}
