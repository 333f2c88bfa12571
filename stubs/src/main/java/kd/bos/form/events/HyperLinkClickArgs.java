/* Host stand-in: the arguments of a hyperlink click given to a list plug-in; a plug-in that
 * cancels them stops the default link handling. */
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
