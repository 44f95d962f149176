/*
 * Runs the example tree report through live queries, registered extensions and stored snapshots,
 * and compares the grand-total row each time. SampleData.load resets the host data before each
 * test. addBalance then adds 1000 for org 105, so a stored snapshot still reports 2510000.0 while
 * a live query reports 2511000.0.
 */
package kd.tmc.fbp.report.data;

import static kd.tmc.fbp.report.data.DataSetHelpersTest.rows;
import static kd.tmc.fbp.report.data.TreeReportTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.HostStore;
import kd.sdk.tmc.fbp.extpoint.INormalReportSDKService;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.example.BalanceTreeReport;
import kd.tmc.fbp.example.SampleData;

/** Live query, extensions and snapshots through the example's report. */
class SnapshotTest {
    private static final String POINT = "kd.sdk.tmc.fbp.extpoint.INormalReportSDKService";
    private static final QFilter[] ORG_100 = {new QFilter("org", "=", 100L)};
    private final BalanceTreeReport report = new BalanceTreeReport();

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /**
     * Keeps only the grand-total row, sumlevel 2, and its converted amount.
     */
    private static String total(DataSet ds) {
        return rows(ds.filter("sumlevel = 2").select("amount_report"));
    }

    /**
     * Builds a flat, by-org query whose custom parameters name the snapshot to read and carry org
     * 100 as loaded base data.
     */
    private static ReportQueryParam snapParam(String snapItem) {
        ReportQueryParam param = param("flat", "org", null);
        param.getCustomParam().put("snapItem", snapItem);
        param.getCustomParam().put("org", SampleData.load("bos_org", 100L));
        return param;
    }

    private static void addBalance() {
        HostStore.save("fbp_balance", SampleData.table("org:Long,orgtext:String,currency:Long,amount:BigDecimal", 105L, "西部公司", 1L, "1000"));
    }

    @Test
    void liveQuerySavesItsParametersAndRuns() throws Throwable {
        // Besides returning rows, the live query keeps its parameters under the form, the default
        // key and B1, where SnapDataHelper reads back the show type and app id.
        assertEquals("[{amount_report=2510000.0}]", total(report.query(param("flat", "org", null), null)));
        ReportQueryParam kept = SnapDataHelper.getReportQueryParam(SampleData.FORM_ID, "default", "B1");
        assertEquals("flat", kept.getFilter().getFilterItem("filter_showttype").getValue());
        assertEquals(SampleData.APP_ID, kept.getCustomParam().get("appid"));
    }

    @Test
    void registeredExtensionReplacesTheLiveResultAndNullKeepsIt() throws Throwable {
        // An extension that returns null leaves the live result as it was. replace answers only
        // for this report class, and it swaps the result for the total row alone.
        INormalReportSDKService keep = (className, ds, param) -> null;
        INormalReportSDKService replace = (className, ds, param) -> className.equals(BalanceTreeReport.class.getName()) ? ds.filter("sumlevel = 2") : null;
        PluginProxy.register(POINT, keep);
        try {
            assertEquals("[{amount_report=2510000.0}]", total(report.query(param("flat", "org", null), null)));
            PluginProxy.unregister(POINT, keep);
            PluginProxy.register(POINT, replace);
            assertEquals("[{sumlevel=2}]", rows(report.query(param("flat", "org", null), null).select("sumlevel")));
        } finally {
            PluginProxy.unregister(POINT, keep);
            PluginProxy.unregister(POINT, replace);
        }
    }

    @Test
    void executeStoresASnapshotThatASnapItemQueryReturns() throws Throwable {
        report.query(param("flat", "org", null), null);
        report.execute(SampleData.FORM_ID, "default", ORG_100, "B1");
        addBalance();
        // B1 was stored before the extra 1000 and still gives 2510000.0. B2 was never stored and
        // gives the live 2511000.0.
        assertEquals("[{amount_report=2510000.0}]", total(report.query(snapParam("B1"), null)));
        assertEquals("[{amount_report=2511000.0}]", total(report.query(snapParam("B2"), null)));
        assertEquals("[{amount_report=2511000.0}]", total(report.query(param("flat", "org", null), null)));
    }

    @Test
    void dataAndGetDataSetAnswerForSnapshots() throws Throwable {
        report.query(param("flat", "org", null), null);
        report.execute(SampleData.FORM_ID, "default", ORG_100, "B1");
        addBalance();
        assertEquals("[{amount_report=2511000.0}]", total(report.data(SampleData.FORM_ID, "default", ORG_100)));
        assertEquals("[{amount_report=2510000.0}]", total(report.getDataSet(SampleData.FORM_ID, snapParam("B1"), "B1")));
        assertEquals("[{amount_report=2511000.0}]", total(report.getDataSet(SampleData.FORM_ID, snapParam(null), "B2")));
        // Builds the query from the org value of the given filters, so org 101 alone totals
        // 1710000.0.
        BalanceTreeReport byFilters = new BalanceTreeReport() {
            @Override
            protected ReportQueryParam setQueryParam(ReportQueryParam param, QFilter[] filters) {
                return param("flat", "org", null, (Long) filters[0].getValue());
            }
        };
        assertEquals("[{amount_report=1710000.0}]", total(byFilters.data(new QFilter[]{new QFilter("org", "=", 101L)})));
    }
}
