/* Host stand-in: a form's view, as the project's plug-ins and helpers call it (see
 * kd.bos.host.PlainView). */
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    Object getControl(String key);

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
