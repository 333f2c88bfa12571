/*
 * Handles callbacks from an electronic invoice platform for receivable invoices (ar_invoice):
 * issuing, write-off, abandon/invalidation and undoing invalidation. Issuing loads the invoice by
 * bill number, takes a mutex on its id, opens a transaction, then either updates that one invoice
 * or lets InvoiceSplitter build several invoices. It copies invoice codes and numbers onto the
 * linked ar_busbill entries through writeBackBusBill and runs the issuecallback operation.
 * Invalidation follows the same lock-then-transaction order: it sets status "3", strips the
 * invoice's number and code from the source entries through clearSrcBusBill, then checks whether
 * cancelled red invoices now cover the blue one. Source entries hold codes and numbers as lists
 * separated by splitStr, which isListed and the split loops share.
 */
package kd.fi.ar.business.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.util.InvoiceUtils;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子发票回调处理Service
 */
@SdkDeprecated
public class InvoiceCloudCallBackService {

    private static Log logger = LogFactory.getLog(InvoiceCloudCallBackService.class);
    /**
     * Separator for the invoice code and number lists stored on source bill entries; String.split
     * reads it as a regex, and a comma matches itself.
     */
    private String splitStr=",";

    /**
     * 平台回写发票
     */
    public void issueCallBack(List<Map<String, Object>> issueCallBackParams) {
        // Only the first element is used to find the invoice to lock; in the multi-element case
        // the whole list still goes to InvoiceSplitter.
        Map<String, Object> issueCallBackParam = issueCallBackParams.get(0);

        // The lookup uses the callback's billNo; null means no invoice carries that bill number.
        DynamicObject invoice = loadInvoiceForIssue(issueCallBackParam);
        if (invoice == null) {
            throw new KDBizException("None invoice was found.");
        }
        Set<Long> keySet = new HashSet<>(1);
        keySet.add(invoice.getLong("id"));
        // The lock is keyed on the invoice id and taken before the transaction opens. The outer
        // finally releases it on success and on failure, after the transaction handle closes.
        MutexLockHelper.requireMutex("ar_invoice", keySet, "issuecallback", "In progress, try again later...");
        // Every save and operation below shares this handle, so markRollback in the catch undoes
        // all of them together.
        TXHandle txHandle = TX.required();

        try {
            try {
                // One callback element updates the loaded invoice in place; several elements are
                // treated as a split, where InvoiceSplitter yields the resulting invoices.
                if (issueCallBackParams.size() == 1) {
                    InvoiceSplitter invoiceSplitter = new InvoiceSplitter();
                    // Error data, or an invoice already in status "9", stops here. Only a
                    // BILL_WITH_DRAW interface code resets the status to "0". Otherwise nothing is
                    // saved, and the return skips both writeBackBusBill and the issuecallback
                    // operation, while the finally still closes the transaction and releases the
                    // lock.
                    if (invoiceSplitter.isErrData(issueCallBackParam) || "9".equals(invoice.get("invoicestatus"))) {
                        if (!ObjectUtils.isEmpty(issueCallBackParam.get("interfaceCode"))
                                && "BILL_WITH_DRAW".equals(issueCallBackParam.get("interfaceCode"))) {
                            // 只处理撤销回调
                            invoice.set("invoicestatus", "0");
                            SaveServiceHelper.save(new DynamicObject[]{invoice});
                        }
                        return;
                    } else {
                        // The map is round-tripped through JSON text so that fastjson's
                        // getBigDecimal can convert totalAmount from whatever form the map holds.
                        JSONObject json = JSON.parseObject(JSON.toJSONString(issueCallBackParam), JSONObject.class);
                        BigDecimal totalAmount = json.getBigDecimal("totalAmount");
                        Object isPartErr = issueCallBackParam.get("isPartErr");
                        // With no isPartErr flag and a platform total below recamount, for example
                        // 800 against 1000, the invoice goes to handlePartErr. The method then
                        // returns without setting status "1" or writing back to the source bill.
                        if (isPartErr == null && totalAmount.compareTo(invoice.getBigDecimal("recamount")) < 0) {
                            invoiceSplitter.handlePartErr(invoice);
                            return;
                        }
                        // Status "1" is the state invalidCallBack requires before it will move an
                        // invoice to "3".
                        invoice.set("invoicestatus", "1");
                        // The platform's fields are copied onto the invoice only when isPartErr is
                        // absent; with the flag present, only the status changes.
                        if (isPartErr == null) {
                            invoiceSplitter.writeBackInvoice(invoice, issueCallBackParam);
                        }

                        // The raw callback parameters are logged against the invoice before it is
                        // saved.
                        OpLogServiceHelper.addLog("IssueCallBack", issueCallBackParam, new DynamicObject[]{invoice}, false);
                        SaveServiceHelper.save(new DynamicObject[]{invoice});
                    }

                    // writeBackBusBill reads this invoice's id, invoicecode, invoiceno and entry
                    // ids, so it runs after the invoice has been updated and saved.
                    writeBackBusBill(new DynamicObject[]{invoice});
                } else {
                    InvoiceSplitter invoiceSplitter = new InvoiceSplitter(issueCallBackParams);
                    // When split returns null, invoice remains the one loaded by the first
                    // element's billNo, and that invoice is what the issuecallback operation
                    // receives.
                    List<DynamicObject> splitList = invoiceSplitter.split();
                    if (splitList != null) {
                        DynamicObject[] invoices = splitList.toArray(new DynamicObject[splitList.size()]);
                        writeBackBusBill(invoices);
                        OpLogServiceHelper.addLog("IssueCallBack", issueCallBackParams, invoices, false);
                        // The last split invoice is the one passed to the issuecallback operation.
                        // writeBackBusBill likewise uses the last invoice of the array to find the
                        // source bill.
                        invoice = invoices[invoices.length - 1];
                    }
                }

                if (invoice != null) {
                    // Runs the registered issuecallback operation on the single invoice. On
                    // failure the message is logged before assertResult, and any exception it
                    // raises reaches the catch that marks rollback.
                    OperationResult opResult = OperationServiceHelper.executeOperate("issuecallback", "ar_invoice", new DynamicObject[]{invoice}, null);
                    if (!opResult.isSuccess()) {
                        logger.info("------operationResult.Message------" + opResult.getMessage());
                        OperationHelper.assertResult(opResult);
                    }
                }

            } catch (Exception e) {
                // Marking rollback before rethrowing makes close() in the finally end the
                // transaction without committing.
                txHandle.markRollback();
                throw e;
            }

        } finally {
            // The nested finally releases the mutex even when close() itself throws.
            try {
                if (txHandle != null) {
                    txHandle.close();
                }
            } finally {
                MutexLockHelper.batchRelease("ar_invoice", keySet, "issuecallback");
            }
        }
    }


    /**
     * 加载发票数据
     */
    private DynamicObject loadInvoiceForIssue(Map<String, Object> issueCallBackParam) {
        // The value is cast to String, so a non-string billNo raises ClassCastException. The
        // selectors cover the fields the issue flow reads or sets, including entry.id, which
        // writeBackBusBill needs.
        String billNo = (String) issueCallBackParam.get("billNo");
        QFilter[] filters = {new QFilter("billno", "=", billNo)};
        List<String> selectors = new ArrayList<>();
        selectors.add("serialno");
        selectors.add("invoicecode");
        selectors.add("invoiceno");
        selectors.add("pdfurl");
        selectors.add("invoicestatus");
        selectors.add("bizdate");
        selectors.add("drawer");
        selectors.add("recamount");
        selectors.add("auditor");
        selectors.add("redinvoice");
        selectors.add("invoicetype");
        selectors.add("invoicetypef7");
        selectors.add("redinfono");
        selectors.add("varianceamount");
        selectors.add("entry.id");
        return BusinessDataServiceHelper.loadSingle("ar_invoice", String.join(",", selectors), filters);
    }

    /**
     * 递归查找源单分录id
     */
    public Map<String, String> findSourceBillEntryId(List<BFRow> loadSourceRowIds, long targetBillEntryId, long arBusbillId) {
        Map<String, String> sourceBillEntryIdmap = new HashMap<>();
        if (sourceBillEntryIdmap.get(String.valueOf(targetBillEntryId)) != null) {
            return sourceBillEntryIdmap;
        }
        // Walks the link rows whose target entry id equals targetBillEntryId. When a row's source
        // bill is arBusbillId, its source entry id is stored under "sourceId". Otherwise the
        // search recurses with that source entry as the new target, climbing through intermediate
        // bills. Example: invoice entry 5 comes from entry 3 of bill 40, and entry 3 comes from
        // entry 101 of busbill 77. The call for 5 sees bill 40 ≠ 77 and recurses with 3, which
        // matches and yields {sourceId:"101"}. With no path, the map is empty.
        for (BFRow bfRow : loadSourceRowIds) {
            //entryId相等时才进行下一步
            if (targetBillEntryId == bfRow.getId().getEntryId()) {
                if (bfRow.getSId().getBillId() == arBusbillId) {
                    sourceBillEntryIdmap.put("sourceId", String.valueOf(bfRow.getSId().getEntryId()));
                    break;
                }
                // A non-empty recursive result replaces the map. With several matching rows, the
                // last non-empty one visited wins unless a direct match breaks first.
                Map<String, String> upstreamMap = findSourceBillEntryId(loadSourceRowIds, bfRow.getSId().getEntryId(), arBusbillId);
                if (!upstreamMap.isEmpty()) {
                    sourceBillEntryIdmap = upstreamMap;
                }
            }
        }

        return sourceBillEntryIdmap;
    }

    /**
     * 回写源单
     */
    public void writeBackBusBill(DynamicObject[] invoices) {
        logger.info("writeBackBusBill begin");
        // Source bills are found from the last invoice only, and the one ar_busbill found here is
        // then used for every invoice in the array.
        Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[]{invoices[invoices.length - 1].getLong("id")});

        HashSet<Long> srcBusIds = linkBills.get("ar_busbill");
        if (ObjectUtils.isEmpty(srcBusIds)) {
            return;
        }
        // Only one ar_busbill is processed; when the set holds several ids, which one comes first
        // follows HashSet iteration order.
        Long srcBusId = srcBusIds.iterator().next();

        logger.info("srcBusIds:" + srcBusId);
        // Only the entry code and number fields are loaded, which are the only fields this method
        // changes before saving the bill.
        DynamicObject srcBus = BusinessDataServiceHelper.loadSingle("ar_busbill", "id,entry.invoicecode,entry.invoiceno", new QFilter[]{new QFilter("id", "=", srcBusId)});
        List<Object[]> batchParamsList = new ArrayList<>();
        // One timestamp is shared by every row added to the batch in this call.
        Date nowDate = new Date();
        Set<Long> invoiceIdSet = new HashSet<>();
        String entityName = srcBus.getDataEntityType().getName();
        for (DynamicObject invoice : invoices) {
            List<Map<String, String>> sourceAndTarget = new ArrayList<>();
            DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long entryId = (long) entry.get("id");
                // Link rows are loaded once per invoice entry, and findSourceBillEntryId searches
                // only within the rows returned for that entry.
                List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadSourceRowIds("ar_invoice", "entry", new Long[]{entryId});
                Map<String, String> entryMap = findSourceBillEntryId(loadSourceRowIds, entryId, srcBusId);
                // Invoice entries with no link path to srcBusId add nothing.
                if (ObjectUtils.isEmpty(entryMap)) {
                    continue;
                }
                sourceAndTarget.add(entryMap);
            }

            logger.info("srcBusIds:" + srcBusId + ",sourceAndTarget:" + sourceAndTarget);
            // This builds a comma-terminated list of distinct source entry ids, for example
            // "101,102,". Entries below are matched as whole comma-delimited ids against it.
            StringBuilder entryIdsStr = new StringBuilder();
            for (Map<String, String> entryIdMap : sourceAndTarget) {
                if (!isListed(entryIdsStr.toString(), entryIdMap.get("sourceId"))) {
                    entryIdsStr.append(entryIdMap.get("sourceId"));
                    entryIdsStr.append(',');
                }
            }
            logger.info(MessageFormat.format("srcBusIds:{0},entryIds:{1}", String.valueOf(srcBusId), entryIdsStr.toString()));

            String invoicecode = "";
            String invoiceno = "";
            DynamicObjectCollection busEntrys = srcBus.getDynamicObjectCollection("entry");
            // Only busbill entries whose id is in entryIdsStr are changed; for example, with
            // "101,102," entry 103 is left alone.
            for (DynamicObject entry : busEntrys) {
                if (isListed(entryIdsStr.toString(), entry.get("id").toString())) {
                    String headInvoiceCode = invoice.getString("invoicecode");
                    String entryInvoiceCode = entry.getString("invoicecode");
                    // An empty entry value simply takes the head value. A value already listing the
                    // head value is kept as is. Otherwise the head value is appended with a comma,
                    // for example "A" and "B" become "A,B".
                    if (StringUtils.isEmpty(entryInvoiceCode)) {
                        invoicecode = entryInvoiceCode + headInvoiceCode;
                    } else if (isListed(entryInvoiceCode, headInvoiceCode)) {// 避免重复
                        invoicecode = entryInvoiceCode;
                    } else {
                        invoicecode = entryInvoiceCode + "," + headInvoiceCode;
                    }
                    // The merged value passes through InvoiceUtils.limitInvoice before it is
                    // stored on the entry.
                    entry.set("invoicecode", InvoiceUtils.limitInvoice(invoicecode));
                    String headInvoiceNo = invoice.getString("invoiceno");
                    String entryInvoiceNo = entry.getString("invoiceno");
                    // Numbers follow the same merge rule as codes: an empty entry takes the head
                    // number, a number already listed is kept once, and otherwise the head number
                    // is appended after a comma.
                    if (StringUtils.isEmpty(entryInvoiceNo)) {
                        invoiceno = entryInvoiceNo + headInvoiceNo;
                    } else if (isListed(entryInvoiceNo, headInvoiceNo)) { // 避免重复
                        invoiceno = entryInvoiceNo;
                    } else {
                        invoiceno = entryInvoiceNo + "," + headInvoiceNo;
                    }
                    entry.set("invoiceno", InvoiceUtils.limitInvoice(invoiceno));
                    // invoiceIdSet collects only invoices that updated at least one entry; it goes
                    // to handleInvoiceNo together with the batch rows.
                    invoiceIdSet.add(invoice.getLong("id"));
                    // Adds one link row for each updated entry, provided the head invoice number
                    // is not empty.
                    handleParam(batchParamsList, headInvoiceNo, headInvoiceCode, invoice.getLong("id"), entry.getLong("id"), srcBusId, entityName, nowDate);
                }
            }
            // These logs show the values from the last matched entry only, and empty strings when
            // no entry matched.
            logger.info("invoicecode:" + invoicecode);
            logger.info("invoiceno:" + invoiceno);
        }

        // The link rows are handed over before the busbill is saved; when called from
        // issueCallBack, both run inside that method's transaction.
        InvoiceUtils.handleInvoiceNo(invoiceIdSet, batchParamsList);
        SaveServiceHelper.save(new DynamicObject[]{srcBus});
        logger.info("writeBackBusBill end");
    }


    /**
     * Builds one 8-value row: a new id from DB.genLongId for t_ar_invoicenobill, then the invoice
     * number, code, invoice id, busbill entry id, busbill id, entity name and timestamp. An empty
     * invoice number adds no row.
     */
    private void handleParam(List<Object[]> batchParamsList, String headInvoiceNo, String headInvoiceCode,
                             long invoiceId, long billEntryId,
                             Long billId, String billType, Date nowDate) {
        if (StringUtils.isNotEmpty(headInvoiceNo)) {
            Object[] paramObj = new Object[8];
            paramObj[0] = DB.genLongId("t_ar_invoicenobill");
            paramObj[1] = headInvoiceNo;
            paramObj[2] = headInvoiceCode;
            paramObj[3] = invoiceId;
            paramObj[4] = billEntryId;
            paramObj[5] = billId;
            paramObj[6] = billType;
            paramObj[7] = nowDate;
            batchParamsList.add(paramObj);
        }
    }

    /**
     * 核销成功回调
     */
    public void writeoffCallBack(Map<String, Object> writeoffCallBackParam) {
        logger.info("writeoffCallBack ： Can you see me？ ");
        String billNo = (String) writeoffCallBackParam.get("billNo");
        QFilter[] filters = {new QFilter("billno", "=", billNo)};
        // Only id, invoicestatus and the entries' unverified write-off amounts are loaded, which
        // is all this method reads or changes.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", "id,invoicestatus,entry.e_unverifiedwriteoffamt", filters);
        if (invoice == null) {
            throw new KDBizException("Invoice was not been found. billNo=" + billNo);
        }
        // Looks for red invoices whose sourcebillid is this invoice's primary key, ignoring those
        // in status "3". Without such a red invoice, nothing is changed.
        QFilter[] redInvoiceFilters = {new QFilter("sourcebillid", "=", invoice.getPkValue().toString()),
                new QFilter("redinvoice", "=", Boolean.TRUE),
                new QFilter("invoicestatus", "!=", "3")
        };
        boolean existsRedInvoice = QueryServiceHelper.exists("ar_invoice", redInvoiceFilters);
        if (existsRedInvoice) {
            // 存在冲红的发票
            // 如果已经是已核销或部分核销的不用处理
            Object invoicestatus = invoice.get("invoicestatus");
            if ("8".equals(invoicestatus) || "7".equals(invoicestatus)) {
                return;
            }
            // Status starts at "8" and drops to "7" at the first entry with a positive unverified
            // amount. Entries of 0 and 50 give "7"; all zero gives "8". A negative amount does not
            // count as unverified.
            invoice.set("invoicestatus", "8");
            DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_unverifiedwriteoffamt")) < 0) {
                    // 发现存在未核销金额的时候退出循环
                    invoice.set("invoicestatus", "7");
                    break;
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }
    }

    /**
     * 作废回调, 更新发票为作废状态
     */
    public void abandonCallBack(Map<String, Object> abandonCallBackParam) {
        logger.info("abandonCallBack ： Can you see me？ ");
        Object invoiceStatus = abandonCallBackParam.get("invoiceStatus");
        // Only an invoiceStatus of "2" is handled; any other value returns without doing anything.
        if ("2".equals(invoiceStatus)) {
            String invoiceCode = (String) abandonCallBackParam.get("invoiceCode");
            String invoiceNo = (String) abandonCallBackParam.get("invoiceNo");
            QFilter filter = new QFilter("invoicecode", "=", invoiceCode);
            filter.and(new QFilter("invoiceno", "=", invoiceNo));
            // The invoice is matched on the code and number pair; invalidCallBack reloads it in
            // full by primary key, so these four fields are enough here.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", "billno,invoicestatus,invoicecode,invoiceno", filter.toArray());
            if (invoice == null) {
                throw new KDBizException("Invoice was not been found. invoiceNo=" + invoiceNo);
            }
            invalidCallBack(invoice);
        }
    }

    /**
     * 清空源单上面的发票号码
     */
    public void clearSrcBusBill(DynamicObject invoice) {
        // Reverses writeBackBusBill for one invoice: it finds the same ar_busbill and source
        // entries, then removes this invoice's number and code from those entries' lists.
        Map<String, HashSet<Long>> linkBills = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[]{invoice.getLong("id")});

        HashSet<Long> srcBusIds = linkBills.get("ar_busbill");
        if (ObjectUtils.isEmpty(srcBusIds)) {
            return;
        }
        Long srcBusId = srcBusIds.iterator().next();

        logger.info("srcBusIds:" + srcBusId);
        DynamicObject srcBus = BusinessDataServiceHelper.loadSingle("ar_busbill", "id,entry.invoicecode,entry.invoiceno", new QFilter[]{new QFilter("id", "=", srcBusId)});
        List<Map<String, String>> sourceAndTarget = new ArrayList<>();
        DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
        List<Long> entryIdArray = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            long entryId = (long) entry.get("id");
            entryIdArray.add(entryId);
        }

        // Link rows for all entries are loaded in one call, and findSourceBillEntryId then
        // searches that shared list for each entry.
        List<BFRow> loadSourceRowIds = BFTrackerServiceHelper.loadSourceRowIds("ar_invoice", "entry", entryIdArray.toArray(new Long[entryIdArray.size()]));
        for (Long entryId : entryIdArray) {
            Map<String, String> entryMap = findSourceBillEntryId(loadSourceRowIds, entryId, srcBusId);
            if (ObjectUtils.isEmpty(entryMap)) {
                continue;
            }
            sourceAndTarget.add(entryMap);
        }
        StringBuilder entryIdsStr = new StringBuilder();

        for (Map<String, String> entryIdMap : sourceAndTarget) {
            if (!isListed(entryIdsStr.toString(), entryIdMap.get("sourceId"))) {
                entryIdsStr.append(entryIdMap.get("sourceId"));
                entryIdsStr.append(',');
            }
        }

        String invoicecode = invoice.getString("invoicecode");
        String invoiceno = invoice.getString("invoiceno");

        DynamicObjectCollection busEntrys = srcBus.getDynamicObjectCollection("entry");
        List<Object[]> deleteInvoiceNoList = new ArrayList<>();
        for (DynamicObject entry : busEntrys) {
            // Both counters reset per busbill entry; invoicenoNum stays 0 when the number is not
            // in the list.
            int invoicenoNum=0;
            int invoicenoCount=0;
            if (isListed(entryIdsStr.toString(), entry.get("id").toString())) {
                String invoicenos = entry.getString("invoiceno");
                if (!StringUtils.isEmpty(invoicenos)) {
                    String entryInvoiceNo = entry.getString("invoiceno");
                    // invoicenoNum keeps the last position where the number appears. The invoice
                    // code at that same position is removed below when codes and numbers line up.
                    String[] entryInvoiceNos = entryInvoiceNo.split(splitStr);
                    invoicenoCount = entryInvoiceNos.length;
                    // A list holding only this number is cleared to null, and one delete row is
                    // recorded.
                    if (entryInvoiceNos.length == 1 && invoiceno.equals(entryInvoiceNos[0])) {
                        entry.set("invoiceno", null);
                        addParamList(deleteInvoiceNoList, entry.getLong("id"), invoiceno, invoice.getLong("id"));
                    } else {
                        StringBuilder entryInvoiceNoBuf = new StringBuilder();
                        // Rebuilds the list without this number and records a delete row for each
                        // match. For example, "N1,N2,N3" with N2 removed becomes "N1,N3", and
                        // invoicenoNum becomes 1.
                        for (int i=0;i<entryInvoiceNos.length ;i++) {
                            if (invoiceno.equals(entryInvoiceNos[i])) {
                                invoicenoNum=i;
                                addParamList(deleteInvoiceNoList, entry.getLong("id"), invoiceno, invoice.getLong("id"));
                            } else {
                                entryInvoiceNoBuf.append(entryInvoiceNos[i]).append(splitStr);
                            }
                        }
                        if (entryInvoiceNoBuf.length() > 0) {
                            entry.set("invoiceno", entryInvoiceNoBuf.substring(0, entryInvoiceNoBuf.length() - splitStr.length()));
                        }
                    }
                }


                String invcodes = entry.getString("invoicecode");
                if (StringUtils.isEmpty(invcodes)) {
                    continue;
                }
                String[] entryInvoiceCodes = invcodes.split(splitStr);
                // Fewer codes than numbers means codes are stored once each; for example, code
                // "C1" with numbers "N1,N2". invoicenoCount comes from the list before removal,
                // and it is 0 when the entry had no numbers.
                if (entryInvoiceCodes.length < invoicenoCount) {
                    // A code shared by several invoices is stored once; it is removed by value
                    // only when no remaining number still uses it.
                    if (!isCodeInUse(invoicecode, entry.getString("invoiceno"), invoice.getLong("id"))) {
                        StringBuilder entryInvoiceCodeBuf = new StringBuilder();
                        for (String code : entryInvoiceCodes) {
                            if (!invoicecode.equals(code)) {
                                entryInvoiceCodeBuf.append(code).append(splitStr);
                            }
                        }
                        entry.set("invoicecode", entryInvoiceCodeBuf.length() > 0
                                ? entryInvoiceCodeBuf.substring(0, entryInvoiceCodeBuf.length() - splitStr.length()) : null);
                    }
                } else if (entryInvoiceCodes.length == 1 && invoicecode.equals(entryInvoiceCodes[0])) {
                    entry.set("invoicecode", null);
                } else {
                    // Codes and numbers line up by position here, so the code at invoicenoNum is
                    // removed. For example, "C1,C2,C3" with position 1 becomes "C1,C3".
                    StringBuilder entryInvoiceCodeBuf = new StringBuilder();
                    String[] entryInvoiceCodeList = delete(invoicenoNum, entryInvoiceCodes);
                    if (entryInvoiceCodeList.length>0) {
                        for (int i=0;i<entryInvoiceCodeList.length ;i++) {
                            entryInvoiceCodeBuf.append(entryInvoiceCodeList[i]).append(splitStr);
                        }
                        entry.set("invoicecode", entryInvoiceCodeBuf.substring(0, entryInvoiceCodeBuf.length() - splitStr.length()));
                    }
                }
            }
        }

        // The link rows collected above are handed to deleteInvoiceData before the busbill is
        // saved.
        InvoiceUtils.deleteInvoiceData(deleteInvoiceNoList);
        SaveServiceHelper.save(new DynamicObject[]{srcBus});
    }

    /**
     * Builds a 3-value delete row: busbill entry id, invoice number and invoice id.
     */
    private void addParamList(List<Object[]> deleteInvoiceNoList, long entryId, String invoiceNo, long invoiceId){
        Object[] param = new Object[3];
        param[0] = entryId;
        param[1] = invoiceNo;
        param[2] = invoiceId;
        deleteInvoiceNoList.add(param);
    }

    /** Whether the value is one of the items of a comma-separated list. */
    private boolean isListed(String list, String value) {
        // Matches whole items, not substrings: in "101,102," the value "10" is not listed.
        // String.split drops trailing empty items, so the trailing comma of a built list does not
        // matter.
        return Arrays.asList(list.split(splitStr)).contains(value);
    }

    /**
     * True when another invoice (a different id) has this code and one of the given numbers; empty
     * numbers return false without a query.
     */
    private boolean isCodeInUse(String invoiceCode, String invoiceNos, long invoiceId) {
        if (StringUtils.isEmpty(invoiceNos)) {
            return false;
        }
        QFilter[] filters = {new QFilter("invoicecode", "=", invoiceCode),
                new QFilter("invoiceno", "in", Arrays.asList(invoiceNos.split(splitStr))),
                new QFilter("id", "!=", invoiceId)};
        return QueryServiceHelper.exists("ar_invoice", filters);
    }

    /**
     * 作废状态回写
     */
    public void invalidCallBack(DynamicObject invoice) {
        Set<Long> keySet = new HashSet<>(1);
        keySet.add(invoice.getLong("id"));
        MutexLockHelper.requireMutex("ar_invoice", keySet, "invalidcallback", "In progress, try again later......");
        TXHandle txHandle = TX.required();
        try {
            try {
                // 修改到作废状态
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "ar_invoice");
                Object status = invoice.get("invoicestatus");
                logger.info("invalidCallBack: Status " + status);
                // 只有已开具状态才能调用作废回调接口
                if ("1".equals(status)) {
                    invoice.set("invoicestatus", "3");
                    OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoice}, null);
                    if (!saveResult.isSuccess()) {
                        logger.info("------operationResult.Message------" + saveResult.getMessage());
                        OperationHelper.assertResult(saveResult);
                    } else {
                        // 更新源单上的发票号码
                        clearSrcBusBill(invoice);
                    }
                }
                // 查询冲红信息
                String srcbillno = invoice.getString("srcbillno");
                if (!StringUtils.isEmpty(srcbillno)) {
                    String propStr = "id,org,invoicestatus,reopen,srcbillno,billno,recamount";
                    // 查询红字发票及自身
                    QFilter filter = new QFilter("srcbillno", "=", srcbillno);
                    DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("ar_invoice", propStr, filter.toArray());
                    // 存储需要保存的红字发票
                    HashSet<DynamicObject> saveSet = new HashSet(invoiceArr.length);
                    // 累计已作废红字发票金额
                    BigDecimal addAmt = BigDecimal.ZERO;
                    // Sums recamount over red invoices already in status "3" and marks each with
                    // reopen = 1. Those marks are saved only in the branch below.
                    for (DynamicObject inv : invoiceArr) {
                        if (!srcbillno.equals(inv.getString("billno"))) {
                            // 累计已作废的红字发票金额
                            if ("3".equals(inv.get("invoicestatus"))) {
                                addAmt = addAmt.add(inv.getBigDecimal("recamount"));
                                inv.set("reopen", 1);
                                // 保存红字发票
                                saveSet.add(inv);
                            }
                        }
                    }
                    // 查询蓝字发票
                    QFilter momFilter = new QFilter("billno", "=", srcbillno);
                    DynamicObject momBill = BusinessDataServiceHelper.loadSingle("ar_invoice", propStr, momFilter.toArray());
                    // 判断累计已作废的红字发票金额是否等于当前蓝字发票金额
                    if (momBill != null && addAmt.compareTo(momBill.getBigDecimal("recamount")) == 0) {
                        saveSet.add(momBill);
                        // 蓝字发票改为作废状态
                        momBill.set("invoicestatus", "3");
                        SaveServiceHelper.save(saveSet.toArray(new DynamicObject[0]));
                        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new Object[]{momBill.get("id")}, null);
                        if (!saveResult.isSuccess()) {
                            logger.info("------operationResult.Message------" + saveResult.getMessage());
                            OperationHelper.assertResult(saveResult);
                        }
                    }
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } finally {
            try {
                if (txHandle != null) {
                    txHandle.close();
                }
            } finally {
                MutexLockHelper.batchRelease("ar_invoice", keySet, "invalidcallback");
            }
        }
    }

    /**
     * 取消作废状态
     */
    public void unInvalidCallBack(DynamicObject invoice) {
            // Unlike invalidCallBack, this takes no mutex and opens no transaction of its own. The
            // invoice is reloaded by primary key, and the status changes only for a status "3",
            // billstatus "C", offline invoice.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "ar_invoice");
            Object status = invoice.get("invoicestatus");
            logger.info("invalidCallBack: Status " + status);
            // 只有已作废状态才能调用取消作废回调接口
            if ("3".equals(invoice.get("invoicestatus")) && "C".equals(invoice.get("billstatus")) && invoice.getBoolean("isoffline")) {
                invoice.set("invoicestatus", "1");
                OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoice}, null);
                if (!saveResult.isSuccess()) {
                    logger.info("------operationResult.Message------" + saveResult.getMessage());
                    OperationHelper.assertResult(saveResult);
                } else {
                    // 更新源单上的发票号码
                    // 取消作废需要同步发票号码到源单上
                    writeBackBusBill(new DynamicObject[]{invoice});
                }
            }
    }
    /**
     * 从字符串数组中,删除某个元素之后的数组
     */
    public  String[] delete(int index,String[] arr){
        // Shifts the elements after index one place left inside arr itself, so the caller's array
        // is changed, then copies all but the last slot. For example, index 1 on [C1,C2,C3] gives
        // [C1,C3]. A one-element array gives an empty result, and clearSrcBusBill then leaves the
        // code field as it was.
        String[] arrNew=new String[arr.length-1];
        for (int i=index;i<arr.length-1 ;i++) {
            arr[i]=arr[i+1];
        }
        System.arraycopy(arr, 0, arrNew, 0, arrNew.length);
        return arrNew;
    }
}
