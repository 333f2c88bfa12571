/* Stand-in for the platform's voucher extension: a voucher made for bills, known here by its id. */
package kd.bos.ext.fi.ai;

public class Voucher {
    private final Long id;

    public Voucher(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
