/* Host stand-in: the plain view of a bill list, which knows the bill form it lists. */
package kd.bos.mvc.list;

import kd.bos.host.PlainView;

public class ListView extends PlainView {
    private final String billFormId;

    public ListView(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
