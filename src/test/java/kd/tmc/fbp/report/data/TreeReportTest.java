/*
 * Runs the example tree report end to end over the sample host data. param fills the example
 * form's filters and turns them into query parameters; report queries a fresh report, filters and
 * selects the result, and prints the rows. The tests cover flat and tree layouts, the org and
 * org-view query ways, tree copies per group value, Long row ids under an app parameter, and which
 * org ids a query covers.
 */
package kd.tmc.fbp.report.data;

import static kd.tmc.fbp.report.data.DataSetHelpersTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.StringType;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.HostStore;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.example.BalanceReportForm;
import kd.tmc.fbp.example.BalanceTreeReport;
import kd.tmc.fbp.example.ReportRunner;
import kd.tmc.fbp.example.SampleData;

/** The tree report through the example's report and host data. */
class TreeReportTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /** The query parameters of the example's form with these filter values; no org ids: none chosen. */
    static ReportQueryParam param(String showType, String queryWay, Long viewId, Long... orgIds) {
        BalanceReportForm form = ReportRunner.openForm(showType);
        form.getModel().setValue("filter_queryway", queryWay);
        if (viewId != null) {
            form.getModel().setValue("filter_orgview", SampleData.load("bos_org_viewschema", viewId));
        }
        ReportQueryParam param = ReportRunner.queryParam(form);
        param.getFilter().getFilterItem("filter_org").setValue(orgIds.length == 0 ? null : Arrays.asList(orgIds));
        return param;
    }

    static String report(ReportQueryParam param, String columns) throws Throwable {
        return report(param, "1 = 1", columns);
    }

    /**
     * The filter and columns apply to the report's result, so a test can pick out, for example,
     * only the sumlevel 2 row.
     */
    static String report(ReportQueryParam param, String filter, String columns) throws Throwable {
        return rows(new BalanceTreeReport().query(param, null).filter(filter).select(columns));
    }

    @Test
    void flatReportConvertsAmountsAndAddsSubtotalAndTotalRows() throws Throwable {
        ReportQueryParam param = param("flat", "orgview", 8L);
        // With currency unit 10000, currency 1's 100 stays 100 and currency 2's 10 converts to
        // 71.0. Org 101's subtotal is 100 + 71.0 = 171.0, and the total is 171.0 + 20 + 50 + 30 =
        // 271.0. Each rowid joins the sumlevel, two underscores and the org.
        param.getFilter().getFilterItem("filter_currencyunit").setValue("10000");
        assertEquals("[{rowid=0__101, orgtext=华东公司, currency=1, amount=100, amount_report=100, statcurrency=1, sumlevel=0}, "
                + "{rowid=0__101, orgtext=华东公司, currency=2, amount=10, amount_report=71.0, statcurrency=1, sumlevel=0}, "
                + "{rowid=1__101, orgtext=小计, currency=null, amount=null, amount_report=171.0, statcurrency=1, sumlevel=1}, "
                + "{rowid=0__102, orgtext=华南公司, currency=1, amount=20, amount_report=20, statcurrency=1, sumlevel=0}, "
                + "{rowid=1__102, orgtext=小计, currency=null, amount=null, amount_report=20, statcurrency=1, sumlevel=1}, "
                + "{rowid=0__103, orgtext=上海分公司, currency=1, amount=50, amount_report=50, statcurrency=1, sumlevel=0}, "
                + "{rowid=1__103, orgtext=小计, currency=null, amount=null, amount_report=50, statcurrency=1, sumlevel=1}, "
                + "{rowid=0__104, orgtext=深圳分公司, currency=1, amount=30, amount_report=30, statcurrency=1, sumlevel=0}, "
                + "{rowid=1__104, orgtext=小计, currency=null, amount=null, amount_report=30, statcurrency=1, sumlevel=1}, "
                + "{rowid=2__合计, orgtext=合计, currency=null, amount=null, amount_report=271.0, statcurrency=1, sumlevel=2}]",
                report(param, "rowid, orgtext, currency, amount, amount_report, statcurrency, sumlevel"));
        // With both flags off, only the five detail rows remain.
        param.getFilter().getFilterItem("filter_isshowsubtotal").setValue(false);
        param.getFilter().getFilterItem("filter_isshowtotal").setValue(false);
        assertEquals("[{sumlevel=0}, {sumlevel=0}, {sumlevel=0}, {sumlevel=0}, {sumlevel=0}]", report(param, "sumlevel"));
    }

    /**
     * Node 101 rolls its own 1710000.0, shown on its _sort copy, together with 103's 500000 into
     * 2210000.0, and node 100 takes that same sum. Each top node is followed by a subtotal row.
     */
    @Test
    void orgTreeRollsAmountsUpTheDefaultViewForTheOrgQueryWay() throws Throwable {
        // ORG: the authorized orgs 100, 101, 103, 104, 105 on view 8; 104 lost its parent 102 and is a top node; 105 has no data.
        assertEquals("[{rowid=100, pid=0, isgroupnode=1, level=1, amount_report=2210000.0, orgtext=集团}, "
                + "{rowid=1__, pid=0, isgroupnode=0, level=null, amount_report=2210000.0, orgtext=小计}, "
                + "{rowid=101_sort, pid=101, isgroupnode=0, level=2, amount_report=1710000.0, orgtext=华东公司}, "
                + "{rowid=101, pid=100, isgroupnode=1, level=2, amount_report=2210000.0, orgtext=华东公司}, "
                + "{rowid=103, pid=101, isgroupnode=0, level=3, amount_report=500000, orgtext=上海分公司}, "
                + "{rowid=104, pid=0, isgroupnode=0, level=1, amount_report=300000, orgtext=深圳分公司}, "
                + "{rowid=1__104, pid=0, isgroupnode=0, level=null, amount_report=300000, orgtext=小计}]",
                report(param("step", "org", null), "sumlevel != 2", "rowid, pid, isgroupnode, level, amount_report, orgtext"));
        // The grand total adds the two top nodes: 2210000.0 + 300000 = 2510000.0. Under view 9,
        // node 101 is 1000000 + 500000 + 300000 = 1800000.
        assertEquals("[{pid=0, amount_report=2510000.0, orgtext=合计}]", report(param("step", "org", null), "sumlevel = 2", "pid, amount_report, orgtext"));
        // ORGVIEW: the chosen view 9, whose top org 101 keeps no USD rate, so the USD balance converts to nothing.
        assertEquals("[{rowid=101_sort, pid=101, amount_report=1000000}, {rowid=101, pid=0, amount_report=1800000}, "
                + "{rowid=1__101, pid=0, amount_report=1800000}, {rowid=103, pid=101, amount_report=500000}, "
                + "{rowid=104, pid=101, amount_report=300000}]",
                report(param("step", "orgview", 9L), "sumlevel != 2", "rowid, pid, amount_report"));
    }

    @Test
    void orgTreeIsCopiedPerTreeGroupValue() throws Throwable {
        // Adds a currency name column and names currency as the tree group, so the org tree is
        // copied for each currency value. Each rowid and pid gains that value as a suffix, giving
        // 100_2 over 101_2.
        BalanceTreeReport byCurrency = new BalanceTreeReport() {
            @Override
            public DataSet queryDataSet(ReportQueryParam queryParam) {
                return super.queryDataSet(queryParam).addField("case when currency = 1 then 'CNY' else 'USD' end", "currencyname");
            }

            @Override
            public Pair<String, String> treeGroupField() {
                return Pair.of("currency", "currencyname");
            }
        };
        DataSet result = byCurrency.query(param("step", "orgview", 8L), null);
        assertEquals("[{rowid=100_2, pid=0, amount_report=710000.0}, {rowid=101_2, pid=100_2, amount_report=710000.0}]",
                rows(result.copy().filter("currency = 2").select("rowid, pid, amount_report")));
        // subsort = 1 leaves out the own-amount copies, which carry 0; level < 3 keeps the upper
        // two levels, and 102_1 is excluded by id.
        assertEquals("[{rowid=100_1, pid=0, amount_report=2000000}, {rowid=101_1, pid=100_1, amount_report=1500000}]",
                rows(result.filter("currency = 1 and level < 3 and subsort = 1 and rowid != '102_1'").select("rowid, pid, amount_report")));
    }

    @Test
    void rowIdsBecomeLongsWithParentLinksKeptWhenTheAppParameterIsOn() throws Throwable {
        // The parameter is saved for org 101, and this first query runs before the request's org
        // becomes 101, so its rowids are still text.
        HostStore.save("fbp_appparam", SampleData.table("appid:String,org:Long,paramkey:String,paramvalue:Boolean", "fcs", 101L, "openreportrebuild", true));
        assertTrue(new BalanceTreeReport().query(param("step", "org", null), null).getRowMeta().getField("rowid").getDataType() instanceof StringType);
        RequestContext.get().setOrgId(101L);
        DataSet rebuilt = new BalanceTreeReport().query(param("step", "org", null), null);
        Map<Object, String> names = new HashMap<>();
        Map<Object, Object> parents = new HashMap<>();
        for (Row row : rebuilt) {
            assertTrue(row.get("rowid") instanceof Long);
            names.put(row.get("rowid"), row.getString("orgtext") + row.get("subsort"));
            parents.put(row.get("rowid"), row.get("pid"));
        }
        // There are eight distinct Long rowids. The map below keys rows by name and subsort, and
        // both subtotal rows share one key, so it holds seven entries.
        assertEquals(8, names.size());
        Map<String, String> tree = new TreeMap<>();
        // A pid of 0L marks a top row; any other pid is looked up in names, so the expected text
        // also checks that each pid names an existing row.
        parents.forEach((rowid, pid) -> tree.put(names.get(rowid), pid.equals(0L) ? "top" : names.get(pid)));
        assertEquals("{上海分公司1=华东公司1, 华东公司0=华东公司1, 华东公司1=集团1, 合计null=top, 小计null=top, 深圳分公司1=top, 集团1=top}", tree.toString());
    }

    @Test
    void queryOrgIdsFollowTheQueryWay() {
        BalanceTreeReport report = new BalanceTreeReport();
        // Under the org-view way the view decides. View 9 gives 101, 103 and 104 with or without
        // org 101 chosen, view 8 gives all six of its orgs, and no view gives none.
        assertEquals(Arrays.asList(101L, 103L, 104L), report.getQueryOrgIds(param("step", "orgview", 9L, 101L)));
        assertEquals(Arrays.asList(101L, 103L, 104L), report.getQueryOrgIds(param("step", "orgview", 9L)));
        assertEquals(Arrays.asList(100L, 101L, 103L, 104L, 105L, 102L), report.getQueryOrgIds(param("step", "orgview", 8L)));
        assertTrue(report.getQueryOrgIds(param("step", "orgview", null)).isEmpty());
        // Under the org way an empty choice means every authorized org. A chosen org is taken
        // alone until filter_isincludelower adds 104 beneath 102.
        assertEquals(Arrays.asList(100L, 101L, 103L, 104L, 105L), report.getQueryOrgIds(param("step", "org", null)));
        ReportQueryParam lower = param("step", "org", null, 102L);
        assertEquals(Collections.singletonList(102L), report.getQueryOrgIds(lower));
        lower.getFilter().addFilterItem("filter_isincludelower", true);
        assertEquals(Arrays.asList(102L, 104L), report.getQueryOrgIds(lower));
    }

    @Test
    void baseDataTreesOfAnyEntity() {
        // The parent field links 2 to 1, so head is a level-1 group node and branch its level-2
        // leaf; row 3 is not among the ids and is left out.
        HostStore.save("bd_bank", SampleData.table("id:Long,name:String,parent:Long", 1L, "head", 0L, 2L, "branch", 1L, 3L, "other", 0L));
        Set<Long> ids = new HashSet<>(Arrays.asList(1L, 2L));
        assertEquals("[{id=1, name=head, pid=0, rowid=1, isgroupnode=1, level=1}, {id=2, name=branch, pid=1, rowid=2, isgroupnode=0, level=2}]",
                rows(new BalanceTreeReport().getBaseDataSetOfChilds(ids, "bd_bank", "parent")));
        // getBaseDataSetOfParent reads no parent field, so both rows become top-level group nodes
        // with pid 0.
        assertEquals("[{id=1, rowid=1, name=head, pid=0, isgroupnode=1, level=1}, {id=2, rowid=2, name=branch, pid=0, isgroupnode=1, level=1}]",
                rows(AbstractTmcTreeReportDataPlugin.getBaseDataSetOfParent(ids, "bd_bank")));
    }
}
