/* Replacement for the shared AR/AP module's data-check result: passed (no message) or failed with
 * its message; the check tool puts the checked bill's id on it. */
package kd.fi.arapcommon.check.base;

public class DataCheckResult {
    private final String message;
    private Object billId;

    public DataCheckResult() {
        this(null);
    }

    public DataCheckResult(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return message == null;
    }

    public String getMessage() {
        return message;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }
}
