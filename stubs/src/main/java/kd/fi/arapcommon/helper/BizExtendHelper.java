/* Replacement for the shared AR/AP module's extension helper: hands AR events on to the extension
 * plug-ins listed, one class name a line, in the resources bizextend.list; a plug-in takes the events
 * of the hook interfaces it implements. */
package kd.fi.arapcommon.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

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
        try {
            Enumeration<URL> lists = BizExtendHelper.class.getClassLoader().getResources("bizextend.list");
            while (lists.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    in.lines().filter(line -> !line.isBlank()).forEach(line -> exts.add(TypesContainer.createInstance(line.trim())));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return exts;
    }
}
