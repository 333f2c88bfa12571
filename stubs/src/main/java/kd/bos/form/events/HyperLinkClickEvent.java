/* Host stand-in: a click on a hyperlink of a control (its source). */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
