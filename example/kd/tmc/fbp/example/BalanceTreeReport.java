package kd.tmc.fbp.example;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * The example report's data plug-in: balances (org, orgtext, currency, amount) of the query's orgs,
 * converted into the statistics currency, with a subtotal per org and a total; flat, or on the org
 * tree when filter_showttype is "step".
 */
public class BalanceTreeReport extends AbstractTmcTreeReportDataPlugin {

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return QueryServiceHelper.queryDataSet("BalanceTreeReport", "fbp_balance", "org, orgtext, currency, amount",
                new QFilter[]{new QFilter("org", "in", getQueryOrgIds(queryParam))}, "org");
    }

    @Override
    protected boolean isNeedOrgTree() {
        return true;
    }

    @Override
    public List<String> sumAmountFields() {
        List<String> fields = new ArrayList<>();
        fields.add("amount_report");
        return fields;
    }

    @Override
    public List<String> groupFields() {
        List<String> fields = new ArrayList<>();
        fields.add("org");
        return fields;
    }
}
