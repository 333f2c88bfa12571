/*
 * Issues invoices through the invoice facade. Selected invoices are grouped by seller tax number,
 * and each group is issued in a new transaction of its own. issue converts a group to invoice
 * value objects, logs the request, calls the facade, lets handleResult write status, code, number,
 * date and PDF link back onto each invoice, and then saves the group. handleResult reads per-bill
 * results keyed by billno when the response carries a data map; otherwise it applies the overall
 * result to every invoice. Failed ids collect in failedPks, which afterExecuteOperationTransaction
 * uses to flag the operation unsuccessful and drop those ids from the success list.
 */
package kd.fi.ar.opplugin.invoice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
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
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 发票开票
 */
public class ArInvoiceIssueOp extends ArBaseOp {

	/**
	 * Filled by handleResult during the transaction and read after it, so the transaction hook
	 * must run before afterExecuteOperationTransaction on the same instance.
	 */
	private List<Long> failedPks = new ArrayList<>();

	/**
	 * Empty body: no validators are registered and the superclass hook is not called.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();

		//根据开票方税号分组发票DO/(DO为选中的发票)
		Map<String, List<DynamicObject>> groupedInvoices = Arrays.stream(dataEntities)
				.collect(Collectors.groupingBy(invoice -> invoice.getString("sellertin")));

		InvoiceFacade invoiceFacade = BeanFactory.getBean(InvoiceFacade.class);
		// 每组发票在独立事务中开票
		for (List<DynamicObject> invoiceList : groupedInvoices.values()) {
			DynamicObject[] invoices = invoiceList.toArray(new DynamicObject[0]);
			// requiresNew gives each group its own transaction, so groups already committed stay
			// committed. If this group throws, it is rolled back and the rethrown exception stops
			// the groups after it.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					issue(invoiceFacade, invoices);
				} catch (Exception ex) {
					tx.markRollback();
					throw ex;
				}
			}
		}
	}

	private void issue(InvoiceFacade invoiceFacade, DynamicObject[] invoices) {
		InvoiceVoConverter invoiceVoConverter = new InvoiceVoConverter();
		Invoice[] invoiceVos = invoiceVoConverter.convertInvoiceVo(invoices, true);
		// The request is logged before the facade call, so it is recorded even if the call throws.
		OpLogServiceHelper.addLog("IssueRequest", invoiceVos, invoices, false);
		InvoiceResult result = invoiceFacade.issue(invoiceVos);
		// Results are written onto the DynamicObjects first so that the save persists them,
		// including the failure status.
		handleResult(result, invoices);
		SaveServiceHelper.save(invoices);
	}

	private void handleResult(InvoiceResult result, DynamicObject[] dataEntities) {
		Map<String, Object> originalResult = result.getOriginalResult();
		// A blank data value is turned into null so it takes the whole-result path below.
		if (originalResult.get("data") != null) {
			if (StringUtils.isEmpty(originalResult.get("data").toString())) {
				originalResult.put("data", null);
			}
		}
		Map<String, Object> datas = null;
		// A data value that is not a Map is treated the same as no data.
		if (originalResult.get("data") instanceof Map) {
			datas = (Map<String, Object>) originalResult.get("data");
		}
		if (datas == null) {
			// 无逐张结果时按整体结果处理
			for (DynamicObject invoice : dataEntities) {
				if (result.isSuccess()) {
					invoice.set("invoicestatus", "2");
				} else {

					// Error code 1779 sets the status and fails the invoice with a fixed localized
					// message saying the invoice exceeds the limit and must be split in the
					// invoice cloud console.
					if ("1779".equals(result.getErrorCode())){
						invoice.set("invoicestatus", "2");

						failedPks.add(invoice.getLong("id"));
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo(result.getErrorCode(), ErrorLevel.Error, invoice.getPkValue());
						operateErrorInfo.setMessage(ResManager.loadKDString("开票单超过限额，请前往发票云管理界面进行拆票。","ArInvoiceIssueOp_0","fi-ar-opplugin",new Object[0]));
						operationResult.addErrorInfo(operateErrorInfo);
					}else {
						failedPks.add(invoice.getLong("id"));
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo(result.getErrorCode(), ErrorLevel.Error, invoice.getPkValue());
						operateErrorInfo.setMessage(result.getMessgae() + "(" + result.getErrorCode() + ")");
						operationResult.addErrorInfo(operateErrorInfo);
					}
				}
			}
		} else {
			for (DynamicObject invoice : dataEntities) {
				// Results are matched by billno; an invoice missing from the data map is left
				// unchanged and is not marked failed.
				Map<String, Object> map = (Map<String, Object>) datas.get(invoice.getString("billno"));
				if (map != null) {
					String errCode = (String) map.get("errcode");
					String msg = (String) map.get("description");
					if ("0000".equals(errCode)) {
						//成功
						List<Map<String, Object>> invoiceArray = (List<Map<String, Object>>) map.get("invoiceArray");
						// A success with no invoice entries leaves the invoice unchanged and does
						// not count it as failed.
						if (invoiceArray == null || invoiceArray.isEmpty()) {
							continue;
						}
						//处理第一条
						Map<String, Object> invoiceData = invoiceArray.get(0);
						// Only the first returned invoice is written back; any further entries are
						// ignored.
						invoice.set("invoicestatus", "1");
						invoice.set("invoicecode", invoiceData.get("invoiceCode"));
						invoice.set("invoiceno", invoiceData.get("invoiceNo"));
						Date issueDate = parseDate(invoiceData.get("invoiceDate"));
						// bizdate keeps its old value when the returned date is missing, blank or
						// of an unhandled type.
						if (issueDate != null) {
							invoice.set("bizdate", issueDate);
						}
						invoice.set("pdfurl", invoiceData.get("pdfurl"));
					} else {
						// 1008、1009、1004 时不更新开票状态
						if(!"1008".equals(errCode)&&!"1009".equals(errCode)&&!"1004".equals(errCode)){
							invoice.set("invoicestatus", "2");
						}
						failedPks.add(invoice.getLong("id"));
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo(errCode, ErrorLevel.Error, invoice.getPkValue());
						operateErrorInfo.setMessage(msg + "(" + errCode + ")");
						operationResult.addErrorInfo(operateErrorInfo);
					}
				}
			}
		}
	}

	/**
	 * Long is taken as epoch milliseconds, and String is parsed with the pattern "yyyy-MM-dd
	 * HH:mm:ss". Blank strings and other types return null. A parse failure is rethrown unchecked,
	 * which rolls back the current group's transaction.
	 */
	private Date parseDate(Object dateObject) {
		if (dateObject == null) {
			return null;
		}
		if (dateObject instanceof Long) {
			return new Date((Long) dateObject);
		} else if (dateObject instanceof String) {
			// 处理字符串，使用SimpleDateFormat进行解析。
			if("".equals(((String) dateObject).trim())){
				return null;
			}else {
				// A new formatter on each call, because SimpleDateFormat is not thread-safe.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					return formatter.parse((String) dateObject);
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			}

		} else if (dateObject instanceof Date) {
			// 如果已经是Date类型，直接返回
			return (Date) dateObject;
		} else {
			// 其他类型返回null
			return null;
		}
	}


	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		if (!failedPks.isEmpty()) {
			operationResult.setSuccess(false);
			// Removing the failed ids leaves only issued invoices reported as successful, while
			// the operation is flagged failed.
			operationResult.getSuccessPkIds().removeAll(failedPks);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds the fields to load for the invoice and its entries, including those this class
		// writes (invoicestatus, invoicecode, invoiceno, bizdate, pdfurl) and the sellertin and
		// billno it groups and matches by.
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
