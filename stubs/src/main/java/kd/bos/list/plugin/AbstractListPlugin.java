/* Host stand-in: the base of a list plug-in: its view (a kd.bos.list.IListView), the view's
 * controls and selected rows, and empty event handlers. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public Object getControl(String key) {
        return view.getControl(key);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}
