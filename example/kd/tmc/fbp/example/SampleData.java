/*
 * Fills the platform's host store with the example's data and sets the request's current user and
 * org, so that the report helpers and plug-ins have something to read. The no-argument load clears
 * the store before saving, so it must run before the form is opened or any query runs, and calling
 * it again resets the data. table turns a column spec and a flat list of values into a data set
 * for each saved table. load(entityName, id) reads one stored row back as the DynamicObject a form
 * field would hold.
 */
package kd.tmc.fbp.example;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.HostStore;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The host data of the example, loaded into the platform's store: orgs in view 8 (100 over 101,
 * 102, 105; 101 over 103; 102 over 104), view 9 (101 over 103 and 104) and view 10 (102 alone);
 * user 1 authorized in 100, 101, 103, 104 and 105; CNY (1) and USD (2), USD to CNY kept by org
 * 100; balances of 101 to 104.
 */
public class SampleData {
    public static final String APP_ID = "fbp";
    public static final String FORM_ID = "fbp_balancereport";
    public static final String PERM_ITEM = "47150e89000000ac";

    public static void load() {
        // Clearing first means a second run starts from the same rows instead of adding to what an
        // earlier run left.
        HostStore.clear();
        HostStore.save("bos_org", table("id:Long,name:String,number:String", 100L, "集团", "G", 101L, "华东公司", "E", 102L, "华南公司", "S",
                103L, "上海分公司", "E1", 104L, "深圳分公司", "S1", 105L, "西部公司", "W"));
        HostStore.save("bos_org_viewschema", table("id:Long,name:String,number:String", 8L, "行政组织", "01", 9L, "资金组织", "FV01", 10L, "华南组织", "FV02"));
        HostStore.save("bos_org_structure", table("viewid:Long,org:Long,parent:Long", 8L, 100L, 0L, 8L, 101L, 100L, 8L, 102L, 100L, 8L, 105L, 100L,
                8L, 103L, 101L, 8L, 104L, 102L, 9L, 101L, 0L, 9L, 103L, 101L, 9L, 104L, 101L, 10L, 102L, 0L));
        // Each org gets its own save of one permission row, all for user 1 in this app and form
        // under PERM_ITEM, so org 102 alone has no permission.
        for (long org : new long[]{100L, 101L, 103L, 104L, 105L}) {
            HostStore.save("perm_userorg", table("userid:Long,appid:String,formid:String,permitem:String,org:Long", 1L, APP_ID, FORM_ID, PERM_ITEM, org));
        }
        HostStore.save("bd_currency", table("id:Long,name:String,number:String", 1L, "人民币", "CNY", 2L, "美元", "USD"));
        // The three USD (2) to CNY (1) rates are all kept by org 100 with different effective
        // dates; the rate helper picks the latest one effective on or before the query date.
        HostStore.save("bd_exrate", table("org:Long,currency:Long,tocurrency:Long,effectdate:Date,rate:BigDecimal",
                100L, 2L, 1L, "2025-01-01", "6.9", 100L, 2L, 1L, "2026-01-01", "7.1", 100L, 2L, 1L, "2099-01-01", "9"));
        HostStore.save("fbp_appparam", table("appid:String,org:Long,paramkey:String,paramvalue:Boolean", "fcs", 100L, "openreportrebuild", false));
        HostStore.save("fbp_balance", table("org:Long,orgtext:String,currency:Long,amount:BigDecimal", 101L, "华东公司", 1L, "1000000",
                101L, "华东公司", 2L, "100000", 102L, "华南公司", 1L, "200000", 103L, "上海分公司", 1L, "500000", 104L, "深圳分公司", 1L, "300000"));
        // User 1 and org 100 match the permission and rate rows saved above.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(100L);
    }

    /**
     * Rows of the columns "name:Type,..." (String, Long, Integer, BigDecimal, Boolean, Date), the
     * values row after row; BigDecimal and Date values may be given as text (yyyy-MM-dd).
     */
    public static DataSet table(String columns, Object... values) {
        String[] specs = columns.split(",");
        String[] names = Arrays.stream(specs).map(spec -> spec.split(":")[0]).toArray(String[]::new);
        DataType[] types = new DataType[specs.length];
        for (int i = 0; i < specs.length; i++) {
            // Each spec is name:Type, so the part after the colon picks the type.
            String type = specs[i].split(":")[1];
            // Any type text other than the five listed falls through to DateType.
            types[i] = type.equals("String") ? DataType.StringType : type.equals("Long") ? DataType.LongType : type.equals("Integer") ? DataType.IntegerType
                    : type.equals("BigDecimal") ? DataType.BigDecimalType : type.equals("Boolean") ? DataType.BooleanType : DataType.DateType;
        }
        DataSetBuilder builder = Algo.create("SampleData").createDataSetBuilder(new RowMeta(names, types));
        // The values are cut into rows of specs.length each; for example, three columns and 18
        // values give six rows. A short last chunk is padded with nulls by copyOfRange.
        for (int start = 0; start < values.length; start += specs.length) {
            Object[] row = Arrays.copyOfRange(values, start, start + specs.length);
            for (int i = 0; i < row.length; i++) {
                // Only String values in BigDecimal or Date columns are converted; for example,
                // "6.9" in the rate column becomes BigDecimal 6.9, and other values are kept as
                // given.
                row[i] = row[i] instanceof String && types[i] == DataType.BigDecimalType ? new BigDecimal((String) row[i])
                        : row[i] instanceof String && types[i] == DataType.DateType ? date((String) row[i]) : row[i];
            }
            builder.append(row);
        }
        return builder.build();
    }

    /** One base data entity as the platform loads it for a form field: its stored row. */
    public static DynamicObject load(String entityName, long id) {
        // Filters on id and returns the first row, so the id must exist in that table.
        return ORM.create().toPlainDynamicObjectCollection(QueryServiceHelper.queryDataSet("SampleData", entityName, "*",
                new QFilter[]{new QFilter("id", "=", id)}, null)).get(0);
    }

    private static java.util.Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // A text not in yyyy-MM-dd form is rethrown unchecked, with the text as the message.
            throw new IllegalArgumentException(text, e);
        }
    }
}
