package kd.tmc.fbp.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * App parameters, read from the host data fbp_appparam (appid, org, paramkey, paramvalue).
 */
public class TmcParameterHelper {

    /**
     * That app's boolean parameter for that org; unset is false.
     */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        DataSet values = QueryServiceHelper.queryDataSet(TmcParameterHelper.class.getName(), "fbp_appparam", "paramvalue",
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("org", "=", orgId), new QFilter("paramkey", "=", key)}, null);
        return values.hasNext() && Boolean.TRUE.equals(values.next().get("paramvalue"));
    }
}
