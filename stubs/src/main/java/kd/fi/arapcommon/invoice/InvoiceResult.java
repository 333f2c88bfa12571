/* Replacement for the shared AR/AP module's InvoiceResult: the invoice cloud's reply to one call.
 * It succeeded when its errcode is "0000"; description is its message. */
package kd.fi.arapcommon.invoice;

import java.util.HashMap;
import java.util.Map;

public class InvoiceResult {
    public static final String SUCCESS = "0000";
    private final Map<String, Object> originalResult;

    public InvoiceResult(Map<String, Object> originalResult) {
        this.originalResult = originalResult == null ? new HashMap<>() : originalResult;
    }

    public boolean isSuccess() {
        return SUCCESS.equals(getErrorCode());
    }

    public String getErrorCode() {
        Object code = originalResult.get("errcode");
        return code == null ? null : code.toString();
    }

    public String getMessgae() {
        Object message = originalResult.get("description");
        return message == null ? null : message.toString();
    }

    public Map<String, Object> getOriginalResult() {
        return originalResult;
    }
}
