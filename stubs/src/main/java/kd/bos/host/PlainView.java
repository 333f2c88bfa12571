/* Host stand-in: a plain form view. It holds the controls the host puts on it and the plug-ins
 * added to it, records what it is asked to show (forms with their parameters, notifications,
 * confirmations) and the operations it runs, and hands the events back to the plug-ins: an item
 * click, the answer to the last confirmation, the closing of a shown form, and after an operation. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PlainView implements IFormView {
    private final Map<String, Object> controls = new HashMap<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();

    public void putControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public Object getControl(String key) {
        return controls.get(key);
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** A click on a toolbar item: the plug-ins' itemClick. */
    public void click(String itemKey) {
        ItemClickEvent evt = new ItemClickEvent(itemKey, "");
        plugins.forEach(p -> p.itemClick(evt));
    }

    /** The last confirmation shown is answered: the plug-ins' confirmCallBack with its id. */
    public void answer(MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(confirms.get(confirms.size() - 1).getCallBackId(), result);
        plugins.forEach(p -> p.confirmCallBack(e));
    }

    /** A shown form is closed: the plug-in of its close callback gets closedCallBack. */
    public void close(FormShowParameter form) {
        CloseCallBack callBack = form.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId()));
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        messages.add(title + "\n" + message);
        confirms.add(listener);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** Runs the operation (with the option, if any) on the view's bills through the operation
     * pipeline, then the plug-ins' afterDoOperation; the result's message is shown unless a plug-in hid it. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), getOperationPks(), option);
        operations.add(operateKey);
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(new AbstractOperate(operateKey) {
        }, result);
        plugins.forEach(p -> p.afterDoOperation(args));
        if (result.isShowMessage() && !result.getMessage().isEmpty()) {
            messages.add(result.getMessage());
        }
        return result;
    }

    /** The entity the view's operations run on: its form's. */
    protected String getEntityId() {
        return formShowParameter.getFormId();
    }

    /** The bills the view's operations run on; a plain view holds none. */
    protected Object[] getOperationPks() {
        return new Object[0];
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getOperations() {
        return operations;
    }
}
