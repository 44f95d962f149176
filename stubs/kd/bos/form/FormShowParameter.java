package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the report platform's form opening parameters: app, form and custom params. */
public class FormShowParameter {
    private String appId;
    private String formId;
    private final Map<String, Object> customParams = new HashMap<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
