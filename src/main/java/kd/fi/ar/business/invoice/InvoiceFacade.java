/*
 * Sends requests to the invoice cloud and passes cloud results to the callback service. issue,
 * invalid, writeoff and query each build an action and hand it to invoke, which wraps the reply in
 * an InvoiceResult. The facade keeps no fields, so its calls need no order, and each callback
 * method makes a new InvoiceCloudCallBackService. Issuing uses the nested IssueInvoiceAction,
 * which posts the whole batch to one URL.
 */
package kd.fi.ar.business.invoice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractAction;
import kd.fi.arapcommon.invoice.InvoiceResult;
import kd.fi.arapcommon.invoice.vo.Invoice;

/**
 * 发票云门面：开票、作废、红冲和按单据编号查询，各经由一个发票云接口动作完成，回复转为 {@link InvoiceResult}；
 * 其结果由 {@link InvoiceCloudCallBackService} 回写。
 */
public class InvoiceFacade {

    /**
     * 开票（或提交开票申请）；同一批发票属于同一销方税号。
     */
    public InvoiceResult issue(Invoice[] invoices) {
        // The first invoice's seller tax number stands for the whole batch, so an empty array
        // throws ArrayIndexOutOfBoundsException.
        return invoke(new IssueInvoiceAction(invoices[0].getSellerTaxNo(), invoices));
    }

    /**
     * 作废一张已开发票。
     */
    public InvoiceResult invalid(String taxNo, InvoiceData invoiceData) {
        // Each void request carries exactly one invoice, wrapped with type "invalid".
        return invoke(new AbandonInvoiceAction(taxNo, new AbandonParam(invoiceData)));
    }

    /**
     * 红冲发票。
     */
    public InvoiceResult writeoff(String taxNo, WriteoffParam writeoffParam) {
        return invoke(new WriteoffInvoiceAction(taxNo, writeoffParam));
    }

    /**
     * 按单据编号查询发票云中的发票。
     */
    public InvoiceResult query(String taxNo, String billNo) {
        return invoke(new SyncInvoiceAction(taxNo, billNo));
    }

    /**
     * 开票结果回写（发票云回调或同步开票状态时调用）。
     */
    public void issueCallBack(List<Map<String, Object>> issueCallBackParams) {
        new InvoiceCloudCallBackService().issueCallBack(issueCallBackParams);
    }

    /**
     * 作废结果回写。
     */
    public void abandonCallBack(Map<String, Object> abandonCallBackParam) {
        new InvoiceCloudCallBackService().abandonCallBack(abandonCallBackParam);
    }

    /**
     * 红冲（核销）结果回写。
     */
    public void writeoffCallBack(Map<String, Object> writeoffCallBackParam) {
        new InvoiceCloudCallBackService().writeoffCallBack(writeoffCallBackParam);
    }

    private InvoiceResult invoke(AbstractAction action) {
        // Every request passes through here, and whatever APIHelper.invokeAction returns is
        // wrapped directly, without inspection.
        return new InvoiceResult(APIHelper.invokeAction(action));
    }

    /**
     * 开票接口：发票以销方的客户端密钥加密后提交。
     */
    private static class IssueInvoiceAction extends AbstractAction {

        private Invoice[] invoices;

        IssueInvoiceAction(String taxRegNum, Invoice[] invoices) {
            this.taxRegNum = taxRegNum;
            this.invoices = invoices;
        }

        @Override
        public String execute() {
            // The URL is rebuilt on each call from the configured domain and the token field the
            // action inherits.
            String url = KingdeeInvoiceCloudConfig.getDomain() + "/m17/bill/encrypt/openinvoice/issue?encry_type=GCM&access_token=" + token;
            return postEncrypted(url, Collections.singletonMap("invoices", invoices));
        }

        @Override
        public String desc() {
            return "IssueInvoiceAction";
        }
    }
}
