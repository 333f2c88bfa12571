/* Host stand-in: the callback of a confirmation: the view gives its id back to the plug-ins when
 * the box is answered. */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
