/* Platform-extension stand-in: the answer of a view-invoice plug-in for one bill: the form to show
 * its invoices, or why there is none. */
package kd.bos.ext.fi.invoice.param;

import kd.bos.form.FormShowParameter;

public class InvoiceResult {
    private String entityId;
    private long billId;
    private boolean success;
    private String errorMsg;
    private FormShowParameter formShowParameter;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }
}
