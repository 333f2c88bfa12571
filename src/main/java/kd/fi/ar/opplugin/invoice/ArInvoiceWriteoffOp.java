/*
 * Sends a write-off request for each selected invoice to the InvoiceFacade, one call per bill,
 * using the seller tax number, the bill number and the bill's invoice code and number. Failures do
 * not throw: each is recorded in failedPks with an error entry, so later bills are still
 * processed. afterExecuteOperationTransaction then marks the operation unsuccessful and removes
 * those ids from the success list. No bill field is changed or saved here.
 */
package kd.fi.ar.opplugin.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ar.business.invoice.InvoiceFacade;
import kd.fi.ar.business.invoice.WriteoffParam;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.invoice.InvoiceResult;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票红冲操作插件
 */
public class ArInvoiceWriteoffOp extends AbstractOperationServicePlugIn {

	private List<Long> failedPks = new ArrayList<>();

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		InvoiceFacade facade = BeanFactory.getBean(InvoiceFacade.class);
		for (DynamicObject invoice : e.getDataEntities()) {
			String taxNo = invoice.getString("sellertin");
			WriteoffParam writeoffParam = new WriteoffParam();
			writeoffParam.setBillNo(invoice.getString("billno"));
			// Each request carries exactly one code/number pair, the one on this bill.
			writeoffParam.addInvoiceData(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
			InvoiceResult invoiceResult = facade.writeoff(taxNo, writeoffParam);
			if (!invoiceResult.isSuccess()) {
				this.failedPks.add(invoice.getLong("id"));
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo(invoiceResult.getErrorCode(), ErrorLevel.Error, invoice.getPkValue());
				// Only the message becomes the text; the error code is carried by the error info
				// itself.
				operateErrorInfo.setMessage(invoiceResult.getMessgae());
				operationResult.addErrorInfo(operateErrorInfo);
			}
        }
	}

	@Override
	@SdkDeprecated
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		if (!this.failedPks.isEmpty()) {
			this.operationResult.setSuccess(false);
			this.operationResult.getSuccessPkIds().removeAll(this.failedPks);
		}

	}

	@Override
	@SdkDeprecated
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// Only the four fields read in beginOperationTransaction are requested.
		fieldKeys.add("sellertin");
		fieldKeys.add("invoicecode");
		fieldKeys.add("invoiceno");
		fieldKeys.add("billno");
	}
}
