/* Replacement for the shared AR/AP module's extension helper: hands AR events on to the extension
 * plug-ins listed, one class name a line, in the resources bizextend.list; a plug-in takes the events
 * of the hook interfaces it implements. */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.host.Host;

public class BizExtendHelper {

    /** An extension told of the vouchers made or deleted for AR bills. */
    public interface ArVoucherExt {
        void afterGenerateVoucher(String operation, String billEntity, Map<Long, Long> billVoucherIds);
    }

    public static void afterGenerateVoucherArExt(String operation, String billEntity, Map<Long, Long> billVoucherIds) {
        for (Object ext : extensions()) {
            if (ext instanceof ArVoucherExt) {
                ((ArVoucherExt) ext).afterGenerateVoucher(operation, billEntity, billVoucherIds);
            }
        }
    }

    /** An extension told of each invoice-issue callback written back to financial receivables. */
    public interface IssueCallbackExt {
        void afterIssueCallback(String callbackJson);
    }

    public static void invokeIssueCallbackExt(String callbackJson) {
        for (Object ext : extensions()) {
            if (ext instanceof IssueCallbackExt) {
                ((IssueCallbackExt) ext).afterIssueCallback(callbackJson);
            }
        }
    }

    private static List<Object> extensions() {
        List<Object> exts = new ArrayList<>();
        Host.lines("bizextend.list").forEach(name -> exts.add(TypesContainer.createInstance(name)));
        return exts;
    }
}
