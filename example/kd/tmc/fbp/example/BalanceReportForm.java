package kd.tmc.fbp.example;

import kd.tmc.fbp.report.form.AbstractTmcOrgViewRptFormPlugin;

/**
 * The example report's form plug-in: orgs in filter_org, the org view in filter_orgview.
 */
public class BalanceReportForm extends AbstractTmcOrgViewRptFormPlugin {

    @Override
    protected String getFilterOrgField() {
        return "filter_org";
    }

    @Override
    protected String getFilterOrgViewField() {
        return "filter_orgview";
    }
}
