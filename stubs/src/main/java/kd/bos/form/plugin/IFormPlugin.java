/* Host stand-in: a form or list plug-in as its view calls it: it is given the view, then the
 * events. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {

    void setView(IFormView view);

    void itemClick(ItemClickEvent evt);

    void confirmCallBack(MessageBoxClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);

    void afterDoOperation(AfterDoOperationEventArgs args);
}
