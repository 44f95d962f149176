package kd.tmc.fbp.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Orgs, org views and users' org permissions, read from the host data: bos_org (id, name, number),
 * bos_org_structure (viewid, org, parent: 0 at the top of the view) and perm_userorg (userid, appid,
 * formid, permitem, org: an org the user may see in that app and form under that permission item).
 */
public class TmcOrgDataHelper {

    private static final String ALGO_KEY = TmcOrgDataHelper.class.getName();

    /**
     * The view's org tree: rowid and orgid (the org), pid (its parent, 0 at the top), level (1 at the
     * top), orgname, isgroupnode ('1' where the org has children in the view).
     */
    public static DataSet getOrgDateSet(Long viewId) {
        Map<Long, Long> parents = getParents(viewId);
        Map<Long, String> names = new HashMap<>(parents.size());
        QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org", "id, name", new QFilter[]{new QFilter("id", "in", parents.keySet())}, null)
                .forEach(row -> names.put(row.getLong("id"), row.getString("name")));
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(
                new String[]{"rowid", "orgid", "pid", "level", "orgname", "isgroupnode"},
                new DataType[]{DataType.LongType, DataType.LongType, DataType.LongType, DataType.IntegerType, DataType.StringType, DataType.StringType}));
        parents.forEach((org, parent) -> {
            int level = 1;
            for (Long up = parent; parents.containsKey(up) && level <= parents.size(); up = parents.get(up)) {
                level++;
            }
            builder.append(new Object[]{org, org, parent, level, names.get(org), parents.containsValue(org) ? "1" : "0"});
        });
        return builder.build();
    }

    public static List<Long> getAllOrgIdsByViewId(Long viewId) {
        return new ArrayList<>(getParents(viewId).keySet());
    }

    /**
     * The view's top org id, as text; "0" for a view with no orgs.
     */
    public static String getOrgRootId(Long viewId) {
        return getParents(viewId).entrySet().stream().filter(e -> e.getValue() == 0L).map(e -> String.valueOf(e.getKey()))
                .findFirst().orElse("0");
    }

    /**
     * The given orgs' subordinates in the view. includeSelf: the given orgs are in the result too;
     * allLevels: subordinates at every depth, else direct children only.
     */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean allLevels) {
        Map<Long, Long> parents = getParents(viewId);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Deque<Long> parentIds = new ArrayDeque<>(orgIds);
        while (!parentIds.isEmpty()) {
            Long parentId = parentIds.poll();
            parents.forEach((org, parent) -> {
                if (parent.equals(parentId) && result.add(org) && allLevels) {
                    parentIds.add(org);
                }
            });
        }
        return new ArrayList<>(result);
    }

    /**
     * The given orgs with (includeSelf) or without their subordinates at every depth in the view.
     */
    public static List<Long> getAllSubordinateOrgsForCache(Long viewId, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf, true);
    }

    /**
     * The user's authorized orgs inside the view, with their subordinates there; includeSelf and
     * allLevels as in getAllSubordinateOrgs.
     */
    public static List<Long> getAuthorizedAndSubordinateOrgByView(Long viewId, Long userId, String appId, String formId, String permItem,
                                                                  boolean includeSelf, boolean allLevels) {
        List<Long> orgIds = getAuthorizedBankOrgId(userId, appId, formId, permItem);
        orgIds.retainAll(getParents(viewId).keySet());
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf, allLevels);
    }

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String formId, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        QueryServiceHelper.queryDataSet(ALGO_KEY, "perm_userorg", "org", new QFilter[]{new QFilter("userid", "=", userId),
                        new QFilter("appid", "=", appId), new QFilter("formid", "=", formId), new QFilter("permitem", "=", permItem)}, null)
                .distinct().forEach(row -> orgIds.add(row.getLong("org")));
        return orgIds;
    }

    /**
     * The user's authorized orgs as rows of id, name and number.
     */
    public static DynamicObjectCollection getAuthorizedBankOrgFromCache(Long userId, String appId, String formId, String permItem) {
        return ORM.create().toPlainDynamicObjectCollection(QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org", "id, name, number",
                new QFilter[]{new QFilter("id", "in", getAuthorizedBankOrgId(userId, appId, formId, permItem))}, null));
    }

    public static QFilter getAuthorizedBankOrgFilter(Long userId, String appId, String formId, String permItem) {
        return new QFilter("id", "in", getAuthorizedBankOrgId(userId, appId, formId, permItem));
    }

    /**
     * The org views holding an org the user is authorized in.
     */
    public static List<Long> getAuthorizedBankOrgViewIds(Long userId, String appId, String formId, String permItem) {
        List<Long> viewIds = new ArrayList<>();
        QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org_structure", "viewid",
                        new QFilter[]{new QFilter("org", "in", getAuthorizedBankOrgId(userId, appId, formId, permItem))}, null)
                .distinct().forEach(row -> viewIds.add(row.getLong("viewid")));
        return viewIds;
    }

    public static QFilter getBankOrgViewQFilter(Long userId, String appId, String formId, String permItem) {
        return new QFilter("id", "in", getAuthorizedBankOrgViewIds(userId, appId, formId, permItem));
    }

    /** Each org of the view with its parent there, in the stored order. */
    private static Map<Long, Long> getParents(Long viewId) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org_structure", "org, parent", new QFilter[]{new QFilter("viewid", "=", viewId)}, null)
                .forEach(row -> parents.put(row.getLong("org"), row.getLong("parent")));
        return parents;
    }
}
