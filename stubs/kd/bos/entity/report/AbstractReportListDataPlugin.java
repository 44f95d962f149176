package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** Stand-in for the report platform's list data plug-in: the platform calls query with the form's parameters. */
public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
