/* Host stand-in: a form shown with a close callback was closed: the callback's action id. */
package kd.bos.form.events;

public class ClosedCallBackEvent {
    private final String actionId;

    public ClosedCallBackEvent(String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
