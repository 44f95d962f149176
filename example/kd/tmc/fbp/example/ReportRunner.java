package kd.tmc.fbp.example;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;

/**
 * The example's start, playing the report platform's part: it loads the host data, opens the report
 * form and fires its events as a user fills it in, builds the query parameters from the form's
 * filter values, calls the data plug-in's query and prints the result; then takes a snapshot as a
 * scheduler would and queries it back. Argument: the layout, "flat" (default) or "step".
 */
public class ReportRunner {
    static final String[] FILTERS = {"filter_queryway", "filter_orgview", "filter_org", "filter_statcurrency", "filter_currencyunit",
            "filter_isshowsubtotal", "filter_isshowtotal", "filter_showttype"};

    public static void main(String[] args) throws Throwable {
        SampleData.load();
        BalanceReportForm form = openForm(args.length > 0 ? args[0] : "flat");
        IDataModel model = form.getModel();
        model.setValue("filter_queryway", "orgview");
        System.out.println("org view shown: " + form.getView().isVisible("filter_orgview"));
        System.out.println("org picker, no view chosen: " + pick(form, "filter_org"));
        System.out.println("org view picker: " + pick(form, "filter_orgview"));
        model.setValue("filter_orgview", SampleData.load("bos_org_viewschema", 8L));
        System.out.println("org picker: " + pick(form, "filter_org"));
        model.setValue("filter_org", orgs(100L));
        ReportQueryParam param = queryParam(form);
        if (!form.verifyQuery(param)) {
            System.out.println("query refused: " + form.getView().getTip());
            return;
        }
        form.beforeQuery(param);
        BalanceTreeReport report = new BalanceTreeReport();
        System.out.println("report, " + model.getValue("filter_showttype") + ":");
        System.out.println(report.printDs(report.query(param, null)));

        report.execute(SampleData.FORM_ID, "default", new QFilter[]{new QFilter("org", "=", 100L)}, "B001");
        ReportQueryParam snapParam = queryParam(form);
        snapParam.getCustomParam().put("snapItem", "B001");
        snapParam.getCustomParam().put("org", SampleData.load("bos_org", 100L));
        form.beforeQuery(snapParam);
        System.out.println("snapshot B001:");
        System.out.println(report.printDs(report.query(snapParam, null)));
    }

    /** Opens the report form as the platform does: its fields and defaults, then registerListener and afterBindData. */
    public static BalanceReportForm openForm(String showType) {
        BalanceReportForm form = new BalanceReportForm();
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setAppId(SampleData.APP_ID);
        showParameter.setFormId(SampleData.FORM_ID);
        form.getView().setFormShowParameter(showParameter);
        IDataModel model = form.getModel();
        model.getDataEntityType().getProperties().put("filter_queryway", new BasedataProp("filter_queryway", "查询方式", true));
        model.getDataEntityType().getProperties().put("filter_orgview", new BasedataProp("filter_orgview", "组织视图", true));
        model.getDataEntityType().getProperties().put("filter_org", new BasedataProp("filter_org", "资金组织", false));
        model.beginInit();
        model.setValue("filter_queryway", "org");
        model.setValue("filter_statcurrency", SampleData.load("bd_currency", 1L));
        model.setValue("filter_currencyunit", "1");
        model.setValue("filter_isshowsubtotal", true);
        model.setValue("filter_isshowtotal", true);
        model.setValue("filter_showttype", showType);
        model.endInit();
        form.registerListener(new EventObject(form));
        form.afterBindData(new EventObject(form));
        return form;
    }

    /** The query parameters as the platform builds them: the form's filter values, formid and appid. */
    public static ReportQueryParam queryParam(BalanceReportForm form) {
        ReportQueryParam param = new ReportQueryParam();
        for (String filter : FILTERS) {
            param.getFilter().addFilterItem(filter, form.getModel().getValue(filter));
        }
        param.getCustomParam().put("formid", SampleData.FORM_ID);
        param.getCustomParam().put("appid", SampleData.APP_ID);
        return param;
    }

    /** The user opens a field's picker: the event the listeners saw, as the picker's filters or "cancelled". */
    public static String pick(BalanceReportForm form, String field) {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(form.getModel().getProperty(field));
        form.getView().<BasedataEdit>getControl(field).fireBeforeF7Select(event);
        ListShowParameter list = (ListShowParameter) event.getFormShowParameter();
        return event.isCancel() ? "cancelled" : list.getListFilterParameter().getQFilters() + " " + list.getCustomParams();
    }

    /** A multi-org field's value: a row per org holding it in fbasedataid. */
    public static DynamicObjectCollection orgs(long... orgIds) {
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        for (long orgId : orgIds) {
            DynamicObject row = new DynamicObject();
            row.set("fbasedataid", SampleData.load("bos_org", orgId));
            orgs.add(row);
        }
        return orgs;
    }
}
