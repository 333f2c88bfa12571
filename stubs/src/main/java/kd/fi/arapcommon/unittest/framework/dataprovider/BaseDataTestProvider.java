/* Replacement for the shared AR/AP module's scene-test base data: an org that has finished its
 * initialization and settles by plan rows, or one that settles by detail rows (the receivable and
 * the payable app's settle model, ar_003 and ap_003), a currency and a customer; each made once in
 * the store. */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public class BaseDataTestProvider {

    public static DynamicObject getPlanInitOrg() {
        return getInitOrg("planorg", 2);
    }

    public static DynamicObject getDetailInitOrg() {
        return getInitOrg("detailorg", 1);
    }

    private static DynamicObject getInitOrg(String number, int settleModel) {
        DynamicObject org = get("bos_org", number);
        if (org.getBoolean("isfinishinit")) {
            return org;
        }
        org.set("isfinishinit", true);
        Store.save(org);
        String[][] params = {{SystemParameterHelper.AR_APPID, "ar_003"}, {SystemParameterHelper.AP_APPID, "ap_003"}};
        for (String[] param : params) {
            DynamicObject appParam = BusinessDataServiceHelper.newDynamicObject("appparam");
            appParam.set("appid", param[0]);
            appParam.set("org", org.getLong("id"));
            appParam.set(param[1], settleModel);
            Store.save(appParam);
        }
        return org;
    }

    public static DynamicObject getCurrency() {
        DynamicObject currency = get("bd_currency", "CNY");
        currency.set("amtprecision", 2);
        Store.save(currency);
        return currency;
    }

    public static DynamicObject getCustomer() {
        return get("bd_customer", "customer");
    }

    /** The object of the entity with the number, made and saved when there is none. */
    private static DynamicObject get(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
            obj.set("number", number);
            Store.save(obj);
        }
        return obj;
    }
}
