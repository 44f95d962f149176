/*
 * Serves report data either from saved snapshots or from a live query, and offers shared helpers
 * for shaping report datasets. query records the request through SnapDataHelper, then
 * getQueryDataSet picks the snapshot path when a snapshot item is present. The snapshot path falls
 * back to queryRealTimeDataSet whenever the cached set is empty. queryRealTimeDataSet runs the
 * subclass query and lets INormalReportSDKService extensions replace the result; the data and
 * execute entry points use the same route, and execute stores the result as a snapshot. The
 * helpers do left-join merging, row-to-column pivoting, subtotal and total rows tagged through the
 * sumField column, bottom-up tree summation and pruning of empty tree rows.
 */
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.fbp.extpoint.INormalReportSDKService;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.snap.IDataSnapExecute;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表取数插件基类，支持快照数据查询
 */
public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin implements IDataSnapExecute {

    private static final Log logger = LogFactory.getLog(AbstractTmcListDataPlugin.class);

    /**
     * Name of the row-level column. addAllTotalDataSet adds up only rows where it is 0, subtotal
     * rows get 1 and total rows get 2. Subclasses may reassign it, and every helper reads it at
     * call time.
     */
    protected String sumField = "sumlevel";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        String snapItem = null;
        Map<String, Object> filterParam = transQueryParam(queryParam);
        // snapItem stays null unless the parameter exists and is non-empty, and null always leads
        // to the real-time branch.
        if(filterParam.containsKey("snapItem") && EmptyUtil.isNoEmpty(filterParam.get("snapItem"))){
            snapItem = (String)filterParam.get("snapItem");
        }
        String formid = (String)filterParam.get("formid");
        // The parameters are saved under this plugin's class name before either branch runs, so a
        // snapshot hit still records the query.
        SnapDataHelper.saveQueryParam(formid, queryParam, this.getClass().getName(),false);
        return getQueryDataSet(formid, queryParam, snapItem);
    }

    protected DataSet getQueryDataSet(String formid, ReportQueryParam queryParam, String snapItem){
        //查询快照数据表
        if(isUseDataSnap(snapItem)){
            logger.info("-----------执行报表快照数据查询-----------");
            return querySnapDataSet(formid, queryParam, snapItem);
        }else{
            logger.info("-----------执行实时表数据查询-----------");
            return queryRealTimeDataSet(queryParam);
        }
    }

    /**
     * Subclasses can override this to force or forbid snapshot reads; by default any non-empty
     * item selects them.
     */
    protected boolean isUseDataSnap(String snapItem){
        return EmptyUtil.isNoEmpty(snapItem);
    }

    @Override
    public DataSet querySnapDataSet(String formid, ReportQueryParam queryParam, String snapItem) {
        // 实现快照查询逻辑
        long beginTime = System.currentTimeMillis();
        logger.info("-----------formid:" + formid +"-----------");
        CachedDataSet ds = queryShowSnapDataSet(formid, queryParam, snapItem);
        // An empty cached set means no snapshot matched, so the live query answers instead. The
        // timing log is written only on a snapshot hit.
        if(EmptyUtil.isEmpty(ds)){
            // 如果未查到快照数据，则查询实时表数据
            return queryRealTimeDataSet(queryParam);
        }else{
            long endTime = System.currentTimeMillis();
            logger.info("-----------formid:" + formid +"; 耗时："+ (endTime-beginTime)+"ms-----------");
            return ds.toDataSet(Algo.create("filterSnapDataSet"), false);
        }
    }

    protected CachedDataSet queryShowSnapDataSet(String formid, ReportQueryParam queryParam, String snapItem){
        // 实现快照查询逻辑
        Map<String, Object> param = transQueryParam(queryParam);
        // Without an org parameter the org id passed on is 0. Without a querydate the date stays
        // null, and both go to SnapDataHelper unchanged.
        DynamicObject org = null;
        Date queryDate = null;
        if(param.containsKey("org")){
            org = (DynamicObject)param.get("org");
        }
        if(param.containsKey("querydate")){
            queryDate = (Date)param.get("querydate");
        }
        // Only the right side of the returned pair, the cached rows, is used here.
        return SnapDataHelper.createCacheDataSet(formid, org == null ? 0 : org.getLong("id"), snapItem, queryDate).getRight();
    }

    protected ReportQueryParam initSnapQueryParam(ReportQueryParam queryParam){
        return queryParam;
    }

    protected Map<String, Object> transQueryParam(ReportQueryParam param){
        // Called again by every method that needs the flat parameter map, so each call rebuilds it
        // from queryParam.
        return SnapDataHelper.transQueryParam(param);
    }

    /**
     * 合并数据集（左连接）
     *
     * @param ds1
     * @param ds2
     * @param leftJoinFieldName
     * @param rightJoinFieldName
     * @return
     */
    protected DataSet mergeDataSet(DataSet ds1, DataSet ds2,
                                   String[] leftJoinFieldName, String[] rightJoinFieldName) {
        // Output columns are all of ds1 in order, then ds2 columns not already in ds1; for example
        // ds1 [id, a] and ds2 [id, b] give [id, a, b].
        List<String> fieldNameList = new ArrayList<String>();
        Collections.addAll(fieldNameList, ds1.getRowMeta().getFieldNames());
        for (String fieldName : ds2.getRowMeta().getFieldNames()) {
            if (!fieldNameList.contains(fieldName)) {
                fieldNameList.add(fieldName);
            }
        }
        // Only ds1 is copied before joining, and ds2 is passed to the join as given.
        JoinDataSet ds = ds1.copy().join(ds2, JoinType.LEFT);
        // Key pairs match by index and the loop follows rightJoinFieldName, so leftJoinFieldName
        // needs at least as many entries. Names are trimmed, so keys split from "id, org" still
        // match.
        for (int index = 0; index < rightJoinFieldName.length; index++) {
            ds.on(leftJoinFieldName[index].trim(), rightJoinFieldName[index].trim());
        }

        return ds.select(fieldNameList.toArray(
                new String[fieldNameList.size()])).finish();
    }

    /**
    * 将数据集内容输出为字符串
    *
    * @param dataSet
    * @return
    */
    public String printDs(DataSet dataSet) {
        StringBuilder sb = new StringBuilder();
        // Field names and rows are each read from their own copy of the dataset, not from the
        // dataset itself.
        sb.append(Arrays.toString(dataSet.copy().getRowMeta().getFieldNames()));
        DynamicObjectCollection dcs = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        sb.append(ResManager.loadKDString("总行数：", "AbstractTmcListDataPlugin_1", "tmc-fbp-report", new Object[0])).append(dcs.size());
        sb.append("\n");
        for (DynamicObject dc : dcs) {
            sb.append(dc.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * <b>描述：将数据集的行转成列,并且自动生成列转置的字段名</b> <br/>
     * 每个转置列为对应值在分组内的行数。
     *
     * @param ds
     *            原数据集
     * @param changeField
     *            需转化的字段，会自动根据具体值新增字段
     * @param groupFieldName
     *            分组字段名称，多个字段用逗号隔开
     * @param beginChangeField
     *            转置字段名的前缀
     * @return
     */
    protected DataSet ChangeRowToColDataSet(DataSet ds, String changeField, String groupFieldName,
                                            String beginChangeField) {
        // Rows are read from a copy, and every filtered subset is built from a fresh copy of ds.
        DataSet tempDs = ds.copy();

        // A HashSet holds the per-value datasets, so pivot columns are joined in hash iteration
        // order, not in data order.
        Set<DataSet> dsSet = new HashSet<>(32);
        Map<String, String> dsFieldName = new HashMap<String, String>(32);
        Set<Integer> hashCodes = new HashSet<>(32);
        while (tempDs.hasNext()) {
            Row row = tempDs.next();
            String fieldName;
            String filter;
            // The type is looked up on every row but is the same for all rows.
            DataType dataType = tempDs.getRowMeta().getField(changeField).getDataType();
            String fieldValue = row.getString(changeField);
            if (dataType.equals(DataType.StringType)) {
                // String values are named by a non-negative hash code, for example prefix "c" and
                // value "A" give "c65" and the filter "field = 'A'". A code already taken by
                // another value moves up to the next free number.
                int hashCode = getHashCode(hashCodes, fieldValue);
                fieldName = beginChangeField + hashCode;
                if (dsFieldName.get(fieldValue) == null) {
                    hashCodes.add(hashCode);
                }
                filter = changeField + " = '" + fieldValue + "'";
            } else {
                // Non-string values are used as written, so value 3 gives "c3" and the filter
                // "field = 3".
                fieldName = beginChangeField + fieldValue;
                filter = changeField + " = " + fieldValue;
            }
            // dsFieldName serves only as a seen-set of values. For a repeated value the name
            // computed above is thrown away, which is why its hash code is not added a second
            // time.
            if (dsFieldName.get(fieldValue) == null) {
                DataSet ds1 = ds.copy().filter(filter)
                        .select(groupFieldName + ", count as " + fieldName);
                dsSet.add(ds1);
                dsFieldName.put(fieldValue, "");
            }
        }

        // The base is one row per distinct group key, so every group is kept even when a value
        // never occurs in it.
        DataSet result = ds.copy().select(groupFieldName).groupBy(groupFieldName.split(",")).finish();
        for (DataSet dsTemp : dsSet) {
            if (result == null) {
                result = dsTemp;
                continue;
            }
            // The new dataset's fields come first, then earlier result columns not among them. For
            // example result [org, c1] joined with [org, c2] selects [org, c2, c1], so later
            // columns appear to the left.
            List<String> fieldNameList = new ArrayList<String>();
            Collections.addAll(fieldNameList, dsTemp.getRowMeta().getFieldNames());
            for (String fieldName : result.getRowMeta().getFieldNames()) {
                if (!fieldNameList.contains(fieldName)) {
                    fieldNameList.add(fieldName);
                }
            }
            // A left join from the base keeps groups that lack the value, leaving that count
            // column empty.
            JoinDataSet temp = result.join(dsTemp, JoinType.LEFT);
            for (String groupField : groupFieldName.split(",")) {
                temp = temp.on(groupField.trim(), groupField.trim());
            }
            result = temp.select(fieldNameList.toArray(new String[fieldNameList.size()])).finish();
        }
        return result;
    }

    /**
     * <b> 描述：获取不存在的hashcode</b> <br/>
     * <p />
     *
     * @param hashCodes
     *            已存在的hashcode
     * @param value
     *            待计算的值
     * @return
     */
    protected int getHashCode(Set<Integer> hashCodes, String value) {
        // Example: "A" gives 65. If 65 is already in the set it tries 66, 67 and so on until a
        // free number is found. A null set skips this probing.
        int i = value.hashCode();
        if (i < 0) {
            i = -1 * i;
        }
        if (hashCodes == null) {
            return i;
        }
        while (hashCodes.contains(i)) {
            i += 1;
        }
        return i;
    }

    /**
     * addSubTotalDataSet:（小计：按分组设置累加，生成一行数据）. <br/>
     *
     * @param rowSet
     *            获取的数据行列表待累加列表
     * @param groupFields
     *            累加规则字段list
     * @param sumFields
     *            累加字段list
     * @param sumNameField
     *            累加行对应字段名
     * @param totalDesc
     *            小计行显示的名称
     * @return
     */
    protected DataSet addSubTotalDataSet(DataSet rowSet,
                                         List<String> groupFields,
                                         List<String> sumFields,
                                         String sumNameField,
                                         String totalDesc){
        DataSet dsTemp = rowSet.copy();
        // Grouping runs on a copy, so rowSet can still be read for its metadata below.
        GroupbyDataSet gdsTemp = dsTemp.groupBy(groupFields.toArray(new String[0]));
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = rowSet.getRowMeta().getFields();
        // Rebuilds the input's column names in their original order. Group and sum fields keep
        // their values, so a field listed there keeps its value even when it is also sumNameField.
        // Example: fields [org, name, amount, sumlevel, remark] with group [org] and sum [amount]
        // give "org,'label' as name,amount,1 as sumlevel,NULL as remark".
        for (Field field : fields) {
            if (groupFields.contains(field.getName()) || sumFields.contains(field.getName())) {
                selectField.add(field.getName());
            } else if (field.getName().equals(sumNameField)) {
                selectField.add("'" + totalDesc +"' as " + field.getName());
            } else if (field.getName().equals(this.sumField)) {
                selectField.add("1 as " + this.sumField);
            } else {
                selectField.add("NULL as " + field.getName());
            }
        }
        return ds.select(String.join(",", selectField));
    }

    protected DataSet addSubTotalDataSet(DataSet rowSet,
                                         List<String> groupFields,
                                         List<String> sumFields,
                                         String sumNameField){
        // Uses a localized default label loaded through ResManager.
        return addSubTotalDataSet(rowSet, groupFields, sumFields, sumNameField, ResManager.loadKDString("小计", "AbstractTmcListDataPlugin_2", "tmc-fbp-report", new Object[0]));
    }

    /**
     * addAllTotalDataSet:（合计：所有数据加总成一行数据）. <br/>
     * 仅仅累加需求累加字段
     *
     * @param bizDs
     *            待累加数据
     * @param sumFields
     *            累加字段list
     * @param nameFieldName
     *            累加行对应字段名
     * @return
     */
    protected DataSet addAllTotalDataSet(DataSet bizDs, List<String> sumFields,
                                         String nameFieldName){
        // Delegates with an empty group list and the localized total label.
        return addAllTotalDataSet(bizDs, sumFields, new ArrayList<>(), nameFieldName);
    }

    /**
     * addAllTotalDataSet:（合计：所有数据加总成一行数据）. <br/>
     * 仅仅累加需求累加字段 <br/>
     *
     * @param bizDs
     *            待累加数据
     * @param sumFields
     *            累加字段list
     * @param groupFields
     *            累加规则字段list
     * @param nameFieldName
     *            累加行对应字段名
     * @return
     */
    protected DataSet addAllTotalDataSet(DataSet bizDs, List<String> sumFields,
                                       List<String> groupFields, String nameFieldName){
        return addAllTotalDataSet(bizDs, sumFields, groupFields, nameFieldName, ResManager.loadKDString("合计", "AbstractTmcListDataPlugin_3", "tmc-fbp-report", new Object[0]));
    }

    protected DataSet addAllTotalDataSet(DataSet bizDs, List<String> sumFields,
                                         List<String> groupFields, String nameFieldName, String totalDesc){
        DataSet dsTemp = bizDs.copy();
        String[] groupField = null;
        // groupField stays null when groupFields is null or empty, and that null is what groupBy
        // receives.
        if (EmptyUtil.isNoEmpty(groupFields)) {
            groupField = groupFields.toArray(new String[0]);
        }
        // 只累加明细行（sumlevel为0）
        GroupbyDataSet gdsTemp = dsTemp.filter(this.sumField + " = 0").groupBy(groupField);
        for (String sumField : sumFields) {
            gdsTemp.sum(sumField);
        }
        DataSet ds = gdsTemp.finish();
        List<String> selectField = new LinkedList<>();
        Field[] fields = bizDs.getRowMeta().getFields();
        // Checks run in this order: sum field, label column, level column, group field (compared
        // after trimming), otherwise NULL. Unlike the subtotal, a group field that is also the
        // label column gets the label here.
        for (Field field : fields) {
            if (sumFields.contains(field.getName())) {
                selectField.add(field.getName());
            } else if (field.getName().equals(nameFieldName)) {
                selectField.add("'" + totalDesc +"' as " + field.getName());
            } else if (field.getName().equals(this.sumField)) {
                selectField.add("2 as " + this.sumField);
            } else if (groupFields != null && groupFields.contains(field.getName().trim())) {
                selectField.add(field.getName());
            }  else {
                selectField.add("NULL as " + field.getName());
            }
        }
        return ds.select(String.join(",", selectField));
    }

    /**
     * getSumDataSetByLevel:(按层级累加所有子节点金额). <br/>
     *
     * @param treeData
     * @param sumFields
     * @param customFields
     * @return
     */
    public DataSet getSumDataSetByLevel(DataSet treeData, List<String> sumFields, String customFields){
        // Levels run deepest first, so each pass adds a level's totals into its parents. Level 1
        // is skipped. Example: level-3 amounts roll into their level-2 parents, then those updated
        // level-2 rows roll into level 1. Required columns are rowid, pid, isgroupnode, level and
        // sumlevel, plus the sum fields.
        Set<Integer> levels = getLevels(treeData.copy());
        List<Integer> levelList = levels.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        for (Integer level : levelList) {
            if(level == 1){
                continue;
            }
            String filter = "level=" + level;
            String sumFieldSts = getSumFields(sumFields, false, customFields);

            // Rows at this level are cut down to pid and p-prefixed copies of the sum fields, then
            // summed per parent id.
            GroupbyDataSet groupbyDataSet = treeData.copy().filter(filter).select(sumFieldSts.split(",")).groupBy(new String[]{"pid"});
            sumFields.forEach(field -> groupbyDataSet.sum("p" + field));
            DataSet detailSum = groupbyDataSet.finish();

            String joinFieldSts = getSumFields(sumFields, true, customFields);

            // treeData is replaced on each pass, so the next, shallower level sees the sums just
            // added. The select keeps only the fixed columns, the sum fields and customFields.
            treeData = treeData.leftJoin(detailSum).on("rowid","pid").select(joinFieldSts.split(",")).finish();
        }

        return treeData;
    }

    /**
     * getSubDataSet:(获取子节点数据). <br/>
     *
     * @param treeData
     * @param sumFields
     * @return
     */
    @Deprecated
    public DataSet getSubDataSet(DataSet treeData, List<String> sumFields){
        // Uses the tree itself as the source of the amounts.
        return getSubDataSet(treeData, sumFields, treeData);
    }

    /**
     * getSubDataSet:(获取子节点数据). <br/>
     *
     * @param treeData
     * @param sumFields
     * @param sumData
     * @return
     */
    public DataSet getSubDataSet(DataSet treeData, List<String> sumFields, DataSet sumData){

        // Only sumData rows with at least one non-zero, non-null amount count. Their parent ids
        // pick tree rows to copy as leaf rows.
        String filterStr = getFilterStr(sumFields);
        DataSet filterData = sumData.copy().filter(filterStr);

        Set<String> parentIds = new HashSet<>();

        filterData.forEach(t ->{
            if(EmptyUtil.isNotBlank(t.getString("pid"))){
                parentIds.add(t.getString("pid"));
            }

        });
        // With no parents the result is an empty set with the tree's layout, so the field updates
        // below still apply.
        DataSet subDs = EmptyUtil.isNoEmpty(parentIds) ? treeData.filter("rowid in ('" + StringUtils.join(parentIds, "','") + "')")
                : createEmptyDataSet(treeData);

        // pid takes the original rowid before rowid gets its suffix. For example parent "r1"
        // yields a row with pid "r1" and rowid "r1_sort", marked non-group and with subsort 0.
        return subDs.updateField("pid","rowid")
                .updateField("isgroupnode","'0'")
                .updateField("rowid","rowid+'_sort'")
                .addField("0","subsort");
    }

    /**
     * removeNoDataTreeDs:(移除无效节点). <br/>
     *
     * @param treeData
     * @param amountFields
     * @return
     */
    public DataSet removeNoDataTreeDs(DataSet treeData, List<String> amountFields){

        String[] fieldNames = treeData.getRowMeta().getFieldNames();
        // Drops rows whose listed amounts are all zero or null, keeping the original columns.
        treeData = treeData.copy().filter(getFilterStr(amountFields)).select(fieldNames);
        // Distinct parent ids of the surviving rows, renamed so they can be joined back onto
        // rowid.
        DataSet pidGroupDs = treeData.copy().groupBy(new String[]{"pid"}).finish().select("pid parentid");
        treeData = treeData.leftJoin(pidGroupDs).on("rowid", "parentid").select(fieldNames, new String[]{"parentid"}).finish();
        // A row is a group node ('1') only if some remaining row names it as pid, otherwise '0'.
        // The parentid column stays in the output.
        return treeData.updateField("isgroupnode", "case when parentid=null then '0' else '1' end ");

    }

    public DataSet createEmptyDataSet(DataSet dataSet) {
        return createEmptyDataSet(dataSet.getRowMeta().getFieldNames(), dataSet.getRowMeta().getDataTypes());
    }

    public static DataSet createEmptyDataSet(String[] fieldNames, DataType[] dataTypes) {
        RowMeta rowMeta = new RowMeta(fieldNames, dataTypes);
        // Builds a row-less dataset with the given names and types, used where a helper still
        // needs a dataset to work on.
        return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
    }

    /**
     * Example: ["a", "b"] gives "( a !=0 and a!=null ) or ( b !=0 and b!=null )". The last
     * substring cuts the trailing " or ", and an empty list makes it throw
     * StringIndexOutOfBoundsException.
     */
    private String getFilterStr(List<String> amountFields){
        StringBuilder filter = new StringBuilder();
        amountFields.forEach(o ->{
            filter.append("( ");
            filter.append(o);
            filter.append(" !=0 and ");
            filter.append(o);
            filter.append("!=null ) or ");

        });
        return filter.substring(0, filter.length()-4);
    }

    private String getSumFields(List<String> sumFields, boolean isJoin, String customFields){
        StringBuilder fieldStrs = new StringBuilder();
        // The grouping select is "pid," followed by "x as px," for each field. The join select
        // starts with the fixed tree columns and adds "x+ px as x," for each field, then
        // customFields.
        String str = "pid,";
        if(isJoin){
            str = "rowid, pid, isgroupnode, level, sumlevel,";
        }
        fieldStrs.append(str);

        for (String field : sumFields) {
            String expStr = field + " as p" + field;
            if(isJoin){
                expStr = field + "+ p"+ field +" as " + field;
            }
            fieldStrs.append(expStr).append(",");
        }
        if(isJoin){
            return fieldStrs.append(customFields).toString();
        }
        // This keeps the trailing comma, and String.split drops the empty last item, so the select
        // list stays valid.
        return fieldStrs.substring(0, fieldStrs.length());
    }

    private Set<Integer> getLevels(DataSet treeData) {

        Set<Integer> levels = new HashSet<>();
        // Grouping by level yields each distinct level once, and null levels are skipped. The
        // passed dataset is read here, so callers pass a copy.
        DataSet levelDs = treeData.groupBy(new String[]{"level"}).finish();
        levelDs.forEach(o -> {
            if (o.getInteger("level") != null) {
                levels.add(o.getInteger("level"));
            }
        });

        return levels;

    }

    protected DataSet queryRealTimeDataSet(ReportQueryParam queryParam) {
        // The subclass query comes first. By default it returns null, and that null is still
        // handed to the extension services.
        DataSet dataSet = query(queryParam);
        PluginProxy<INormalReportSDKService> pluginProxy = PluginProxy.create(
                INormalReportSDKService.class,
                "kd.sdk.tmc.fbp.extpoint.INormalReportSDKService");
        // A separate variable is needed because the lambda may only capture an effectively final
        // value.
        DataSet finalDataSet = dataSet;
        // Each registered extension receives the class name, the dataset and the parameters. Only
        // the first returned entry is used, and only if it is non-empty.
        List<DataSet> dataSetList = pluginProxy.callReplace(service -> service.reBuildDataSet(this.getClass().getName(), finalDataSet, queryParam));
        if(EmptyUtil.isNoEmpty(dataSetList) && dataSetList.size()>0){
            if(EmptyUtil.isNoEmpty(dataSetList.get(0))){
                dataSet = dataSetList.get(0);
            }
        }
        return dataSet;
    }

    protected DataSet query(ReportQueryParam queryParam){
        // 默认无数据，由子类实现实时查询
        return null;
    }

    @Override
    public DataSet data(String formid, String schemeid, QFilter[] filters) throws Exception {
        logger.info("-----------数据快照取数接口 formid="+formid + "; schemeid="+schemeid );
        // Rebuilds the parameters from the stored scheme with batch "query", lets subclasses add
        // the filters, and always reads live data.
        ReportQueryParam param = getQueryParam(formid, schemeid, "query");
        param = setQueryParam(param, filters);
        DataSet ds = queryRealTimeDataSet(param);
        logger.info("-----------数据快照取数接口结束 formid="+formid + "; schemeid="+schemeid );
        return ds;
    }

    @Override
    public DataSet data(QFilter[] filters) throws Exception {
        logger.info("-----------反射调用取数接口开始" );
        // Starts from a blank parameter object, so only what setQueryParam adds from the filters
        // shapes the query.
        ReportQueryParam param = new ReportQueryParam();
        param = setQueryParam(param, filters);
        DataSet ds = queryRealTimeDataSet(param);
        logger.info("-----------反射调用取数接口结束" );
        return ds;
    }

    @Override
    public void execute(String formid, String schemeid, QFilter[] filter, String batchno) throws Exception {
        // Computes the live data for the given batch and saves it as a snapshot keyed by form, the
        // org id from the left side of the pair derived from the filters, and batch number.
        ReportQueryParam param = getQueryParam(formid, schemeid, batchno);
        param = setQueryParam(param, filter);
        DataSet ds = queryRealTimeDataSet(param);
        Pair<Long, Long> orgAndOrgView = SnapDataHelper.getOrgAndOrgViewId(filter);
        SnapDataHelper.saveDataSet(formid, orgAndOrgView.getLeft(), batchno, ds, null);
    }

    protected ReportQueryParam getQueryParam(String formid, String schemeid, String batchno) throws Exception {
        return SnapDataHelper.getReportQueryParam(formid, schemeid, batchno);
    }

    /**
     * Subclasses turn the filters into query parameters here. Every data and execute path calls it
     * before querying.
     */
    protected ReportQueryParam setQueryParam(ReportQueryParam param, QFilter[] filter) {
        // 默认不处理，子类可在此设置过滤条件
        return param;
    }

    @Override
    public DataSet getDataSet(String formid, ReportQueryParam queryParam, String snapItem) {
        // 实现快照查询逻辑
        long beginTime = System.currentTimeMillis();
        logger.info("-----------formid:" + formid + "; snapItem=" + snapItem + "-----------");
        DynamicObject org = null;
        Date queryDate = null;
        Map<String, Object> param = transQueryParam(queryParam);
        if (param.containsKey("org")) {
            org = (DynamicObject) param.get("org");
        }
        if (param.containsKey("querydate")) {
            queryDate = (Date) param.get("querydate");
        }
        // Reads the snapshot the same way as queryShowSnapDataSet, with org id 0 when no org
        // parameter is present.
        CachedDataSet ds = SnapDataHelper.createCacheDataSet(formid, org == null ? 0 : org.getLong("id"), snapItem, queryDate).getRight();
        if (EmptyUtil.isEmpty(ds)) {
            // 如果未查到快照数据，则重新查询
            try {
                // The fallback goes back through the full query entry. That entry saves the
                // parameters again and reads snapItem from them again, so it may try the snapshot
                // or the live path. Any error is rethrown as KDBizException carrying only its
                // message.
                return this.query(queryParam, 88);
            } catch (Throwable throwable) {
                throw new KDBizException(throwable.getMessage());
            }
        } else {
            DataSet snapDs = ds.toDataSet(Algo.create("newDataSet2"), false);
            long endTime = System.currentTimeMillis();
            logger.info("-----------" + "formid:" + formid + "; 耗时：" + (endTime - beginTime) + "ms-----------");
            return snapDs;
        }
    }

}
