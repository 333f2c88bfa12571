/* Host stand-in: the result of an operation: whether it succeeded, the primary keys of the bills
 * it carried out, the number of bills it was given, and the errors per bill. Without a message of
 * its own, its message joins the errors' messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {
    private boolean success;
    private boolean showMessage = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Whether the view that ran the operation shows its message (kd.bos.host.PlainView). */
    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message != null ? message
                : allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorOrValidateInfo.add(errorInfo);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}
