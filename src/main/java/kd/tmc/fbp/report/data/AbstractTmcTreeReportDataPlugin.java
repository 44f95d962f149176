/*
 * Builds a tree-shaped report DataSet on top of the rows a subclass returns from queryDataSet.
 * query runs the steps in a fixed order: it converts amounts by exchange rate and currency unit,
 * stamps each row with the statistics currency and sumlevel 0, optionally nests rows under an
 * organisation tree, then appends subtotal and total rows, and may finally remap string rowid/pid
 * values to generated long ids. The uniqueRow field is filled in query before the tree, subtotal
 * and total steps, which use it as a rowid expression. Subclasses shape every step through the
 * overridable hooks at the end.
 */
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.StringType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {

    /**
     * Tree-structure columns: getBizSelectFields leaves them out of the business columns, and
     * addOrgViewTree adds them back to the column list it keeps after joining to the org tree.
     */
    private static final List<String> TREELIST = Arrays.asList("rowid", "pid", "isgroupnode", "orgname", "level", "sumlevel");
    /**
     * Org view id used in place of a user-chosen view when the query way is by organisation, both
     * to build the tree and to expand subordinate orgs.
     */
    private static final Long DEFAULTORGVIEWID = 8L;
    /**
     * Row-key expression built by getUniqueRow, not a value; it stays null until query sets it, so
     * the tree, subtotal and total helpers only work when called through query.
     */
    protected String uniqueRow;
    private static final Log logger = LogFactory.getLog(AbstractTmcTreeReportDataPlugin.class);

    @Override
    public DataSet query(ReportQueryParam queryParam) {
        // 1. 报表查询数据
        DataSet bizDataSet = queryDataSet(queryParam);
        // A null or empty result skips all enrichment and goes straight to the subclass hook, so
        // reDealResultDataSet must cope with null.
        if (bizDataSet == null || bizDataSet.isEmpty()) {
            return reDealResultDataSet(bizDataSet, queryParam);
        }
        this.uniqueRow = getUniqueRow();
        // The filter map is keyed by filter names such as filter_statcurrency, filter_queryway,
        // filter_showttype, filter_orgview, filter_currencyunit, filter_isshowsubtotal and
        // filter_isshowtotal, which the later steps read.
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // 2. 追加汇率、货币单位
        bizDataSet = addExchangeRateAndCurrencyUnit(bizDataSet, paramMap);
        // 2.1 统计货币
        Long statCurrency = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        // Both values are expressions, so every detail row gets the currency id as a constant and
        // sumlevel 0; addSubRowDataSet later treats sumlevel = 1 as a subtotal row.
        bizDataSet = bizDataSet.addFields(new String[]{String.valueOf(statCurrency), "0"}, new String[]{"statcurrency", "sumlevel"});

        // 组织树（字段：pid, rowid）
        bizDataSet = addOrgViewTree(bizDataSet, paramMap, queryParam);
        // 4. 追加子合计行 filter_isshowsubtotal
        bizDataSet = addSubRowDataSet(bizDataSet, paramMap);

        // 5. 追加合计行 filter_isshowtotal
        bizDataSet = addSumRowDataSet(bizDataSet, paramMap);
        // 统计货币替换
        bizDataSet = bizDataSet.updateField("statcurrency", String.valueOf(statCurrency));
        // App parameter read for the current request org; when true, rowid/pid are rebuilt after
        // the subclass has post-processed the result, so the rebuild sees the final columns.
        boolean openreportrebuild = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.FCS.getId(), RequestContext.get().getOrgId(),
                "openreportrebuild");
        if (openreportrebuild) {
            logger.info("重构报表");
            return rebuildRowIDAndPId(reDealResultDataSet(bizDataSet, queryParam));
        }
        return reDealResultDataSet(bizDataSet, queryParam);
    }

    /**
     * 追加组织层级树形结构
     *
     * @param bizDs
     * @param paramMap
     * @param queryParam
     * @return
     */
    protected DataSet addOrgViewTree(DataSet bizDs, Map<String, Object> paramMap, ReportQueryParam queryParam) {
        // Flat layout: each row becomes its own top-level node, with the uniqueRow expression as
        // rowid, pid '0' and level 1.
        if (!isNeedOrgTree()) {
            return bizDs.addFields(new String[]{uniqueRow, "'0'", "1"}, new String[]{"rowid", "pid", "level"});
        }

        String queryWay = (String) paramMap.get("filter_queryway");
        boolean showStep = "step".equals(paramMap.get("filter_showttype"));
        // Any display type other than step also falls back to the flat layout, even when the org
        // tree is enabled.
        if (!showStep) {
            return bizDs.addFields(new String[]{uniqueRow, "'0'", "1"}, new String[]{"rowid", "pid", "level"});
        }
        // An empty id list leaves the org tree unfiltered.
        List<Long> orgIds = getQueryOrgIds(queryParam);
        // 构建组织树
        DataSet orgDataSet;
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            orgDataSet = TmcOrgDataHelper.getOrgDateSet(DEFAULTORGVIEWID);
        } else {
            DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
            orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgView.getLong("id"));
        }
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // Keeps only the queried orgs, using an inline id list in the filter expression.
            orgDataSet = orgDataSet.copy().filter("orgid in (" + StringUtils.join(orgIds, ",") + ")");
        }
        // 找出父节点不在结果中的pid，这些节点作为一级节点
        DataSet tempDs = orgDataSet.copy().leftJoin(orgDataSet.copy().select(new String[]{"pid pidc", "rowid rowidc"})).on("pid", "rowidc").select(new String[]{"pid", "rowidc"}).finish();

        List<Long> pidList = new ArrayList<>(10);
        tempDs.iterator().forEachRemaining(v -> {
            if (v.getLong("rowidc") == null) {
                pidList.add(v.getLong("pid"));
            }
        });
        // Nodes whose parent is missing are promoted to roots with pid 0 and level 1; other nodes
        // keep their pid and level.
        String pidStr = "case when pid in (" + StringUtils.join(pidList, ",") + ") then 0 else pid end";
        String levelStr = "case when pid in (" + StringUtils.join(pidList, ",") + ") then 1 else level end";
        // Copies the tree's orgname column into a column named by the report org property, orgtext
        // by default.
        orgDataSet = orgDataSet.addField("orgname", getBizAndReportOrgProp().getRight())
                .updateFields(new String[]{"pid", "level"}, new String[]{pidStr, levelStr});

        // A non-null pair adds a grouping level: each org is repeated once per group value.
        Pair<String, String> treeGroupField = treeGroupField();
        DataSet treeDataSet;
        if (treeGroupField != null) {
            String groupIDField = treeGroupField.getLeft();
            // 查询服务返回的字段
            List<String> fieldNames = Arrays.stream(bizDs.getRowMeta().getFieldNames()).filter(s -> !"tarcurrency".equals(s) && !"rate".equals(s)).collect(Collectors.toList());
            List<String> otherFields = fieldNames.stream().filter(v -> !amountFields().contains(v)).collect(Collectors.toList());
            // Amounts are summed per org and group id, and the descriptive columns are joined back
            // on both keys.
            GroupbyDataSet groupDs = bizDs.copy().groupBy(new String[]{getBizAndReportOrgProp().getLeft(), groupIDField});
            for (String amountField : amountFields()) {
                groupDs.sum(amountField);
            }
            // The added key column concatenates org and group id, for example org 100 and group 5
            // give "100_5", matching the rowid that getOrgGroupDs builds for that org's copy under
            // group 5.
            bizDs = groupDs.finish().leftJoin(bizDs.select(otherFields.toArray(new String[0])).distinct()).on(getBizAndReportOrgProp().getLeft(),
                    getBizAndReportOrgProp().getLeft()).on(groupIDField, groupIDField).select(fieldNames.toArray(new String[0])).finish().distinct()
                    .addField(getBizAndReportOrgProp().getLeft() + "+'_'+" + groupIDField, getBizAndReportOrgProp().getLeft() + "_" + groupIDField);
            DataSet treeGroupDs = bizDs.copy().groupBy(new String[]{groupIDField, treeGroupField.getRight()}).finish();
            // 获取组属性的树形结构,包含了组信息以及组ID列
            orgDataSet = getOrgGroupDs(treeGroupDs, orgDataSet, treeGroupField);
            // The HashSet in the select drops names that appear both among the business fields and
            // in TREELIST.
            fieldNames.addAll(TREELIST);
            // The group id column is removed before the join because the org-group tree already
            // carries it.
            treeDataSet = orgDataSet.leftJoin(bizDs.removeFields(new String[]{groupIDField})).on("rowid", getBizAndReportOrgProp().getLeft() + "_" + groupIDField).select(new HashSet<>(fieldNames).toArray(new String[0])).finish();
        } else {

            // 查询服务返回的字段
            List<String> fieldNames = Arrays.stream(bizDs.getRowMeta().getFieldNames()).filter(s -> !s.equals(getCurrencyField())
                    && !orinalAmountField().contains(s) && !"tarcurrency".equals(s) && !"rate".equals(s)).collect(Collectors.toList());
            // Here the currency column and the original-amount columns are also dropped, because
            // rows of every currency are summed together per org.
            List<String> otherFields = fieldNames.stream().filter(v -> !amountFields().contains(v)).collect(Collectors.toList());
            // 按照机构分组求和
            GroupbyDataSet groupDs = bizDs.copy().groupBy(new String[]{getBizAndReportOrgProp().getLeft()});
            for (String amountField : amountFields()) {
                groupDs.sum(amountField);
            }
            // Each org gets one summed row, joined to the distinct non-amount columns and then
            // made distinct.
            bizDs = groupDs.finish().leftJoin(bizDs.select(otherFields.toArray(new String[0])).distinct()).on(getBizAndReportOrgProp().getLeft(),
                    getBizAndReportOrgProp().getLeft())
                    .select(fieldNames.toArray(new String[0])).finish().distinct();
            // Tree nodes with no business row still appear after the left join, with null business
            // columns.
            fieldNames.addAll(TREELIST);
            // 将里面字段与机构树对应起来
            treeDataSet = orgDataSet.leftJoin(bizDs).on("rowid", getBizAndReportOrgProp().getLeft()).select(new HashSet<>(fieldNames).toArray(new String[0])).finish();
        }
        // rowid and pid become strings so the union with subtotal and total rows, whose ids are
        // strings, lines up; the column named by sumField is set to 0 on every tree row.
        treeDataSet = treeDataSet.updateFields(
                new String[]{"rowid", "pid", getBizAndReportOrgProp().getRight(), sumField},
                new String[]{"cast(rowid as String)", "cast(pid as String)", getBizAndReportOrgProp().getRight(), "0"}
        );
        // 汇总到根节点
        DataSet sumDataSet = getSumDataSetByLevel(treeDataSet.copy(), amountFields(), getBizSelectFields(treeDataSet))
                .addField("1", "subsort");
        // The rolled-up rows are marked subsort 1 before the optional root-level rows are added;
        // the final ordering is by subsort.
        if (isOrgNeedAddRootNode()) {
            DataSet subDataSet = getSubDataSet(treeDataSet, amountFields(), sumDataSet);
            // The root rows are selected in the same column order as sumDataSet, since the union
            // pairs columns by position.
            sumDataSet = sumDataSet.union(subDataSet.select(StringUtils.join(sumDataSet.getRowMeta().getFieldNames(), ",")));
        }
        // 只保留有数据的树
        return removeNoDataTreeDs(sumDataSet, amountFields()).orderBy(new String[]{"subsort"});
    }

    /**
     * Uses the default filter names filter_org and filter_orgview.
     */
    public List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        return getQueryOrgIds(queryParam, "filter_org", "filter_orgview");
    }

    /**
     * 通过id
     * 指定filter字段
     *
     * @param queryParam
     * @param orgField
     * @param orgViewField
     * @return
     */
    public List<Long> getQueryOrgIds(ReportQueryParam queryParam, String orgField, String orgViewField) {
        // Stays empty when the query way is by view but no view was chosen.
        List<Long> orgIds = new ArrayList<>(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        // Read from the raw filter rather than the transQueryParam map.
        String queryWay = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem(orgViewField).getValue();
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = (List<Long>) queryParam.getFilter().getFilterItem(orgField).getValue();
                // 授权下的组织
                if (EmptyUtil.isEmpty(orgIds)) {
                    // With no orgs selected, falls back to the current user's authorised orgs in
                    // the view, together with their subordinates.
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true, true);
                } else {
                    // 查询所选组织的所有下级组织
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                }
            }
        } else {
            orgIds = (List<Long>) queryParam.getFilter().getFilterItem(orgField).getValue();
            if (EmptyUtil.isEmpty(orgIds)) {
                // With no orgs selected in org mode, uses the authorised org ids returned by
                // getAuthorizedBankOrgId.
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            }
            //如果勾选包含下级机构，查询下级机构
            if (queryParam.getFilter().containProp("filter_isincludelower") && (Boolean) queryParam.getFilter().getFilterItem("filter_isincludelower").getValue()) {
                // Expands the list to its subordinates in the default org view, using the cached
                // lookup.
                orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(DEFAULTORGVIEWID, orgIds, true);
            }
        }

        return orgIds;
    }


    /**
     * Returns an expression, not a value. With sumField "orgtext" and group fields a and b it
     * yields orgtext+'_'+'_'+a+'_'+b, so a row with "X", 1 and 2 evaluates to "X__1_2"; with no
     * group fields it is orgtext+'_'.
     */
    private String getUniqueRow() {
        StringBuilder uniqueRow = new StringBuilder(sumField);
        uniqueRow.append("+'_'");
        List<String> groupFields = groupFields();
        for (String groupField : groupFields) {
            uniqueRow.append("+'_'+").append(groupField);
        }
        return uniqueRow.toString();
    }

    /**
     * 获取业务字段属性(用于子项合计行)
     *
     * @param bizDs
     * @return
     */
    protected String getBizSelectFields(DataSet bizDs) {
        // Returns a comma-separated list of non-amount, non-tree columns with no duplicates.
        // orgname is in TREELIST, so it is skipped in the loop and always appended last.
        String[] fields = bizDs.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(fields.length + 1);
        List<String> amountFields = amountFields();
        for (String field : fields) {
            if (amountFields.contains(field) || TREELIST.contains(field)) {
                continue;
            }
            if (!selectFields.contains(field)) {
                selectFields.add(field);
            }
        }
        selectFields.add("orgname");
        return String.join(",", selectFields.toArray(new String[0]));
    }


    /**
     * 追加汇率、货币单位
     *
     * @param bizDataSet
     * @param paramMap
     * @return
     */
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        // There are three cases: rate conversion (optionally also divided by the unit), unit
        // division only, or no change.
        String unit = null;
        boolean isNeedCurrencyUnit = isNeedCurrencyUnit();
        boolean isNeedDimCurrency = isNeedDimCurrency();
        if (isNeedDimCurrency) {
            DataSet exchangeRateSet = getExChangeRateDs(bizDataSet, paramMap);
            if (isNeedCurrencyUnit) {
                // 货币单位
                unit = (String) paramMap.get("filter_currencyunit");
            }
            String[] selectFields = initSelectFields(bizDataSet, unit, isNeedCurrencyUnit, isNeedDimCurrency);
            // The left join keeps rows whose currency has no rate; their rate, and so their
            // converted amounts, are null.
            return bizDataSet.leftJoin(exchangeRateSet).on(getCurrencyField(), "tarcurrency").select(selectFields).finish();
        } else if (isNeedCurrencyUnit) {
            // 货币单位
            unit = (String) paramMap.get("filter_currencyunit");
            String[] selectFields = initSelectFields(bizDataSet, unit, isNeedCurrencyUnit, isNeedDimCurrency);
            return bizDataSet.select(selectFields);
        }
        return bizDataSet;
    }

    protected DataSet getExChangeRateDs(DataSet dataSet, Map<String, Object> paramMap) {
        // 报表币别
        Long tarCurrencyId = (Long) ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        // 按币别分组
        DataSet currencySet = dataSet.copy().groupBy(new String[]{getCurrencyField()}).finish();
        List<Long> currencyIdList = new ArrayList<>(10);
        currencySet.iterator().forEachRemaining(v -> currencyIdList.add(v.getLong(getCurrencyField())));
        // 0 means no org was found for the rate lookup.
        long orgId = 0L;
        String queryWay = (String) paramMap.get("filter_queryway");
        boolean orgQueryWay = ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay);
        if (orgQueryWay) {
            orgId = RequestContext.get().getOrgId();
        } else {
            DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
            if (EmptyUtil.isNoEmpty(orgView)) {
                // By-view queries take rates for the view's root org, whose id comes back as a
                // string.
                orgId = Long.parseLong(TmcOrgDataHelper.getOrgRootId(orgView.getLong("id")));
            }
        }
        if (orgId != 0L) {
            return TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, tarCurrencyId, orgId, getExChangeEffectdate(), orgQueryWay);
        } else {
            String[] fieldNames = new String[]{"tarcurrency", "rate"};
            DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.BigDecimalType};
            // Returning an empty set with the same two columns keeps the later join on tarcurrency
            // valid; every row then gets a null rate.
            return createEmptyDataSet(fieldNames, dataTypes);
        }
    }

    /**
     * Builds select expressions. With unit 1000, unit field amount becomes "amount / 1000 amount"
     * and original field amount becomes "(amount * rate) / 1000 amount_report". By default both
     * lists are the same, so amount is rewritten in place and amount_report is added beside it.
     */
    private String[] initSelectFields(DataSet bizDataSet, String unit, boolean isNeedCurrencyUnit, boolean isNeedDimCurrency) {
        List<String> amountFields = orinalAmountField();
        List<String> amountUnitFields = orinalUnitAmountField();
        String[] originalFields = bizDataSet.getRowMeta().getFieldNames();
        List<String> fieldList = new ArrayList<>(originalFields.length);
        for (String field : originalFields) {
            // Non-amount columns are kept once, in their original order.
            if (!fieldList.contains(field) && !amountFields.contains(field) && !amountUnitFields.contains(field)) {
                fieldList.add(field);
            }
        }
        for (String field : amountUnitFields) {
            if (isNeedCurrencyUnit) {
                fieldList.add(String.format(field + " / %s " + field, unit));
            } else {
                fieldList.add(field);
            }
        }
        for (String field : amountFields) {
            // Without rate conversion, original-amount fields get no report column here; their
            // plain copies are dropped unless they are also unit fields.
            if (isNeedDimCurrency) {
                // 汇率报表
                if (isNeedCurrencyUnit) {
                    fieldList.add(String.format("(" + field + " * rate) / %s " + getReportField(field), unit));
                } else {
                    fieldList.add("(" + field + " * rate) " + getReportField(field));
                }
            }
        }
        // 保留汇率字段
        if (isNeedDimCurrency) {
            fieldList.add("tarcurrency");
            fieldList.add("rate");
        }
        return fieldList.toArray(new String[0]);
    }

    /**
     * 追加子合计行
     *
     * @param bizDs
     * @param paramMap
     * @return
     */
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        Boolean isShowSubTotal = (Boolean) paramMap.get("filter_isshowsubtotal");
        if (isShowSubTotal) {
            String subNameField = subNameField();
            List<String> groupFields = groupFields();
            // Subtotals are built only from top-level rows (pid '0'). The ids are first cast to
            // strings and then overwritten with the uniqueRow expression, pid '0' and isgroupnode
            // '0'.
            DataSet subDs = addSubTotalDataSet(bizDs.copy().filter("pid = '0'"), groupFields, subAmountFields(), subNameField, subDisplayName()).updateFields(
                    new String[]{"rowid", "pid"},
                    new String[]{"cast(rowid as String)", "cast(pid as String)"}
            ).updateFields(
                    new String[]{"rowid", "pid", "isgroupnode"},
                    new String[]{uniqueRow, "'0'", "'0'"}
            );
            // Sorting by the group fields and then sumField places subtotal rows among the detail
            // rows by their group values.
            bizDs = bizDs.union(subDs).orderBy(orderByFields().toArray(new String[0]));
            // 替换掉名称
            if (groupFields.contains(subNameField)) {
                // The subtotal label replaces the name only on sumlevel 1 rows, and only when the
                // name column is one of the group fields.
                bizDs = bizDs.updateField(subNameField, "case when sumlevel = 1 then '" + subDisplayName() + "' else " + subNameField + " end");
            }
        }
        return bizDs;
    }

    /**
     * 追加合计行
     *
     * @param bizDs
     * @param paramMap
     * @return
     */
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        Boolean isShowTotal = (Boolean) paramMap.get("filter_isshowtotal");
        if (isShowTotal) {
            String sumNameField = sumNameField();
            boolean needOrgTree = isNeedOrgTree();
            boolean showStep = "step".equals(paramMap.get("filter_showttype"));
            // 合计取一级节点加载
            DataSet totalDs = addAllTotalDataSet(bizDs.copy().filter(needOrgTree && isOrgNeedAddRootNode() && showStep ? "level=1 and subsort=1" : "level=1"),
                    sumAmountFields(), null, sumNameField, sumDisplayName()).updateFields(
                    new String[]{"rowid", "pid", "isgroupnode"},
                    new String[]{(needOrgTree && showStep) ? String.valueOf(DBServiceHelper.genGlobalLongId()) : uniqueRow + "+" + sumNameField, "0", "'0'"}
            );
            // The ids are cast to strings so they match the rowid and pid types of the rows they
            // are unioned with.
            bizDs = bizDs.union(totalDs.updateFields(
                    new String[]{"rowid", "pid"},
                    new String[]{"cast(rowid as String)", "cast(pid as String)"}
            ));
        }
        return bizDs;
    }


    /**
     * 用于组织树下，按组属性分类的树形结构
     *
     * @param groupDs      分组后的DataSet
     * @param orgDataSet   组织树形结构的DataSet
     * @param treeGroupField 左边是分组ID的字段名，右边是分组ID对应的名字字段名
     * @return
     */
    private DataSet getOrgGroupDs(DataSet groupDs, DataSet orgDataSet, Pair<String, String> treeGroupField) {
        // Repeats the org tree once per group row, suffixing ids with the group id: org rowid 100
        // with pid 10 under group 5 becomes rowid "100_5" and pid "10_5", while a root pid '0'
        // stays '0'. The loop consumes groupDs.
        DataSet orgGroupDs = null;
        String groupIDField = treeGroupField.getLeft();
        String groupTextField = treeGroupField.getRight();
        while (groupDs.hasNext()) {
            Row next = groupDs.next();
            Object value = next.get(groupIDField);
            Object nameValue = next.get(groupTextField);

            // The group id is inserted as a raw expression and the group name as a quoted literal.
            DataSet tempDs = orgDataSet.copy().addFields(new String[]{value.toString(), "'" + nameValue + "'"}, new
                            String[]{groupIDField, groupTextField})
                    .updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"})
                    .updateFields(new String[]{"rowid", "pid"}, new String[]{"rowid+'_'+" + groupIDField, "case when pid in ('0') then pid else pid+'_'+" + groupIDField + " end"});
            // Each group's copy of the tree is unioned onto the copies already built.
            orgGroupDs = orgGroupDs == null ? tempDs : orgGroupDs.union(tempDs);
        }
        if (orgGroupDs != null) {
            return orgGroupDs;
        }
        Pair<String, String> next = this.getGroupValue(groupDs.copy()).iterator().next();
        orgDataSet.addFields(new String[]{next.getLeft(), "'" + next.getRight() + "'"}, new String[]{groupIDField, groupTextField})
                .updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"})
                .updateFields(new String[]{"rowid", "pid"}, new String[]{"rowid+'_'+" + groupIDField, "case when pid in ('0') then pid else pid+'_'+" + groupIDField + " end"});

        return orgDataSet;
    }

    /**
     * 汇总结果 用于添加分组字段的树状结构
     *
     * @param groupDs
     * @return Set<Pair<String, String>> pair左边是分组的id，右边是分组的名字
     */
    private Set<Pair<String, String>> getGroupValue(DataSet groupDs) {
        // Reads treeGroupField() for each row and collects the distinct id/name pairs as strings.
        Set<Pair<String, String>> groupValues = new HashSet<>();
        groupDs.forEach(o -> {
            groupValues.add(Pair.of(o.get(treeGroupField().getLeft()).toString(), o.get(treeGroupField().getRight()).toString()));
        });
        return groupValues;
    }

    /**
     * 获取基础表下所有子节点包含本身
     *
     * @param bankIds
     * @param entityName 基础表名
     * @param parentField     parentField父级属性
     * @return
     */
    public DataSet getBaseDataSetOfChilds(Set<Long> bankIds, String entityName, String parentField) {
        // Queries the given ids with parentField renamed to pid and rowid copied from id. Rows
        // with pid 0 become group nodes at level 1 and every other row is level 2, however deep it
        // sits.
        return QueryServiceHelper.queryDataSet("getBaseDataSetOfChilds_" + entityName, entityName, "id,name," + parentField + " pid",
                new QFilter[]{new QFilter("id", "in", bankIds)}, null).addField("id", "rowid")
                .addField("case when pid=0 then '1' else '0' end ", "isgroupnode")
                .addField("case when pid=0 then 1 else 2 end ", "level");
    }

    /**
     * 获取基础表的父级节点
     *
     * @param ids
     * @param entityName 基础表名
     * @return
     */
    public static DataSet getBaseDataSetOfParent(Set<Long> ids, String entityName) {
        // Every queried row becomes a root: pid 0, group node '1', level 1.
        return QueryServiceHelper.queryDataSet("getBaseDataSetOfParent_" + entityName, entityName, "id, id rowid,name,0 pid",
                new QFilter[]{new QFilter("id", "in", ids)}, null).addField("'1'", "isgroupnode").addField("1", "level");
    }

    /**
     * 重构报表
     *
     * @param dataSet
     * @return
     */
    public DataSet rebuildRowIDAndPId(DataSet dataSet) {
        // Rebuilds ids only when the rowid column is of String type; otherwise the input is
        // returned as it is.
        Field[] fields = dataSet.getRowMeta().getFields();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        boolean needRebuildRowid = false;
        for (Field field : fields) {
            if ("rowid".equals(field.getName())) {
                needRebuildRowid = field.getDataType() instanceof StringType;
                break;
            }
        }
        // 旧id到新id的映射
        Map<String, Long> map = new HashMap<>(16);
        if (needRebuildRowid) {
            long time = System.nanoTime();
            DataSetBuilder dsBuilder = Algo.create(this.getClass().getName())
                    .createDataSetBuilder(dataSet.getRowMeta());
            // Each distinct old id maps to one new generated long, whatever the row order. If
            // child B (pid "A") comes first, B and A both get ids, and the later row A reuses A's
            // id.
            for (Row row : dataSet) {
                // 生成新rowid
                String oldRowid = row.getString("rowid");
                Long newRowid;
                if (!map.containsKey(oldRowid)) {
                    newRowid = DBServiceHelper.genGlobalLongId();
                    map.put(oldRowid, newRowid);
                } else {
                    newRowid = map.get(oldRowid);
                }
                String oldpid = row.getString("pid");
                Long newPid;
                if (!"0".equals(oldpid) && !map.containsKey(oldpid)) {
                    newPid = DBServiceHelper.genGlobalLongId();
                    map.put(oldpid, newPid);
                } else {
                    // Covers pid "0" and pids already mapped; "0" maps to 0L unless some row also
                    // has rowid "0".
                    newPid = map.get(oldpid) == null ? 0L : map.get(oldpid);
                }
                Object[] data = new Object[fields.length];
                for (int i = 0; i < fieldNames.length; i++) {
                    if ("rowid".equals(fieldNames[i])) {
                        data[i] = newRowid;
                    } else if ("pid".equals(fieldNames[i])) {
                        data[i] = newPid;
                    } else {
                        data[i] = row.get(fieldNames[i]);
                    }
                }
                dsBuilder.append(data);
            }
            DataSet build = dsBuilder.build();
            // Logs the elapsed time in milliseconds, converted from nanoseconds.
            logger.info("方法耗时：" + (System.nanoTime() - time) / 1000 / 1000);
            return build;
        }
        return dataSet;
    }

    /**
     * 查询方法
     *
     * @param queryParam
     * @return
     */
    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    /**
     * 金额字段加币种
     *
     * @return
     */
    protected String getCurrencyField() {
        // Column that holds each row's currency id, used for the rate lookup and join.
        return "currency";
    }

    /**
     * 查询服务原币金额的字段
     *
     * @return
     */
    protected List<String> orinalAmountField() {
        // Amount columns converted by rate into report columns named by getReportField.
        return Collections.singletonList("amount");
    }

    /**
     * 查询服务调整币金额的字段
     *
     * @return
     */
    protected List<String> orinalUnitAmountField() {
        // Defaults to the original-amount list, so unless it is overridden the same columns are
        // both unit-divided and rate-converted.
        return orinalAmountField();
    }

    /**
     * 报表汇率币金额的字段
     *
     * @param field
     * @return
     */
    protected String getReportField(String field) {
        // For example, amount maps to amount_report.
        return field + "_report";
    }

    /**
     * 取汇率生效日期，默认取当前日期
     *
     * @return
     */
    protected Date getExChangeEffectdate() {
        // Rates are looked up for the moment of the query.
        return new Date();
    }

    /**
     * 是否需要显示并查询组织树
     *
     * @return
     */
    protected boolean isNeedOrgTree() {
        // With the default false, addOrgViewTree always returns the flat layout.
        return false;
    }

    /**
     * 组织树是否需要增加一级根节点合计
     *
     * @return
     */
    protected boolean isOrgNeedAddRootNode() {
        // When true, getSubDataSet rows are added to the tree and the total uses only subsort 1
        // rows in a step tree.
        return true;
    }

    /**
     * 是否需要按汇率折算
     *
     * @return
     */
    protected boolean isNeedDimCurrency() {
        // When true, amounts are joined to exchange rates.
        return true;
    }

    /**
     * 是否需要显示货币单位
     *
     * @return
     */
    protected boolean isNeedCurrencyUnit() {
        // When true, unit-amount columns are divided by filter_currencyunit.
        return true;
    }

    /**
     * 分组字段
     *
     * @return
     */
    public List<String> groupFields() {
        // Must return a new mutable list on each call, because orderByFields appends to the list
        // it gets.
        return new ArrayList<>();
    }

    /**
     * 排序字段
     *
     * @return
     */
    public List<String> orderByFields() {
        // Group fields followed by sumField; this is also the sort order after subtotals are
        // added.
        List<String> orderByField = groupFields();
        orderByField.add(sumField);
        return orderByField;
    }

    /**
     * 子合计需要的数字类型字段
     *
     * @return
     */
    public List<String> subAmountFields() {
        // Defaults to the total's amount columns.
        return sumAmountFields();
    }

    /**
     * 合计需要的数字类型字段
     *
     * @return
     */
    public List<String> sumAmountFields() {
        // The empty default means no amounts are summed by any of the defaulting hooks.
        return new ArrayList<>(10);
    }

    /**
     * 合计显示的字段
     *
     * @return
     */
    public String sumNameField() {
        // By default the total label goes into the report org name column.
        return getBizAndReportOrgProp().getRight();
    }

    /**
     * 合计行名称
     *
     * @return
     */
    public String sumDisplayName() {
        // Localised label for the grand-total row.
        return ResManager.loadKDString("合计", "AbstractTmcTreeReportDataPlugin_1", "tmc-fbp-report");
    }

    /**
     * 子合计显示的字段
     *
     * @return
     */
    public String subNameField() {
        // By default subtotals use the same name column as the total.
        return sumNameField();
    }

    /**
     * 子合计行名称
     *
     * @return
     */
    public String subDisplayName() {
        // Localised label written on sumlevel 1 rows.
        return ResManager.loadKDString("小计", "AbstractTmcTreeReportDataPlugin_0", "tmc-fbp-report");
    }

    /**
     * 金额字段
     *
     * @return
     */
    public List<String> amountFields() {
        // Amounts summed per org and rolled up through the tree; defaults to the total's columns.
        return sumAmountFields();
    }

    /**
     * 左边是单据的组织，右边是报表的组织
     *
     * @return
     */
    public Pair<String, String> getBizAndReportOrgProp() {
        // The left name keys the business rows by org and must match the org tree rowid; the right
        // name holds the org display text.
        return Pair.of("org", "orgtext");
    }

    /**
     * 返回结果集处理方便报表取用
     *
     * @param dataSet
     * @param queryParam
     * @return
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // Default returns its input unchanged, including null.
        return dataSet;
    };

    /**
     * 用于返回分组的字段，以及名字。用于组属性树
     * @return
     */
    public Pair<String, String> treeGroupField(){
        // Null disables the per-group level in the org tree.
        return null;
    };
}
