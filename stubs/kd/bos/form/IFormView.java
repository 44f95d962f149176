package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.field.BasedataEdit;

/** Stand-in for the report platform's form view: its fields' controls and visibility, its show parameter, its last tip. */
public class IFormView {
    private final Map<String, BasedataEdit> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private FormShowParameter formShowParameter = new FormShowParameter();
    private String tip;

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> new BasedataEdit());
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Whether a field shows; a field never hidden does. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public void showTipNotification(String message) {
        tip = message;
    }

    /** The last tip shown, or null. */
    public String getTip() {
        return tip;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void updateView(String key) {
    }
}
