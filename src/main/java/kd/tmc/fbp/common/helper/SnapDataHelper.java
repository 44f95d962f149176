package kd.tmc.fbp.common.helper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.HostStore;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Report query parameters and data snapshots, kept in the host data: fbp_rptqueryparam (formid,
 * plugin, filter, custom: a form's query parameters), fbp_rptsnapshot (formid, org, batchno,
 * snapdate, tablename) and one table a snapshot, named in tablename, holding its rows.
 */
public class SnapDataHelper {

    private static final String ALGO_KEY = SnapDataHelper.class.getName();
    private static final String PARAM_TABLE = "fbp_rptqueryparam";
    private static final String SNAP_TABLE = "fbp_rptsnapshot";
    private static final String[] PARAM_FIELDS = {"formid", "plugin", "filter", "custom"};
    private static final DataType[] PARAM_TYPES = {DataType.StringType, DataType.StringType, DataType.AnyType, DataType.AnyType};
    private static final String[] SNAP_FIELDS = {"formid", "org", "batchno", "snapdate", "tablename"};
    private static final DataType[] SNAP_TYPES = {DataType.StringType, DataType.LongType, DataType.StringType, DataType.DateType, DataType.StringType};

    /**
     * One map of the filter items by name and the custom params.
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> map = new HashMap<>();
        param.getFilter().getFilterItems().forEach(item -> map.put(item.getPropName(), item.getValue()));
        map.putAll(param.getCustomParam());
        return map;
    }

    /**
     * Keeps the form's query parameters with the plug-in's class name. onlyIfAbsent: true leaves
     * the parameters the form already has, false makes these the form's latest.
     */
    public static void saveQueryParam(String formid, ReportQueryParam param, String pluginClassName, boolean onlyIfAbsent) {
        if (onlyIfAbsent && getQueryParamRow(formid) != null) {
            return;
        }
        Map<String, Object> filter = new LinkedHashMap<>();
        param.getFilter().getFilterItems().forEach(item -> filter.put(item.getPropName(), item.getValue()));
        HostStore.save(PARAM_TABLE, row(PARAM_FIELDS, PARAM_TYPES, formid, pluginClassName, filter, new HashMap<>(param.getCustomParam())));
    }

    /**
     * A new ReportQueryParam holding the form's latest kept parameters, for a snapshot run; empty
     * when the form has none.
     */
    @SuppressWarnings("unchecked")
    public static ReportQueryParam getReportQueryParam(String formid, String schemeid, String batchno) {
        ReportQueryParam param = new ReportQueryParam();
        Row kept = getQueryParamRow(formid);
        if (kept != null) {
            ((Map<String, Object>) kept.get("filter")).forEach(param.getFilter()::addFilterItem);
            param.getCustomParam().putAll((Map<String, Object>) kept.get("custom"));
        }
        return param;
    }

    /**
     * Stores the data set's rows, columns and types under form, org, batch and date (null: today).
     */
    public static void saveDataSet(String formid, Long orgId, String batchno, DataSet ds, Date date) {
        String tableName = SNAP_TABLE + "_" + DBServiceHelper.genGlobalLongId();
        HostStore.save(tableName, ds);
        HostStore.save(SNAP_TABLE, row(SNAP_FIELDS, SNAP_TYPES, formid, orgId, batchno, toDay(date), tableName));
    }

    /**
     * The snapshot stored last for that form, org, item (batch number) and date (null: today): on
     * the left its date, on the right its rows; both null when none is stored.
     */
    public static Pair<Date, CachedDataSet> createCacheDataSet(String formid, long orgId, String snapItem, Date queryDate) {
        // Saving no rows creates the table on first use.
        HostStore.save(SNAP_TABLE, row(SNAP_FIELDS, SNAP_TYPES));
        Date day = toDay(queryDate);
        String tableName = null;
        QFilter[] filters = {new QFilter("formid", "=", formid), new QFilter("org", "=", orgId),
                new QFilter("batchno", "=", snapItem), new QFilter("snapdate", "=", day)};
        for (Row row : QueryServiceHelper.queryDataSet(ALGO_KEY, SNAP_TABLE, "tablename", filters, null)) {
            tableName = row.getString("tablename");
        }
        if (tableName == null) {
            return Pair.of(null, null);
        }
        return Pair.of(day, new CachedDataSet(QueryServiceHelper.queryDataSet(ALGO_KEY, tableName, "*", null, null)));
    }

    /**
     * The org and org view ids that the filters name (properties org and orgview), 0 where absent.
     */
    public static Pair<Long, Long> getOrgAndOrgViewId(QFilter[] filters) {
        long orgId = 0L;
        long orgViewId = 0L;
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if ("org".equals(filter.getProperty())) {
                orgId = ((Number) filter.getValue()).longValue();
            } else if ("orgview".equals(filter.getProperty())) {
                orgViewId = ((Number) filter.getValue()).longValue();
            }
        }
        return Pair.of(orgId, orgViewId);
    }

    private static Row getQueryParamRow(String formid) {
        // Saving no rows creates the table on first use.
        HostStore.save(PARAM_TABLE, row(PARAM_FIELDS, PARAM_TYPES));
        Row kept = null;
        for (Row row : QueryServiceHelper.queryDataSet(ALGO_KEY, PARAM_TABLE, "filter, custom", new QFilter[]{new QFilter("formid", "=", formid)}, null)) {
            kept = row;
        }
        return kept;
    }

    /** A data set of one row of these values, or of no row when none are given. */
    private static DataSet row(String[] fields, DataType[] types, Object... values) {
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(fields, types));
        return (values.length == 0 ? builder : builder.append(values)).build();
    }

    private static Date toDay(Date date) {
        LocalDate day = date == null ? LocalDate.now() : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
