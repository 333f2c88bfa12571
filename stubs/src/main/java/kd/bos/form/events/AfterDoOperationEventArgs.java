/* Host stand-in: an operation the view ran: its source is the operation, with its result. */
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
    private final Object source;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, OperationResult operationResult) {
        this.source = source;
        this.operationResult = operationResult;
    }

    public Object getSource() {
        return source;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
