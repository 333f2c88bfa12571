/* Replacement for the shared AR/AP module's app parameter look-ups, read from the host's app parameters
 * (SystemParamServiceHelper) of the receivable app (or the payable app when the first argument is false),
 * and of the cash-management app (cas). */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {
    public static final String AR_APPID = "/BBRH+122=39";
    public static final String AP_APPID = "ap";
    private static final String CAS_APPID = "cas";

    /** Each org's value of the parameter; an org that never saved it maps to its default (null without one). */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String key) {
        Map<Long, Object> values = new HashMap<>();
        for (Long orgId : orgIds) {
            values.put(orgId, get(isAr, orgId, key));
        }
        return values;
    }

    /** Each org's values of the parameters, by key. */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        Map<Long, Map<String, Object>> values = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> orgValues = new HashMap<>();
            for (String key : keys) {
                orgValues.put(key, get(isAr, orgId, key));
            }
            values.put(orgId, orgValues);
        }
        return values;
    }

    public static Object getARAppParameter(Long orgId, String key) {
        return get(Boolean.TRUE, orgId, key);
    }

    /** The receivable parameter as a flag; an unset one is false. */
    public static boolean getARBooleanParam(Long orgId, String key) {
        return Boolean.TRUE.equals(getARAppParameter(orgId, key));
    }

    /** Whether the org settles by payment plan: its settle model (ar_003, ap_003 for payables) is "2". */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        return "2".equals(String.valueOf(get(isAr, orgId, isAr ? "ar_003" : "ap_003")));
    }

    /** The cash-management parameter of the org, or null when it is not set. */
    public static Object getCasParam(long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(CAS_APPID, orgId), key);
    }

    static Object get(Boolean isAr, long orgId, String key) {
        AppParam appParam = new AppParam(Boolean.TRUE.equals(isAr) ? AR_APPID : AP_APPID, orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
