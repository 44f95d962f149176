package kd.sdk.tmc.fbp.extpoint;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Extension point of a report's live query: an extension may replace the report's result.
 */
public interface INormalReportSDKService {

    /**
     * @param className the report data plug-in's class name
     * @param dataSet   the report's own result
     * @return the result to show instead, or null to keep the report's own
     */
    DataSet reBuildDataSet(String className, DataSet dataSet, ReportQueryParam queryParam);
}
