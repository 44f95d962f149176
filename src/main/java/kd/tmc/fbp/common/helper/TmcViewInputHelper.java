package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Checks and changes of a form's input fields.
 */
public class TmcViewInputHelper {

    /**
     * False, with a tip naming the empty fields by their display names, when a named field is empty;
     * true otherwise. all: the tip names every empty field, else the first only.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean all, String... fields) {
        List<String> emptyNames = new ArrayList<>();
        for (String field : fields) {
            if (EmptyUtil.isEmpty(model.getValue(field)) && (all || emptyNames.isEmpty())) {
                emptyNames.add(model.getProperty(field).getDisplayName().getLocaleValue());
            }
        }
        if (emptyNames.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请填写%s。", "TmcViewInputHelper_0", "tmc-fbp-common", String.join("、", emptyNames)));
        return false;
    }

    /**
     * Clears the field's value without a change event and refreshes the field.
     */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String field) {
        model.beginInit();
        model.setValue(field, null);
        model.endInit();
        view.updateView(field);
    }
}
