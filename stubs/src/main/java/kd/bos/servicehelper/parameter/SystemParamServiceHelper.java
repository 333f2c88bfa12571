/* Host stand-in: app parameters. They are kept in the store as entity "appparam": one object per app
 * and org, with properties appid, org (the org or its id) and one property per parameter key holding
 * its value, e.g. ar_003 = 1 or ar_005 = true. A parameter never saved for the org reads as its
 * default from the host resource appparams.properties ("true"/"false" as flags, other values as text). */
package kd.bos.servicehelper.parameter;

import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    public static final String ENTITY = "appparam";
    private static Properties defaults;

    /** The value of one parameter of the app for the org, or its default (null without one) when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        DynamicObject params = BusinessDataServiceHelper.loadSingle(ENTITY, key, new QFilter[]{
                new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId())});
        Object value = params == null ? null : params.get(key);
        return value == null ? byDefault(key) : value;
    }

    private static synchronized Object byDefault(String key) {
        if (defaults == null) {
            defaults = new Properties();
            Host.properties("appparams.properties").forEach(defaults::putAll);
        }
        String value = defaults.getProperty(key);
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
