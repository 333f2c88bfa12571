/* Replacement for the shared AR/AP module's settle-record extension key: a bill field whose value a
 * settlement carries into its records. */
package kd.fi.arapcommon.service.ext;

public class SettleRecordExtDataListKeyVO {
    private final String billKey;

    public SettleRecordExtDataListKeyVO(String billKey) {
        this.billKey = billKey;
    }

    public String getBillKey() {
        return billKey;
    }
}
