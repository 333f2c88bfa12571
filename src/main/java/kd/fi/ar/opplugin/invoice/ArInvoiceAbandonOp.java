/*
 * Voids invoices through the invoice facade inside the operation transaction and tracks which ones
 * fail. For each invoice, beginOperationTransaction calls invalid with the seller tax number,
 * invoice code and invoice number. On success it runs the cloud invalid callback for that invoice.
 * On failure it adds an error to the operation result and remembers the id.
 * afterExecuteOperationTransaction then marks the whole operation unsuccessful and removes those
 * ids from the success list. onPreparePropertys adds the fields this class reads to the loaded
 * fields.
 */
package kd.fi.ar.opplugin.invoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ar.business.invoice.InvoiceCloudCallBackService;
import kd.fi.ar.business.invoice.InvoiceData;
import kd.fi.ar.business.invoice.InvoiceFacade;
import kd.fi.ar.opplugin.ArBaseOp;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.invoice.InvoiceResult;
import kd.sdk.annotation.SdkDeprecated;

public class ArInvoiceAbandonOp extends ArBaseOp {


	/**
	 * Filled during the transaction hook and read in the after-transaction hook, so both must run
	 * in that order on the same plugin instance.
	 */
	private List<Long> failedPks = new ArrayList<>();

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		InvoiceFacade invoiceFacade = BeanFactory.getBean(InvoiceFacade.class);
		InvoiceCloudCallBackService service = new InvoiceCloudCallBackService();
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject invoice : dataEntities) {
			String taxNo = invoice.getString("sellertin");
			InvoiceData invoiceData = new InvoiceData(invoice.getString("invoicecode"), invoice.getString("invoiceno"));
			// Each invoice is voided on its own call, so one failure does not stop the remaining
			// invoices from being processed.
			InvoiceResult invoiceResult = invoiceFacade.invalid(taxNo, invoiceData);
			if (!invoiceResult.isSuccess()) {
				failedPks.add(invoice.getLong("id"));
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo(invoiceResult.getErrorCode(), ErrorLevel.Error, invoice.getPkValue());
				// The user sees the facade's message followed by its error code in parentheses.
				operateErrorInfo.setMessage(invoiceResult.getMessgae() + "(" + invoiceResult.getErrorCode() + ")");
				operationResult.addErrorInfo(operateErrorInfo);
			} else {
				service.invalidCallBack(invoice);
			}
		}
	}

	@Override
	@SdkDeprecated
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		if (!failedPks.isEmpty()) {
			operationResult.setSuccess(false);
			// Removing the failed ids leaves only voided invoices reported as successful, while
			// the operation as a whole is flagged failed.
			operationResult.getSuccessPkIds().removeAll(failedPks);
		}

	}

	@Override
	@SdkDeprecated
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();

		fieldKeys.add("sellertin");
		fieldKeys.add("invoicecode");
		fieldKeys.add("invoiceno");
		fieldKeys.add("billno");
		fieldKeys.add("redinvoice");
		fieldKeys.add("sourcebillid");
		fieldKeys.add("invoicestatus");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("entry");
		fieldKeys.add("e_quantity");
		fieldKeys.add("e_recamount");
		fieldKeys.add("recamount");
		fieldKeys.add("associatedamt");
		fieldKeys.add("e_associatedamt");
	}
}
