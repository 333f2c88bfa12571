/* Stand-in for the platform's voucher extension: what happened to the vouchers of bills, as the
 * host tells a voucher write-back. */
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create("create"), Delete("delete");

    private final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
