package kd.tmc.fbp.common.snap;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * A report whose data can be taken as snapshots and read back from them.
 */
public interface IDataSnapExecute {

    /** The stored snapshot for the form and item, or the live data when none is stored. */
    DataSet querySnapDataSet(String formid, ReportQueryParam queryParam, String snapItem);

    /** The live data on the form's saved query parameters and these filters. */
    DataSet data(String formid, String schemeid, QFilter[] filters) throws Exception;

    /** The live data on these filters alone. */
    DataSet data(QFilter[] filters) throws Exception;

    /** Takes a snapshot of the live data under the batch number. */
    void execute(String formid, String schemeid, QFilter[] filter, String batchno) throws Exception;

    /** The stored snapshot for the form and item, or a new query when none is stored. */
    DataSet getDataSet(String formid, ReportQueryParam queryParam, String snapItem);
}
