/* Host stand-in: a form's view, as the project's plug-ins and helpers call it (see
 * kd.bos.host.PlainView). */
package kd.bos.form;

public interface IFormView {

    Object getControl(String key);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);
}
