/* Host stand-in: a confirmation box was answered: its callback id and the button. */
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(String callBackId, MessageBoxResult result) {
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
