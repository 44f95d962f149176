package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/**
 * Stand-in for the report platform's report form plug-in: its view and model, and the events the
 * platform fires on it. The model calls propertyChanged when a value changes outside beginInit/endInit.
 */
public abstract class AbstractReportFormPlugin {
    private final IFormView view = new IFormView();
    private final IDataModel model = new IDataModel(this::propertyChanged);

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void registerListener(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }
}
