/* Replacement for the shared AR/AP module's general helper: ids of bills, field setting, the most rows
 * a push may carry (host setting bos_max_push_rows, 10000 when unset) and the text of a stack trace. */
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

    public static String getStackTraceMessage(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
