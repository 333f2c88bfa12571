/* Host stand-in: a listener of hyperlink clicks on a form's fields. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
