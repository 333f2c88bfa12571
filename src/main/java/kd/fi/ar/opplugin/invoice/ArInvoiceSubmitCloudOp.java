/*
 * Submits invoice application bills for issuing through the InvoiceFacade, one batch per seller
 * tax number. beginOperationTransaction groups the selected bills by sellertin. For each group, in
 * its own new transaction, it converts the bills to invoice VOs, issues them in one call, sets
 * their status from the single returned result and saves them. Ids of bills in failed batches
 * collect in failedPks, which afterExecuteOperationTransaction reads to mark the operation
 * unsuccessful and drop those ids from the success list.
 */
package kd.fi.ar.opplugin.invoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.invoice.InvoiceFacade;
import kd.fi.ar.business.invoice.InvoiceVoConverter;
import kd.fi.ar.opplugin.ArBaseOp;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.invoice.InvoiceResult;
import kd.fi.arapcommon.invoice.vo.Invoice;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 开票申请操作插件
 */
public class ArInvoiceSubmitCloudOp extends ArBaseOp {

	/**
	 * Filled in beginOperationTransaction and read in afterExecuteOperationTransaction, so both
	 * steps must run on the same plugin instance; ids from every failed group accumulate here.
	 */
	private List<Long> failedPks = new ArrayList<>();

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// groupingBy rejects a null key with NullPointerException, so a bill whose sellertin reads
		// as null stops the operation before any issue call.
		Map<String, List<DynamicObject>> group = Arrays.stream(e.getDataEntities())
				.collect(Collectors.groupingBy(invoice -> invoice.getString("sellertin")));
		InvoiceFacade facade = BeanFactory.getBean(InvoiceFacade.class);

		// 按销方税号分组，每组在独立事务中提交
		for (List<DynamicObject> value : group.values()) {
			DynamicObject[] invoices = value.toArray(new DynamicObject[0]);
			// Each group gets a fresh transaction: if conversion, issuing or saving throws, this
			// group's work is marked for rollback and the exception is rethrown, which also skips
			// every group not yet submitted.
			try (TXHandle requiresNew = TX.requiresNew()) {
				try {
					submitCloud(facade, invoices);
				} catch (Exception exc) {
					requiresNew.markRollback();
					throw exc;
				}
			}
		}
	}

	private void submitCloud(InvoiceFacade facade, DynamicObject[] invoices) {
		InvoiceVoConverter converter = new InvoiceVoConverter();
		Invoice[] invoiceVos = converter.convertInvoiceVo(invoices, false);
		// One issue call covers the whole group, so its single outcome is applied to every bill in
		// that group.
		InvoiceResult result = facade.issue(invoiceVos);
		this.handleResult(result, invoices);
		// The save runs whatever the outcome, inside the group's new transaction; bills of a
		// failed batch keep the invoicestatus they were loaded with.
		SaveServiceHelper.save(invoices);
	}

	/**
	 * Because InvoiceResult is per batch, either every bill gets invoicestatus "2" or every bill
	 * is recorded as failed with its own error entry keyed by its primary key.
	 */
	private void handleResult(InvoiceResult result, DynamicObject[] invoices) {
		int length = invoices.length;

		for (int i = 0; i < length; ++i) {
			DynamicObject invoice = invoices[i];
			if (result.isSuccess()) {
				invoice.set("invoicestatus", "2");
			} else {
				this.failedPks.add(invoice.getLong("id"));
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo(result.getErrorCode(), ErrorLevel.Error,
						invoice.getPkValue());
				// The code is appended in brackets, e.g. message "timeout" with code "E01" gives
				// "timeout(E01)".
				operateErrorInfo.setMessage(result.getMessgae() + "(" + result.getErrorCode() + ")");
				operationResult.addErrorInfo(operateErrorInfo);
			}
		}

	}

	@Override
	@SdkDeprecated
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// If any group failed, the whole operation reports failure even when other groups
		// succeeded, and only the failed ids are removed from the success list.
		if (!this.failedPks.isEmpty()) {
			this.operationResult.setSuccess(false);
			this.operationResult.getSuccessPkIds().removeAll(this.failedPks);
		}

	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Keys are appended to the list the framework passes in, so the bills arrive with these
		// fields loaded; sellertin drives the grouping and invoicestatus is written on success.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("invoicestatus");
		fieldKeys.add("e_invresult");
		fieldKeys.add("applydate");
		fieldKeys.add("invoicecode");
		fieldKeys.add("billno");
		fieldKeys.add("blueinvoicecode");
		fieldKeys.add("blueinvoiceno");
		fieldKeys.add("invoicetype");
		fieldKeys.add("redinvoice");
		fieldKeys.add("selleracct");
		fieldKeys.add("selleraddr");
		fieldKeys.add("seller");
		fieldKeys.add("sellertel");
		fieldKeys.add("sellertin");
		fieldKeys.add("buyeracct");
		fieldKeys.add("buyeraddr");
		fieldKeys.add("email");
		fieldKeys.add("buyertel");
		fieldKeys.add("buyer");
        fieldKeys.add("buyertin");
        fieldKeys.add("currency");
        fieldKeys.add("exratedate");
		fieldKeys.add("exchangerate");
		fieldKeys.add("amount");
		fieldKeys.add("recamount");
		fieldKeys.add("tax");
		fieldKeys.add("e_ispresent");
		fieldKeys.add("e_measureunit");
		fieldKeys.add("e_spectype");
		fieldKeys.add("e_taxclass");
		fieldKeys.add("e_actunitprice");
		fieldKeys.add("e_quantity");
		fieldKeys.add("e_amount");
		fieldKeys.add("e_taxrate");
		fieldKeys.add("e_tax");
		fieldKeys.add("e_discountmode");
		fieldKeys.add("asstact");
		fieldKeys.add("duedate");
		fieldKeys.add("asstacttype");
		fieldKeys.add("paymode");
		fieldKeys.add("paycond");
		fieldKeys.add("recorg");
		fieldKeys.add("salesgroup");
		fieldKeys.add("salesman");
		fieldKeys.add("salesorg");
		fieldKeys.add("drawer");
		fieldKeys.add("payer");
		fieldKeys.add("checker");
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
		fieldKeys.add("createtime");
		fieldKeys.add("creator");
		fieldKeys.add("modifier");
		fieldKeys.add("modifytime");
		fieldKeys.add("invoiceno");
		fieldKeys.add("inventoryflag");
		fieldKeys.add("serialno");
		fieldKeys.add("remark");
		fieldKeys.add("e_remark");
		fieldKeys.add("e_unitprice");
		fieldKeys.add("e_acttaxunitprice");
		fieldKeys.add("e_material");
		fieldKeys.add("e_expenseitem");
		fieldKeys.add("e_discountamount");
		fieldKeys.add("e_recamount");
		fieldKeys.add("pdfurl");
		fieldKeys.add("elepreviewurl");
		fieldKeys.add("bizdate");
		fieldKeys.add("e_taxunitprice");
        fieldKeys.add("sellername");

        fieldKeys.add("buyerbank");
        fieldKeys.add("sellerbank");
		fieldKeys.add("org");
		fieldKeys.add("e_itemname");
        fieldKeys.add("splitormergeflag");
        fieldKeys.add("buyername");
        fieldKeys.add("e_rowtype");
		fieldKeys.add("e_invspectype");
		fieldKeys.add("e_invoiceunit");
        fieldKeys.add("deduction");
        fieldKeys.add("taxationstyle");
	}
}
