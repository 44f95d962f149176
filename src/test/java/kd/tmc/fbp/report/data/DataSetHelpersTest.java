/*
 * Calls each data-set helper of the list report plug-in on small in-memory tables and compares the
 * printed rows with exact expected text, so a change in column order, types or null handling shows
 * at once. The tree fixture feeds the three tree helpers, and the last test pins the expression,
 * grouping, ordering, union and join rules those helpers build on. A data set is read by one
 * operation only, so tests copy a table before using it again.
 */
package kd.tmc.fbp.report.data;

import static kd.tmc.fbp.example.SampleData.table;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

/** The data set helpers, called as a report subclass calls them. */
class DataSetHelpersTest {
    /**
     * An empty anonymous subclass is enough to reach the instance helpers of the abstract plug-in
     * without a real report.
     */
    private final AbstractTmcListDataPlugin report = new AbstractTmcListDataPlugin() {
    };

    /**
     * Copies first so the caller's data set stays readable; the result prints as a list of maps
     * such as [{org=1, name=a}].
     */
    static String rows(DataSet ds) {
        return ORM.create().toPlainDynamicObjectCollection(ds.copy()).toString();
    }

    private static DataSet tree() {
        // 1 over 2 and 4, 2 over 3; 1 has no own amount, 4 has zero.
        return table("rowid:String,pid:String,isgroupnode:String,level:Integer,sumlevel:Integer,amount:BigDecimal,name:String",
                "1", "0", "1", 1, 0, null, "top", "2", "1", "1", 2, 0, "10", "mid", "3", "2", "0", 3, 0, "5", "leaf",
                "4", "1", "0", 2, 0, "0", "zero");
    }

    @Test
    void mergeDataSetLeftJoinsOnPairedKeys() {
        DataSet left = table("org:Long,name:String", 1L, "a", 2L, "b");
        DataSet right = table("orgid:Long,name:String,amount:BigDecimal", 1L, "x", "7");
        // The spaces around " org " are trimmed before it is paired with orgid. The right side's
        // name column is dropped because the left already has one, and org 2, with no match, gets
        // nulls for orgid and amount.
        DataSet merged = report.mergeDataSet(left, right, new String[]{" org "}, new String[]{"orgid"});
        assertArrayEquals(new String[]{"org", "name", "orgid", "amount"}, merged.getRowMeta().getFieldNames());
        assertEquals("[{org=1, name=a, orgid=1, amount=7}, {org=2, name=b, orgid=null, amount=null}]", rows(merged));
    }

    @Test
    void printDsListsColumnsCountAndRowsAndKeepsTheDataSet() {
        DataSet ds = table("org:Long,name:String", 1L, "a", 2L, "b");
        // The output is the column names, the row-count label with 2, then one line per row.
        // hasNext is still true afterwards, so printDs read a copy and left the cursor of ds
        // alone.
        assertEquals("[org, name]总行数：2\n{org=1, name=a}\n{org=2, name=b}\n", report.printDs(ds));
        assertTrue(ds.hasNext());
    }

    @Test
    void changeRowToColCountsEachValuePerGroup() {
        DataSet ds = table("org:Long,kind:String,count:Integer", 1L, "A", 2, 1L, "B", 1, 2L, "A", 3);
        // There is one row per org, and each kind value becomes a column named from the prefix,
        // here A as c_65 and B as c_66, holding the count. Org 1 gets 2 and 1; org 2 has no B row,
        // so it gets null. A numeric kind such as 3 becomes c_3.
        DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(report.ChangeRowToColDataSet(ds, "kind", "org", "c_"));
        assertEquals(2, result.size());
        assertEquals(Arrays.asList(1L, 2, 1), Arrays.asList(result.get(0).get("org"), result.get(0).get("c_65"), result.get(0).get("c_66")));
        assertEquals(Arrays.asList(2L, 3, null), Arrays.asList(result.get(1).get("org"), result.get(1).get("c_65"), result.get(1).get("c_66")));
        DataSet numbers = table("org:Long,kind:Integer,count:Integer", 1L, 3, 4);
        assertEquals("[{org=1, c_3=4}]", rows(report.ChangeRowToColDataSet(numbers, "kind", "org", "c_")));
    }

    @Test
    void addSubTotalDataSetGivesOneRowPerGroup() {
        DataSet ds = table("org:Long,name:String,amount:BigDecimal,sumlevel:Integer,note:String",
                1L, "a", "1.5", 0, "x", 2L, "b", "4", 0, "y", 1L, "c", null, 0, "z", 1L, "d", "2", 0, "w");
        // Org 1's amounts 1.5, null and 2 sum to 3.5, with the null skipped. Each group row takes
        // the subtotal label in name, sumlevel 1 and null in the other columns, in the order the
        // orgs first appear.
        DataSet sub = report.addSubTotalDataSet(ds, Collections.singletonList("org"), Collections.singletonList("amount"), "name");
        assertEquals("[{org=1, name=小计, amount=3.5, sumlevel=1, note=null}, {org=2, name=小计, amount=4, sumlevel=1, note=null}]", rows(sub));
    }

    @Test
    void addAllTotalDataSetSumsDetailRowsOnly() {
        DataSet ds = table("org:Long,name:String,amount:BigDecimal,sumlevel:Integer",
                1L, "a", "1", 0, 2L, "b", "4", 0, 1L, "c", "2", 0, 1L, "小计", "3", 1);
        List<String> amount = Collections.singletonList("amount");
        // Only sumlevel 0 rows are summed, 1 + 4 + 2 = 7, so the existing subtotal row of 3 is not
        // counted twice; with no group columns, org is null and sumlevel is 2.
        assertEquals("[{org=null, name=合计, amount=7, sumlevel=2}]", rows(report.addAllTotalDataSet(ds, amount, "name")));
        // Given group columns and a label, the total is kept per org instead: org 1 gives 1 + 2 =
        // 3 and org 2 gives 4.
        assertEquals("[{org=1, name=总, amount=3, sumlevel=2}, {org=2, name=总, amount=4, sumlevel=2}]",
                rows(report.addAllTotalDataSet(ds, amount, Collections.singletonList("org"), "name", "总")));
    }

    @Test
    void getSumDataSetByLevelRollsChildrenIntoParents() {
        // Each parent gets its own amount plus its children's sums. Row 2 is 10 + 5 = 15, and row
        // 1, which has no own amount, is 15 from row 2 plus 0 from row 4.
        DataSet sum = report.getSumDataSetByLevel(tree(), Collections.singletonList("amount"), "name");
        assertEquals("[{rowid=1, pid=0, isgroupnode=1, level=1, sumlevel=0, amount=15, name=top}, "
                + "{rowid=2, pid=1, isgroupnode=1, level=2, sumlevel=0, amount=15, name=mid}, "
                + "{rowid=3, pid=2, isgroupnode=0, level=3, sumlevel=0, amount=5, name=leaf}, "
                + "{rowid=4, pid=1, isgroupnode=0, level=2, sumlevel=0, amount=0, name=zero}]", rows(sum));
    }

    @Test
    void getSubDataSetCopiesParentsOfNonZeroRowsAsOwnLeaves() {
        // Only group nodes 1 and 2 are copied. In each copy rowid gets _sort, pid points at the
        // original node, isgroupnode turns 0, the own amount stays (null and 10) and subsort 0 is
        // added.
        DataSet sub = report.getSubDataSet(tree(), Collections.singletonList("amount"));
        assertEquals("[{rowid=1_sort, pid=1, isgroupnode=0, level=1, sumlevel=0, amount=null, name=top, subsort=0}, "
                + "{rowid=2_sort, pid=2, isgroupnode=0, level=2, sumlevel=0, amount=10, name=mid, subsort=0}]", rows(sub));
        // Level 1 alone leaves node 1 with no children, so nothing is copied, yet the result still
        // carries the seven columns plus subsort.
        DataSet none = report.getSubDataSet(tree().filter("level = 1"), Collections.singletonList("amount"));
        assertTrue(none.isEmpty());
        assertEquals(8, none.getRowMeta().getFields().length);
    }

    @Test
    void removeNoDataTreeDsDropsEmptyRowsAndRecomputesGroupNodes() {
        // With row 3 gone, rows 1 and 4, whose amounts are null and zero, are dropped. Row 2 keeps
        // its 10, becomes a leaf because no child is left, and gains a null parentid column.
        DataSet kept = report.removeNoDataTreeDs(tree().filter("rowid != '3'"), Collections.singletonList("amount"));
        assertEquals("[{rowid=2, pid=1, isgroupnode=0, level=2, sumlevel=0, amount=10, name=mid, parentid=null}]", rows(kept));
    }

    @Test
    void createEmptyDataSetHasTheColumnsAndNoRows() {
        DataSet empty = AbstractTmcListDataPlugin.createEmptyDataSet(new String[]{"id", "name"}, new DataType[]{DataType.LongType, DataType.StringType});
        assertTrue(empty.isEmpty());
        assertArrayEquals(new String[]{"id", "name"}, empty.getRowMeta().getFieldNames());
        assertArrayEquals(new DataType[]{DataType.LongType, DataType.StringType}, report.createEmptyDataSet(empty).getRowMeta().getDataTypes());
    }

    /** The engine rules that the helpers rest on. */
    @Test
    void expressionRulesTheHelpersRelyOn() {
        DataSet ds = table("a:Long,b:Integer,t:String,n:BigDecimal", 1L, 1, "x", null, 2L, 3, null, "2.50");
        // + joins text beside text, adds numbers, and counts a null side as zero or empty text.
        assertEquals("[{s=0_x1, p=2, q=1}, {s=0_2, p=5, q=4.50}]", rows(ds.copy().select("0+'_'+t+a s, a+b p, a+ n q").filter("p < 6").select("s, p, q")));
        assertEquals("[{a=1}]", rows(ds.copy().filter("a = b and n = null").select("a")));
        assertEquals("[{a=2}]", rows(ds.copy().filter("n != null and not t = 'x' and n = 2.5 and b in (3)").select("a")));
        // updateFields reads the row as it was and passes over names the data set lacks.
        DataSet updated = ds.copy().updateFields(new String[]{"a", "b", "missing"}, new String[]{"b", "a", "1"});
        assertEquals("[{a=1, b=1}, {a=3, b=2}]", rows(updated.select("a, b")));
        DataSet typed = ds.select("cast(a as String) s, case when a = 1 then 0 else a end c, n / 2 d, 'k' k");
        assertTrue(typed.getRowMeta().getField("s").getDataType() instanceof StringType);
        assertArrayEquals(new DataType[]{DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.StringType}, typed.getRowMeta().getDataTypes());
        // groupBy keeps first-seen order; orderBy puts nulls first and keeps ties in order; union appends by position.
        DataSet many = table("k:String,v:Integer", "b", 1, "a", 2, "b", null, null, 4);
        assertEquals("[{k=b, v=1}, {k=a, v=2}, {k=null, v=4}]", rows(many.copy().groupBy(new String[]{"k"}).sum("v").finish()));
        assertEquals("[{k=null, v=4}, {k=a, v=2}, {k=b, v=1}, {k=b, v=null}]", rows(many.copy().orderBy(new String[]{"k"})));
        assertEquals("[{k=b, v=1}, {k=z, v=9}]", rows(many.copy().filter("v = 1").union(table("x:String,y:Integer", "z", 9))));
        // A join's names are taken from the left first; unmatched rows get nulls on the right.
        DataSet right = table("k:Long,v:Integer,w:String", 1L, 7, "r");
        assertEquals("[{k=b, v=1, w=r}, {k=a, v=2, w=null}]",
                rows(many.filter("v != null and v < 3").leftJoin(right).on("v", "k").select(new String[]{"k", "v", "w"}).finish()));
    }
}
