/* Host stand-in: the arguments given to a form plug-in before an operation runs; its source is the
 * operation. A plug-in that cancels them stops the operation. */
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private final Object source;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
