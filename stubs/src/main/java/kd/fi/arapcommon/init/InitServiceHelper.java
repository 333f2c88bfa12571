/* Replacement for the shared AR/AP module's initialisation service helper: the opening-balance
 * reconciliation of an init object, shown as the app's reconciliation form for its org. */
package kd.fi.arapcommon.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitServiceHelper {

    public static void reconciliation(boolean isAr, IFormView view, Object pk) {
        String app = isAr ? "ar" : "ap";
        DynamicObject init = BusinessDataServiceHelper.loadSingle(pk, app + "_init", "org");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(app + "_initreconciliation");
        parameter.setCustomParam("initId", pk);
        parameter.setCustomParam("org", init.getLong("org.id"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
