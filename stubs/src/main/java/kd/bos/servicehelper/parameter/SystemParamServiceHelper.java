/* Host stand-in: app parameters. They are kept in the store as entity "appparam": one object per app
 * and org, with properties appid, org (the org or its id) and one property per parameter key holding
 * its value, e.g. ar_003 = 1 or ar_005 = true. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    public static final String ENTITY = "appparam";

    /** The value of one parameter of the app for the org, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject params = BusinessDataServiceHelper.loadSingle(ENTITY, key, new QFilter[]{
                new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId())});
        return params == null ? null : params.get(key);
    }
}
