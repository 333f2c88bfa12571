/* Replacement for the shared AR/AP module's general helper: ids of bills, field setting, the most rows
 * a push may carry (host setting bos_max_push_rows, 10000 when unset), the text of a stack trace and
 * an org's settle model (the receivable app's parameter ar_003, the payable app's ap_003: 1 settles
 * by detail rows, 2 by plan rows; 1 when unset). */
package kd.fi.arapcommon.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Settings;

public class ArApHelper {

    public static String getMaxPushRows() {
        String rows = Settings.get("bos_max_push_rows");
        return rows == null ? "10000" : rows;
    }

    /** The primary keys of the bills. */
    public static List<Object> getPks(DynamicObject[] bills) {
        List<Object> pks = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            pks.add(bill.getPkValue());
        }
        return pks;
    }

    public static void setFieldValue(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
    }

    public static int getArSettleParam(Object orgId) {
        return settleParam(Boolean.TRUE, orgId, "ar_003");
    }

    public static int getApSettleParam(Long orgId) {
        return settleParam(Boolean.FALSE, orgId, "ap_003");
    }

    private static int settleParam(Boolean isAr, Object orgId, String key) {
        Object model = SystemParameterHelper.get(isAr, DynamicObject.toBigDecimal(orgId).longValue(), key);
        return model == null ? 1 : DynamicObject.toBigDecimal(model).intValue();
    }

    public static String getStackTraceMessage(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
