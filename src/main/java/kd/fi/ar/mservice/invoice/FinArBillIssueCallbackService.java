/*
 * Brings receivable bills (ar_finarbill) in line with the sim_original_bill rows issued from them.
 * filterNeedRepairFinAr checks org parameters, close dates, vouchers and invoicing state. It sums,
 * per entry, what linked invoice rows and write-off records show as issued, returns a reason for
 * each rejected bill and queues the entries whose amounts differ. Queued entries are either
 * corrected in place, together with their revenue-confirmation bills and write-off records, or
 * offset by a pushed adjustment bill, all in one transaction. The filter fills two instance fields
 * that the in-place repair reads, so it must run first on the same instance. Both paths end by
 * messaging the creators of related payable bills.
 */
package kd.fi.ar.mservice.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.log.OpLogInfo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StdConfig;

public class FinArBillIssueCallbackService 
  {
    private static final Log logger = LogFactory.getLog(FinArBillIssueCallbackService.class);
    /**
     * Write-off type ids excluded when getRecordEntryIdOriginalMap loads ar_originalwfrecord rows,
     * so records of these two types never add to the issued sums.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP =
        Long.valueOf(1693748335779055616L);
    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP =
        Long.valueOf(1693749472343164928L);

    /**
     * Revenue-confirmation bills keyed by the id of their source receivable bill, holding only
     * bills whose org has ar_005 set to true. filterNeedRepairFinAr writes this field and
     * executeRepairTailData reads it for both the repair and its before and after logs, so the
     * filter must run first on the same instance.
     */
    private Map<Long, DynamicObject> prepareRevcfmBillMap = new HashMap<>(8);
    /**
     * App parameters ar_026, ar_005 and ar026_type for each org id, loaded by
     * filterNeedRepairFinAr. prepareRevcfmBills and executeRepairTailData read it afterwards. An
     * org missing from it makes the filter skip that org's bills without a message.
     */
    private Map<Long, Map<String, Object>> orgIdParamMap = new HashMap<>(8);

    /**
     * Returns at once. The repair runs on a pool thread that carries the current request context,
     * so any failure there is only logged by repairFinArTailDataSync and never reaches the caller.
     */
    public void afterProcess(DynamicObject[] finArBills)
      {
        repairFinArTailData(finArBills);
      }

    /**
     * Does the same work as afterProcess but on the caller's thread, so the work is finished when
     * this returns. Errors are still only logged and rolled back, not rethrown.
     */
    public void afterProcessSync(DynamicObject[] finArBills) {
        repairFinArTailDataSync(finArBills);
      }

    private void repairFinArTailData(final DynamicObject[] finArBills) {
        ThreadPools.executeOnceIncludeRequestContext(
            "repairFinArTailData", new Runnable() {
                public void run() {
                    repairFinArTailDataSync(finArBills);
                  }
              });
      }

    /**
     * Runs the filter, the in-place repair and adjustment-bill generation for the given bills
     * inside one transaction. The order matters: the filter sets the instance fields and fills the
     * two lists that the later steps consume.
     */
    private void repairFinArTailDataSync(DynamicObject[] finArBills)
      {
        // Distinct ids of the incoming bills, used only to register concurrency control on them.
        Set<Long> arPks = Arrays.stream(finArBills).sequential()
            .map(v -> Long.valueOf(v.getLong("id")))
            .collect(Collectors.toSet());

        // The handle is closed in the finally block whatever happens. If an error is already
        // propagating, a failure in close is attached to it as suppressed instead of replacing it.
        TXHandle tx =
            TX.required("FiBotpCallBackService_repair");Throwable primaryError = null;
        try {
            try {
                // Registers the bill ids with ConcurrencyCtrlUtil inside this transaction, under
                // the same name as the transaction, before any bill is filtered or changed.
                ConcurrencyCtrlUtil.addCtrlInTX("ar_finarbill",
                    "FiBotpCallBackService_repair", arPks);
                // Both lists are passed non-null, which makes filterNeedRepairFinAr queue entries
                // into them. Entries of orgs whose ar026_type is "1" go to the adjustment-bill
                // list; entries of all other orgs go to the in-place list.
                List<NeedRepairObjVO> repairObjVOS4AdjSrcBill = new ArrayList<>(2);
                List<NeedRepairObjVO> repairObjVOS4GenAdjBill = new ArrayList<>(2);
                filterNeedRepairFinAr(finArBills, repairObjVOS4AdjSrcBill, repairObjVOS4GenAdjBill);

                logger.info("FinArBillIssueCallbackService repairObjVOS is : " +
                    repairObjVOS4AdjSrcBill);
                // Must run after filtering, because it reads the org parameters and
                // revenue-confirmation bills that the filter stored on this instance.
                executeRepairTailData(repairObjVOS4AdjSrcBill);

                // A failed push in this step throws KDBizException. The catch below turns that
                // into a rollback of everything done in this transaction, including the in-place
                // repair that already ran.
                executeGenerateAdjBill(repairObjVOS4GenAdjBill);
                logger.info("FinArBillIssueCallbackService repairFinArTailData is over");
              } catch (Throwable e1) {
                logger.error("FinArBillIssueCallbackService error " + e1.getMessage());
                tx.markRollback();
              }
          }
        catch (Throwable outerError)
          {
            primaryError = outerError; throw outerError;
          } finally {
            if (tx != null) if (primaryError != null) try { tx.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else
                tx.close();
          }
      }

    /**
     * Creates one adjustment receivable bill per source bill for the queued entries. It pushes the
     * selected entries through a conversion rule, rewrites the pushed amounts, saves the results,
     * optionally submits and audits them, and then starts AP coordination and messaging. An empty
     * list returns before any push.
     */
    private void executeGenerateAdjBill(List<NeedRepairObjVO> repairObjVOS) {
        logger.info("FinArBillIssueCallbackService executeGenerateAdjBill, repairObjVOS is " + repairObjVOS);
        if (EmptyUtils.isEmpty(repairObjVOS)) {
            return;
          }

        // Groups the queued entries as bill id, then entry id, then the queued entry. A later
        // entry with the same entry id replaces the earlier one, so each source entry is pushed at
        // most once.
        Map<Long, Map<Long, NeedRepairObjVO>> adjustMap = new HashMap<>(8);
        for (NeedRepairObjVO repairObjVO : repairObjVOS) {
            DynamicObject finArBill = repairObjVO.getFinArBill();
            long finArBillId = finArBill.getLong("id");
            Map<Long, NeedRepairObjVO> entryMap = adjustMap.getOrDefault(Long.valueOf(finArBillId), new HashMap<>(2));
            // getIndex addresses the bill's entry collection by position. The entry id read from
            // that row is the value the pushed rows carry back in e_srcentryid.
            DynamicObject detail = (DynamicObject)finArBill.getDynamicObjectCollection("entry").get(repairObjVO.getIndex());
            long entryId = detail.getLong("id");
            entryMap.put(Long.valueOf(entryId), repairObjVO);
            adjustMap.put(Long.valueOf(finArBillId), entryMap);
          }

        List<DynamicObject> saveFinArBills = new ArrayList<>(1);

        for (Map.Entry<Long, Map<Long, NeedRepairObjVO>> adjustMapEntry : adjustMap.entrySet()) {
            Map<Long, NeedRepairObjVO> entryMap = adjustMapEntry.getValue();
            // One push per source bill, selecting only that bill's queued entries.
            PushArgs pushArgs = getPushArgs(entryMap.values());
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            boolean success = pushResult.isSuccess();
            // A failed push aborts the whole run. The exception carries the bill reports and is
            // caught in repairFinArTailDataSync, which rolls back the transaction.
            if (!success) {
                throw new KDBizException(new ErrorCode(
                    "InvoiceAdjustBill", pushResult.getMessage()), new Object[] {
                    pushResult.getBillReports() });
              }
            // The target bills are built in memory from the push result, using
            // BusinessDataServiceHelper.loadRefence to resolve referenced data. Nothing is stored
            // until the save operation further down.
            IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
            MainEntityType mainType = MetadataServiceHelper.getDataEntityType("ar_finarbill");
            List<DynamicObject> finArBills = pushResult.loadTargetDataObjects(refDataProvider, mainType);
            for (DynamicObject finArBill : finArBills) {
                // Head totals are rebuilt from zero using only the rows that are kept, so they
                // always equal the sums of the rewritten entries.
                BigDecimal priceTaxTotal = BigDecimal.ZERO;
                BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal amountBase = BigDecimal.ZERO;
                BigDecimal tax = BigDecimal.ZERO;
                BigDecimal taxLocAmt = BigDecimal.ZERO;
                BigDecimal adjustamt = BigDecimal.ZERO;
                BigDecimal adjustamtlocal = BigDecimal.ZERO;
                DynamicObjectCollection entryColl = finArBill.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = entryColl.iterator();
                while (iterator.hasNext()) {
                    DynamicObject detail = iterator.next();
                    // e_srcentryid ties each pushed row back to its source entry, which is the key
                    // of entryMap. Rows whose source entry was not queued are removed from the new
                    // bill.
                    long sourceBillId = detail.getLong("e_srcentryid");
                    NeedRepairObjVO repairObjVO = entryMap.get(Long.valueOf(sourceBillId));
                    if (repairObjVO != null) {
                        // Each stored value is the queued issued sum plus whatever the push placed
                        // in that field. For example, a queued transaction tax of 13.01 and a
                        // pushed e_tax of -13.00 give 0.01.
                        BigDecimal diffTax = repairObjVO.getSimIssuedFormTax().add(detail.getBigDecimal("e_tax"));
                        BigDecimal diffTaxLocal = repairObjVO.getSimIssuedTax().add(detail.getBigDecimal("e_taxlocalamt"));

                        BigDecimal diffAmount = repairObjVO.getSimIssuedFormAmount().add(detail.getBigDecimal("e_amount"));
                        BigDecimal diffLocalAmt = repairObjVO.getSimIssuedAmount().add(detail.getBigDecimal("e_localamt"));

                        BigDecimal diffRecAmount = repairObjVO.getSimIssuedTotalFormTaxAmount().add(detail.getBigDecimal("e_recamount"));
                        BigDecimal diffRecLocalAmt = repairObjVO.getSimIssuedTotalTaxAmount().add(detail.getBigDecimal("e_reclocalamt"));
                        detail.set("e_tax", diffTax);
                        detail.set("e_taxlocalamt", diffTaxLocal);
                        detail.set("e_amount", diffAmount);
                        detail.set("e_localamt", diffLocalAmt);
                        detail.set("e_recamount", diffRecAmount);
                        detail.set("e_reclocalamt", diffRecLocalAmt);
                        // The open balances start at the new values: unlock, unsettled and
                        // uninvoiced take the new receivable, while unverified and unconfirmed
                        // take the new amount. The adjustment row is therefore fully open.
                        detail.set("e_unlockamt", diffRecAmount);
                        detail.set("e_unsettleamt", diffRecAmount);
                        detail.set("e_unsettlelocalamt", diffRecLocalAmt);
                        detail.set("e_uninvoicedamt", diffRecAmount);
                        detail.set("e_uninvoicedlocalamt", diffRecLocalAmt);
                        detail.set("e_unverifyamt", diffAmount);
                        detail.set("e_unconfirmamt", diffAmount);
                        priceTaxTotal = priceTaxTotal.add(detail.getBigDecimal("e_recamount"));
                        priceTaxTotalBase = priceTaxTotalBase.add(detail.getBigDecimal("e_reclocalamt"));
                        amount = amount.add(detail.getBigDecimal("e_amount"));
                        amountBase = amountBase.add(detail.getBigDecimal("e_localamt"));
                        tax = tax.add(detail.getBigDecimal("e_tax"));
                        taxLocAmt = taxLocAmt.add(detail.getBigDecimal("e_taxlocalamt"));
                        // Adjustment amounts are summed as the push produced them and are not
                        // rewritten. The head therefore takes whatever the push put in
                        // e_adjustamount and e_adjustlocalamt.
                        adjustamt = adjustamt.add(detail.getBigDecimal("e_adjustamount"));
                        adjustamtlocal = adjustamtlocal.add(detail.getBigDecimal("e_adjustlocalamt"));
                      } else {
                        iterator.remove();
                      }
                  }
                finArBill.set("recamount", priceTaxTotal);
                finArBill.set("reclocalamt", priceTaxTotalBase);
                finArBill.set("amount", amount);
                finArBill.set("localamt", amountBase);
                finArBill.set("tax", tax);
                finArBill.set("taxlocamt", taxLocAmt);
                finArBill.set("unverifyamount", amount);
                finArBill.set("unsettleamount", priceTaxTotal);
                finArBill.set("unsettlelocalamt", priceTaxTotalBase);
                finArBill.set("uninvoicedamt", priceTaxTotal);
                finArBill.set("uninvoicedlocalamt", priceTaxTotalBase);
                finArBill.set("adjustamount", adjustamt);
                finArBill.set("adjustlocalamt", adjustamtlocal);
                // The values COORDINATEADJUST for billsrctype and adjustinv for adjusttype match
                // two of the filters in prepareAdjustBill. That lets a later filter run find this
                // bill for its source entry.
                finArBill.set("billsrctype", BillSrcTypeEnum.COORDINATEADJUST.getValue());

                finArBill.set("adjusttype", "adjustinv");
                saveFinArBills.add(finArBill);
              }
          }
        // If no target bill exists at all, nothing is saved, submitted or messaged.
        if (saveFinArBills.isEmpty()) {
            return;
          }
        // The new bills are stored through the save operation, and OperationHelper.assertResult
        // checks the result before any submit or audit.
        OperationResult saveResult = 
            OperationServiceHelper.executeOperate("save", 
            "ar_finarbill", 
            (DynamicObject[])saveFinArBills.toArray(new DynamicObject[0]), 
            OperateOption.create());
        OperationHelper.assertResult(saveResult);

        // Any StdConfig value other than the exact text "false", including null, keeps auto submit
        // and audit on. Only an explicit "false" skips them, and skips the AP coordination as
        // well.
        if (!"false".equals(
            StdConfig.get("isInvoiceAdjustBillAutoAudit"))) {
            OperateOption option = OperateOption.create();
            // The WF variable is set to "false" on both submit and audit. Their results are only
            // logged, so a failed submit or audit does not stop the run.
            option.setVariableValue("WF", "false");

            List<Object> successPkIds = saveResult.getSuccessPkIds();
            OperationResult submitResult = 
                OperationServiceHelper.executeOperate("submit", 
                "ar_finarbill", 
                successPkIds.toArray(new Object[0]), option);
            logger.info("FinArBillIssueCallbackService executeGenerateAdjBill submitResult is : " + 
                submitResult.getAllErrorOrValidateInfo());

            OperationResult auditResult = 
                OperationServiceHelper.executeOperate("audit", 
                "ar_finarbill", 
                successPkIds.toArray(new Object[0]), option);
            logger.info("FinArBillIssueCallbackService executeGenerateAdjBill auditResult is : " + 
                auditResult.getAllErrorOrValidateInfo());
            // Only ids that passed audit are passed on for AP coordination.
            coordinateApAdjust(auditResult.getSuccessPkIds());
          }
        // Messaging uses every saved id, audited or not. coorApAdjustSendMessage itself keeps only
        // bills that are still in status A or B.
        coorApAdjustSendMessage(saveResult.getSuccessPkIds());
      }

    /**
     * Runs the coordinateapadjust operation on the audited adjustment bills whose source
     * receivable bill came from ap_finapbill. The operation result is only logged.
     */
    private void coordinateApAdjust(List<Object> successPkIds) {
        logger.info("FinArBillIssueCallbackService coordinateApAdjust successPkIds is : " + successPkIds);
        if (ObjectUtils.isEmpty(successPkIds)) {
            return;
          }
        DataSet finArAdjustDataSet = 
          QueryServiceHelper.queryDataSet("query_ar_adjust", 
            "ar_finarbill", 
            "id,sourcebillid", 
            new QFilter[] { new QFilter("id", "in", successPkIds) }, "");

        // Maps each adjustment bill's sourcebillid to the adjustment bill's id. If two adjustment
        // bills share one source, the row read later wins.
        Map<Long, Long> finAr4AdjustIdMap = new HashMap<>(8);
        for (Row row : finArAdjustDataSet) {
            finAr4AdjustIdMap.put(Long.parseLong(row.getString("sourcebillid")), 
              row.getLong("id"));
          }
        finArAdjustDataSet.close();
        DataSet finArDataSet = 
            QueryServiceHelper.queryDataSet("query_fin_ar", 
            "ar_finarbill", 
            "id,sourcebilltype", 
            new QFilter[] { new QFilter("id", "in", finAr4AdjustIdMap.keySet()) }, "");
        // Maps back from source bill id to adjustment id, because the operation runs on the
        // adjustment bills and not on their sources.
        List<Long> needCoordinateApAdjustIds = new ArrayList<>(8);
        for (Row row : finArDataSet) {
            if (
              "ap_finapbill".equals(row.getString("sourcebilltype"))) {
                Long arAdjustIds = finAr4AdjustIdMap.get(row.getLong("id"));
                needCoordinateApAdjustIds.add(arAdjustIds);
              }
          }
        finArDataSet.close();
        logger.info("FinArBillIssueCallbackService coordinateApAdjust needCoordinateApAdjustIds is : " + 
            needCoordinateApAdjustIds);

        if (needCoordinateApAdjustIds.isEmpty()) {
            return;
          }

        OperationResult coordinateapadjustResult = 
            OperationServiceHelper.executeOperate("coordinateapadjust", 
            "ar_finarbill", 
            needCoordinateApAdjustIds.toArray(new Long[0]), 
            OperateOption.create());
        logger.info("FinArBillIssueCallbackService coordinateApAdjust coordinateapadjustResult is : " + 
            coordinateapadjustResult.getAllErrorOrValidateInfo());
      }

    /**
     * Sends one message-center notice to the creators of payable bills linked to the source
     * receivable bills of the given adjustment bills. A payable bill is found in one of two ways:
     * directly from a receivable bill sourced from ap_finapbill, or as a payable bill whose own
     * sourcebillid is the receivable bill.
     */
    private void coorApAdjustSendMessage(List<Object> arAdjustBillIds)
      {
        logger.info("FinArBillIssueCallbackService coorApAdjustSendMessage begin");

        QFilter filter = new QFilter("id", "in", arAdjustBillIds);
        // Only adjustment bills still in status A or B are considered. If none remain, the method
        // returns without any further query.
        filter.and("billstatus", "in", Arrays.asList("A", "B"));
        DynamicObjectCollection arAdjustBills = QueryServiceHelper.query("ar_finarbill", "sourcebillid", new QFilter[] { filter });
        if (arAdjustBills.isEmpty()) {
            return;
          }

        List<Long> finArBillIds = new ArrayList<>(8);
        for (DynamicObject arAdjustBill : arAdjustBills) {
            // The sourcebillid of each adjustment bill names the receivable bill that is looked up
            // next. It is read as text and parsed to a long.
            finArBillIds.add(Long.parseLong(arAdjustBill.getString("sourcebillid")));
          }

        logger.info("FinArBillIssueCallbackService coorApAdjustSendMessage finArBillIds is : " + finArBillIds);

        DataSet finArDataSet = 
          QueryServiceHelper.queryDataSet("query_finar", 
          "ar_finarbill", 
          "id,sourcebillid,sourcebilltype", 
          new QFilter[] { new QFilter("id", "in", finArBillIds) }, "");

        List<Long> apArCoorApIds = new ArrayList<>(8);
        List<Long> arApCoorArIds = new ArrayList<>(8);
        Set<Long> userIds = new HashSet<>(8);

        // Rows are split by origin. A receivable bill sourced from ap_finapbill names its payable
        // bill in sourcebillid; any other receivable bill is used to search for payable bills that
        // name it as their source.
        for (Row arRow : finArDataSet) {
            if (
              "ap_finapbill".equals(arRow.getString("sourcebilltype"))) {
                apArCoorApIds.add(Long.parseLong(arRow.getString("sourcebillid")));
              } else {
                arApCoorArIds.add(arRow.getLong("id"));
              }
          }
        finArDataSet.close();
        Set<String> noticeDiffApBillNos = new HashSet<>(8);
        Set<String> invoiceCodeAndNoMessages = new HashSet<>(8);

        if (!arApCoorArIds.isEmpty()) {
            DataSet finApDataSet = 
              QueryServiceHelper.queryDataSet("query_finap", 
              "ap_finapbill", 
              "creator,billno,inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_srctype", 
              new QFilter[] { new QFilter("sourcebillid", "in", arApCoorArIds) }, "");
            // The query joins inventry, so one payable bill can produce several rows; the sets
            // keep creators and bill numbers unique. Only rows whose i_srctype is "6" add an
            // invoice line.
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
                noticeDiffApBillNos.add(apRow.getString("billno"));
                if (("6"
                  .equals(apRow.getString("inventry.i_srctype")))) {
                    String invoiceNo = apRow.getString("inventry.i_invoiceno");
                    String invoiceCode = apRow.getString("inventry.i_invoicecode");
                    String invoiceCodeAndNoMessage = invoiceCodeAndNoMessage(invoiceNo, invoiceCode);
                    invoiceCodeAndNoMessages.add(invoiceCodeAndNoMessage);
                  }
              }
            finApDataSet.close();
          }

        if (!apArCoorApIds.isEmpty()) {
            DataSet finApDataSet = 
              QueryServiceHelper.queryDataSet("query_finap", 
              "ap_finapbill", 
              "creator,billno,inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_srctype", 
              new QFilter[] { new QFilter("id", "in", apArCoorApIds)}, "");
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
                noticeDiffApBillNos.add(apRow.getString("billno"));
                if (("6"
                  .equals(apRow.getString("inventry.i_srctype")))) {
                    String invoiceNo = apRow.getString("inventry.i_invoiceno");
                    String invoiceCode = apRow.getString("inventry.i_invoicecode");
                    String invoiceCodeAndNoMessage = invoiceCodeAndNoMessage(invoiceNo, invoiceCode);
                    invoiceCodeAndNoMessages.add(invoiceCodeAndNoMessage);
                  }
              }
            finApDataSet.close();
          }
        logger.info("FinArBillIssueCallbackService coorApAdjustSendMessage invoiceCodeAndNoMessages is : " + 
            invoiceCodeAndNoMessages);

        // Here sending depends on having recipients, not on invoice lines, so the message goes out
        // even when no inventry row qualified. sendMessageByNotice works the other way round.
        if (!userIds.isEmpty()) {
            String title = ResManager.loadKDString("内部往来业务开票提醒", 
              "FinArBillIssueCallbackService_6", 
              "fi-ar-mservice", new Object[0]);

            // An extra invoice line built from the FiBotpCallBackService config cache entries is
            // always added, formatted the same way as the per-row lines.
            String invoiceNo = (String)ConfigCache.get("FiBotpCallBackService", "invoiceNo", String.class);
            String invoiceCode = (String)ConfigCache.get("FiBotpCallBackService", "invoiceCode", String.class);
            String invoiceCodeAndNoMessage = invoiceCodeAndNoMessage(invoiceNo, invoiceCode);
            invoiceCodeAndNoMessages.add(invoiceCodeAndNoMessage);
            // The body is the resource text filled with the comma-joined payable bill numbers,
            // followed by one line per distinct invoice line. Because these come from a HashSet,
            // the lines appear in no fixed order.
            String content = String.format(ResManager.loadKDString("您好。内部往来业务财务应付单%1$s所关联的财务应收单已全额开票。为避免往来双方入账差异，请及时关注、处理财务应付单与发票的差异。", 
              "FinArBillIssueCallbackService_2", 
              "fi-ar-mservice", new Object[0]), new Object[] { 
              String.join(",", noticeDiffApBillNos) }) + 
              "\n" + 
              String.join("\n", invoiceCodeAndNoMessages);
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setType("message");
            messageInfo.setTitle(title);
            messageInfo.setContent(content);
            messageInfo.setUserIds(new ArrayList<>(userIds));
            messageInfo.setSenderName(
              ResManager.loadKDString("财务云", 
              "FinArBillIssueCallbackService_1", 
              "fi-ar-mservice", new Object[0]));
            messageInfo.setTag(
              ResManager.loadKDString("必读", 
              "FinArBillIssueCallbackService_0", 
              "fi-ar-mservice", new Object[0]));
            // Delivered on the message center channel, with the nested app id and source both set
            // to ap. The send result is only logged.
            messageInfo.setNotifyType(MessageChannels.MC.getNumber());

            messageInfo.setNestAppid("ap");
            messageInfo.setSource("ap");

            Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(
              Collections.singletonList(messageInfo));
            logger.info("FinArBillIssueCallbackService coorApAdjustSendMessage sendMCMessage result : " + result);
          }
        logger.info("FinArBillIssueCallbackService coorApAdjustSendMessage end");
      }

    /**
     * Picks one of three resource formats. Code-only is used when the number is empty and the code
     * is not; number-only when the code is empty and the number is not. The combined format is
     * used otherwise, including when both are empty.
     */
    private String invoiceCodeAndNoMessage(String invoiceNo, String invoiceCode) {
        String invoiceCodeAndNoMessage = null;
        if ((ObjectUtils.isEmpty(invoiceNo)) && (!ObjectUtils.isEmpty(invoiceCode)))
            invoiceCodeAndNoMessage = String.format(ResManager.loadKDString("发票代码：%1$s", "FinArBillIssueCallbackService_5", "fi-ar-mservice", new Object[0]), new Object[] { invoiceCode });
        else if ((!ObjectUtils.isEmpty(invoiceNo)) && (ObjectUtils.isEmpty(invoiceCode)))
            invoiceCodeAndNoMessage = String.format(ResManager.loadKDString("发票号码：%1$s", "FinArBillIssueCallbackService_4", "fi-ar-mservice", new Object[0]), new Object[] { invoiceNo });
        else
          invoiceCodeAndNoMessage = String.format(ResManager.loadKDString("发票号码：%1$s，发票代码：%2$s", "FinArBillIssueCallbackService_3", "fi-ar-mservice", new Object[0]), new Object[] { invoiceNo, invoiceCode });
        return invoiceCodeAndNoMessage;
      }

    /**
     * Builds push arguments from receivable bill to receivable bill with a fixed conversion rule
     * id, selecting each queued entry by bill id, entry id and the entry key. bos_max_push_rows is
     * set to the value of ArApHelper.getMaxPushRows.
     */
    private PushArgs getPushArgs(Collection<NeedRepairObjVO> items) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(64);
        for (NeedRepairObjVO repairObjVO : items) {
            ListSelectedRow row = new ListSelectedRow();
            DynamicObject finArBill = repairObjVO.getFinArBill();
            DynamicObject detail = (DynamicObject)finArBill.getDynamicObjectCollection("entry").get(repairObjVO.getIndex());
            row.setPrimaryKeyValue(finArBill.get("id"));
            row.setEntryPrimaryKeyValue(detail.get("id"));
            row.setEntryEntityKey("entry");
            selectedRows.add(row);
          }
        logger.info("FinArBillIssueCallbackService.getPushArgs selectedRows " + selectedRows.size());
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ar_finarbill");
        args.setTargetEntityNumber("ar_finarbill");
        args.setSelectedRows(selectedRows);
        args.setRuleId("646772185041512448");

        args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
        return args;
      }

    /**
     * Returns reason messages keyed by receivable bill id and, when both lists are given, queues
     * the entries that need work. When either list is null, nothing is queued and a check against
     * ar_invoice runs. It also stores org parameters and revenue-confirmation bills in instance
     * fields that executeRepairTailData reads. A bill whose org has no parameters is skipped with
     * no message. So is a bill booked before its org's close date when ar026_type is not "1".
     */
    public Map<Long, String> filterNeedRepairFinAr(DynamicObject[] finArBills, List<NeedRepairObjVO> repairObjVOS4AdjSrcBill, List<NeedRepairObjVO> repairObjVOS4GenAdjBill)
      {
        Map<Long, String> msgMap = new HashMap<>(finArBills.length);
        // An empty array returns an empty map before either instance field is touched.
        if (EmptyUtils.isEmpty(finArBills)) {
            return msgMap;
          }
        List<Long> finArOrgIds = new ArrayList<>(finArBills.length);
        List<Long> finArEntryIds = new ArrayList<>(finArBills.length);
        Set<Long> finArIds = new HashSet<>(finArBills.length);
        for (DynamicObject finArBill : finArBills) {
            finArOrgIds.add(Long.valueOf(finArBill.getLong("org.id")));
            finArIds.add(Long.valueOf(finArBill.getLong("id")));
            DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");
            List<Long> rowIds = entry.stream().map(row -> {
                return Long.valueOf(row.getLong("id"));
              }).collect(Collectors.toList());
            if (EmptyUtils.isNotEmpty(rowIds))
              finArEntryIds.addAll(rowIds);
          }
        // Parameters for every bill's org are fetched up front. The new map replaces the field's
        // previous contents, so each call discards the state left by an earlier call.
        this.orgIdParamMap = SystemParameterHelper.batchGetAppParameters(Boolean.TRUE, finArOrgIds, new String[] { "ar_026", "ar_005", "ar026_type" });

        // True only when the caller supplies both lists. In that case entries are queued and the
        // ar_invoice check below is skipped.
        boolean isOnlyFilter = (repairObjVOS4GenAdjBill != null) && (repairObjVOS4AdjSrcBill != null);
        if (!isOnlyFilter) {
            // Any receivable bill already used as a source on an ar_invoice entry gets a message.
            // The bill still goes through the checks below: a later message for it overwrites this
            // one, and queuing an entry removes it.
            DynamicObjectCollection invoiceColl = 
              QueryServiceHelper.query("ar_invoice", 
              "entry.e_sourcebillid", 
              new QFilter[] { new QFilter("entry.e_sourcebillid", "in", finArIds) });
            if (!invoiceColl.isEmpty()) {
                for (DynamicObject invoice : invoiceColl) {
                    msgMap.put(Long.valueOf(invoice.getLong("entry.e_sourcebillid")), 
                      ResManager.loadKDString("此功能仅支持财务应收单下推开票申请单开票的流程。", "ArFin4InvoiceAdjustValidator_0", "fi-ar-mservice", new Object[0]));
                  }
              }
          }
        // Existing adjustment bills keyed by the entry they adjust. A hit for any entry makes the
        // filter report the whole bill as already adjusted.
        Map<Long, DynamicObject> adjustMap = prepareAdjustBill(finArOrgIds, finArIds, finArEntryIds);
        // Loaded after the parameters because prepareRevcfmBills keeps only bills whose org has
        // ar_005 set to true.
        this.prepareRevcfmBillMap = prepareRevcfmBills(finArIds);
        // Maps each receivable entry id to the sim_original_bill item ids linked to it through
        // conversion. getRecordEntryIdOriginalMap adds write-off links to this same map further
        // down.
        Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap("ar_finarbill", "entry", 
          finArEntryIds.toArray(new Long[0]), "sim_original_bill");

        // Captured before the write-off links are added, so these sets hold only ids linked by
        // conversion. Later checks use them to tell conversion links apart from write-off links.
        Set<Long> botpExistOriIdSet = new HashSet<>(targetRowIdsMap.size());
        Set<Long> botpExistFinArEntryIdSet = new HashSet<>(targetRowIdsMap.size());
        for (Map.Entry<Long, Set<Long>> entry : targetRowIdsMap.entrySet()) {
            Long arId = entry.getKey();
            Set<Long> originalIdSet = entry.getValue();
            if (arId != null) {
                botpExistFinArEntryIdSet.add(arId);
              }
            if (!ObjectUtils.isEmpty(originalIdSet)) {
                botpExistOriIdSet.addAll(originalIdSet);
              }
          }

        // Changes targetRowIdsMap: each write-off record adds its assbillentryid under its
        // receivable entry, so later lookups see both kinds of link.
        Map<Long, Set<DynamicObject>> recordEntryIdOriginalMap = getRecordEntryIdOriginalMap(
          finArEntryIds, targetRowIdsMap);
        // The inverse of targetRowIdsMap once the write-off links are in: each linked id maps to
        // every receivable entry id that points at it. Two or more entries mean the linked row is
        // shared.
        Map<Long, Set<Long>> oriEntryIdWithArIdSetMap = new HashMap<>(8);
        for (Map.Entry<Long, Set<Long>> entry : targetRowIdsMap.entrySet()) {
            for (Long oriEntryId : entry.getValue()) {
                Set<Long> arIdSet = oriEntryIdWithArIdSetMap.getOrDefault(oriEntryId, new HashSet<>(8));
                arIdSet.add(entry.getKey());
                oriEntryIdWithArIdSetMap.put(oriEntryId, arIdSet);
              }
          }
        logger.info("FinArBillIssueCallbackService targetRowIdsMap size is : " + targetRowIdsMap.size());

        // Loads the sim rows for every linked id. A linked id with no sim row simply has no entry
        // in the map, and the sum loop skips it.
        Map<Long, DynamicObject> simEntryObjMap = prepareSimBills(targetRowIdsMap);
        // Rewrites the loaded sim rows in memory from the write-off records. Nothing is saved; the
        // changed values only feed the sums below.
        updateSimEntryObj(simEntryObjMap, recordEntryIdOriginalMap, botpExistOriIdSet);

        // Close date per org. A date later than the bill's bookdate filters the bill out without a
        // message unless the org uses adjustment bills.
        Map<Long, Date> closeCountDateMap = getOrgCloseCountDate(finArOrgIds);
        for (DynamicObject finArBill : finArBills) {
            List<NeedRepairObjVO> repairObjList = new ArrayList<>(2);
            boolean isNoRepair = false;
            long orgId = finArBill.getLong("org.id");
            long finArBillId = finArBill.getLong("id");
            Map<String, Object> paramMap = this.orgIdParamMap.get(Long.valueOf(orgId));

            if (!ObjectUtils.isEmpty(paramMap)) {
                // ar026_type "1" routes the org's entries to the adjustment-bill list and skips
                // the close-date, voucher and settlement checks.
                boolean isGenAdjBill = "1".equals(paramMap.get("ar026_type"));

                if (!isGenAdjBill) {
                    Date closeDate = closeCountDateMap.get(Long.valueOf(orgId));

                    if ((closeDate != null) && (closeDate.compareTo(finArBill.getDate("bookdate")) > 0)) {
                        logger.info("FinArBillIssueCallbackService is filtered , because by closeDate ;");
                        continue;
                      }
                  }
                Object ar026 = paramMap.get("ar_026");
                DynamicObject revcfmBill = this.prepareRevcfmBillMap.get(Long.valueOf(finArBillId));

                // ar_026 must be Boolean true. A null or false value stops the bill with a message
                // saying the parameter is not enabled.
                if ((ar026 == null) || (!(Boolean) ar026))
                  {
                    logger.info("FinArBillIssueCallbackService is filtered , because ar_026 is : " + ar026);

                    msgMap.put(Long.valueOf(finArBillId), 
                      ResManager.loadKDString("结算组织未启用“是否根据发票调差”的参数，不能调差。", "ArFin4InvoiceAdjustValidator_1", "fi-ar-mservice", new Object[0]));

                  }
                else {
                        // Only bills whose base currency number is CNY can go further; any other
                        // currency gets a message and the bill is skipped.
                        String currecyNo = finArBill.getString("basecurrency.number");
                        if (!"CNY".equals(currecyNo)) {
                            msgMap.put(Long.valueOf(finArBillId), 
                              ResManager.loadKDString("财务应收单本位币的货币代码非CNY，不能调差。", "ArFin4InvoiceAdjustValidator_2", "fi-ar-mservice", new Object[0]));
                            continue;
                          }

                        // The in-place path refuses a bill that already has a voucher, or whose
                        // revenue-confirmation bill has one. The adjustment-bill path skips both
                        // of these checks.
                        if (!isGenAdjBill) {
                            if (finArBill.getBoolean("isvoucher"))
                              {
                                logger.info("FinArBillIssueCallbackService is filtered , because finArBill isvoucher is true");

                                msgMap.put(Long.valueOf(finArBillId), 
                                  ResManager.loadKDString("财务应收单已生成凭证，不能调差。", "ArFin4InvoiceAdjustValidator_3", "fi-ar-mservice", new Object[0]));

                                continue;
                              }
                            if ((revcfmBill != null) && (revcfmBill.getBoolean("isvoucher")))
                              {
                                logger.info("FinArBillIssueCallbackService is filtered , because revcfmBill isvoucher is true");

                                msgMap.put(Long.valueOf(finArBillId), 
                                  ResManager.loadKDString("财务应收单通过系统参数“应收收入同时确认”自动生成的收入确认单已生成凭证，不能调差。", "ArFin4InvoiceAdjustValidator_4", "fi-ar-mservice", new Object[0]));

                                continue;
                              }
                          }
                        // Fully invoiced means a zero uninvoiced amount and an invoiced amount
                        // equal to the receivable amount; anything else ends with the
                        // not-fully-invoiced message. compareTo ignores scale, so 100.0 and 100.00
                        // count as equal.
                        if (BigDecimal.ZERO.compareTo(finArBill.getBigDecimal("uninvoicedamt")) == 0 && finArBill.getBigDecimal("invoicedamt").compareTo(finArBill.getBigDecimal("recamount")) == 0)
                          {
                            // A bill with ispremium set gets a message instead of entry
                            // processing.
                            if (!finArBill.getBoolean("ispremium")) {
                                DynamicObjectCollection arEntry = finArBill.getDynamicObjectCollection("entry");
                                for (int i = 0; i < arEntry.size(); i++) {
                                    DynamicObject detail = (DynamicObject)arEntry.get(i);
                                    long finArEntryId = detail.getLong("id");
                                    // An existing adjustment for any one entry stops the whole
                                    // bill: isNoRepair is set and the entry loop ends, so no entry
                                    // of this bill is queued.
                                    DynamicObject adjustBill = adjustMap.get(Long.valueOf(finArEntryId));
                                    if (adjustBill != null) {
                                        msgMap.put(Long.valueOf(finArBillId), 
                                          ResManager.loadKDString("财务应收单已根据发票差异生成应收调整单，无需调差。", "ArFin4InvoiceAdjustValidator_7", 
                                          "fi-ar-mservice", new Object[0]));
                                        isNoRepair = true;
                                        break;
                                      }

                                    // Three sums in the transaction currency (the Form values) and
                                    // three in the local currency, built from every row linked to
                                    // this entry.
                                    BigDecimal simIssuedAmount = BigDecimal.ZERO;
                                    BigDecimal simIssuedTax = BigDecimal.ZERO;
                                    BigDecimal simIssuedTotalTaxAmount = BigDecimal.ZERO;

                                    BigDecimal simIssuedLocalAmt = BigDecimal.ZERO;
                                    BigDecimal simIssuedLocalTax = BigDecimal.ZERO;
                                    BigDecimal simIssuedTotalTaxLocalAmt = BigDecimal.ZERO;

                                    BigDecimal eRecAmount = detail.getBigDecimal("e_recamount");
                                    BigDecimal eRecLocalAmt = detail.getBigDecimal("e_reclocalamt");

                                    Set<Long> simEntryIds = targetRowIdsMap.get(Long.valueOf(finArEntryId));
                                    if (EmptyUtils.isNotEmpty(simEntryIds)) {
                                        for (Long simEntryId : simEntryIds) {
                                            DynamicObject simEntryObj = simEntryObjMap.get(simEntryId);
                                            if (simEntryObj == null) {
                                                continue;
                                              }
                                            // A linked row counts as fully issued when
                                            // issuedamount plus amountdeviation equals its amount.
                                            // A row that is not fully issued blocks the bill
                                            // unless its validstate is "0" and its closestatus is
                                            // "1". For example, amount 113 with issued 112.99 and
                                            // deviation 0.01 gives 113, so the row passes.
                                            BigDecimal tempAmt = simEntryObj.getBigDecimal("issuedamount")
                                              .add(simEntryObj.getBigDecimal("amountdeviation"));
                                            String validState = simEntryObj.getString("validstate");
                                            String closeState = simEntryObj.getString("closestatus");
                                            BigDecimal entryAmount = simEntryObj.getBigDecimal("amount");
                                            if ((entryAmount.compareTo(tempAmt) != 0) && (
                                              (!"0".equals(validState)) || (
                                              (!"1".equals(closeState)))))
                                              {
                                                isNoRepair = true;
                                                break;
                                              }
                                            logger.info("FinArBillIssueCallbackService tempAmt  is : " + tempAmt);
                                            // With an exrate of 1, the issued fields feed both
                                            // sets of sums. Any other rate takes the transaction
                                            // sums from the from* fields, while the local sums
                                            // always come from the issued fields.
                                            BigDecimal exrate = simEntryObj.getBigDecimal("exrate");
                                            Set<Long> arIdSet = oriEntryIdWithArIdSetMap.get(simEntryId);
                                            logger.info("FinArBillIssueCallbackService oriEntryIdWithArIdListMap  is : " + 
                                              oriEntryIdWithArIdSetMap);

                                            // This branch handles a linked row shared by several
                                            // receivable entries. If both the entry and the row
                                            // are conversion-linked, the whole row's amounts are
                                            // added and the loop moves to the next row. Otherwise
                                            // only write-off records of this entry contribute.
                                            if ((arIdSet != null) && (arIdSet.size() > 1))
                                              {
                                                if ((botpExistFinArEntryIdSet.contains(Long.valueOf(finArEntryId))) && (botpExistOriIdSet.contains(simEntryId)))
                                                  {
                                                    if (BigDecimal.ONE.compareTo(exrate) == 0) {
                                                        simIssuedAmount = simIssuedAmount.add(simEntryObj.getBigDecimal("issuedamount"));
                                                        simIssuedTax = simIssuedTax.add(simEntryObj.getBigDecimal("issuedtax"));
                                                        simIssuedTotalTaxAmount = simIssuedTotalTaxAmount.add(simEntryObj.getBigDecimal("issuedtotaltaxamount"));
                                                      } else {
                                                        simIssuedAmount = simIssuedAmount.add(simEntryObj.getBigDecimal("fromissuedamount"));
                                                        simIssuedTax = simIssuedTax.add(simEntryObj.getBigDecimal("fromissuedtax"));
                                                        simIssuedTotalTaxAmount = simIssuedTotalTaxAmount.add(simEntryObj.getBigDecimal("fromissuedtaxamount"));
                                                      }
                                                    simIssuedLocalAmt = simIssuedLocalAmt.add(simEntryObj.getBigDecimal("issuedamount"));
                                                    simIssuedLocalTax = simIssuedLocalTax.add(simEntryObj.getBigDecimal("issuedtax"));
                                                    simIssuedTotalTaxLocalAmt = simIssuedTotalTaxLocalAmt.add(simEntryObj.getBigDecimal("issuedtotaltaxamount"));

                                                    continue;
                                                  }

                                                // Only records whose billentryid equals this entry
                                                // are summed. When asscurrency equals
                                                // assbasecurrency, the local record amounts fill the
                                                // transaction sums too. The local sums always use
                                                // the local fields.
                                                Set<DynamicObject> oriEntryRecordSet = recordEntryIdOriginalMap.get(simEntryId);

                                                for (DynamicObject oriEntryRecord : oriEntryRecordSet) {
                                                    Long verifyRecordArEntryId = Long.valueOf(oriEntryRecord.getLong("entry.billentryid"));

                                                    if (verifyRecordArEntryId.equals(Long.valueOf(finArEntryId))) {
                                                        BigDecimal recordAmount = oriEntryRecord.getBigDecimal("entry.assverifyamt");

                                                        BigDecimal recordTax = oriEntryRecord.getBigDecimal("entry.assverifytax");

                                                        BigDecimal recordPriceTax = oriEntryRecord.getBigDecimal("entry.assverifypricetax");

                                                        BigDecimal recordLocAmount = oriEntryRecord.getBigDecimal("entry.assverifylocamt");

                                                        BigDecimal recordLocTax = oriEntryRecord.getBigDecimal("entry.assverifyloctax");

                                                        BigDecimal recordLocPriceTax = oriEntryRecord.getBigDecimal("entry.assverifylocpricetax");

                                                        long currency = oriEntryRecord.getLong("entry.asscurrency");
                                                        long baseCurrency = oriEntryRecord.getLong("entry.assbasecurrency");
                                                        boolean isSameCurr = currency == baseCurrency;
                                                        if (isSameCurr) {
                                                            simIssuedAmount = simIssuedAmount.add(recordLocAmount);
                                                            simIssuedTax = simIssuedTax.add(recordLocTax);
                                                            simIssuedTotalTaxAmount = simIssuedTotalTaxAmount.add(recordLocPriceTax);
                                                          } else {
                                                            simIssuedAmount = simIssuedAmount.add(recordAmount);
                                                            simIssuedTax = simIssuedTax.add(recordTax);
                                                            simIssuedTotalTaxAmount = simIssuedTotalTaxAmount.add(recordPriceTax);
                                                          }
                                                        simIssuedLocalAmt = simIssuedLocalAmt.add(recordLocAmount);
                                                        simIssuedLocalTax = simIssuedLocalTax.add(recordLocTax);
                                                        simIssuedTotalTaxLocalAmt = simIssuedTotalTaxLocalAmt
                                                          .add(recordLocPriceTax);
                                                      }
                                                  }
                                              } else {
                                                // A row linked to this entry alone adds its amounts
                                                // in full.
                                                if (BigDecimal.ONE.compareTo(exrate) == 0) {
                                                    simIssuedAmount = simIssuedAmount.add(simEntryObj.getBigDecimal("issuedamount"));
                                                    simIssuedTax = simIssuedTax.add(simEntryObj.getBigDecimal("issuedtax"));
                                                    simIssuedTotalTaxAmount = simIssuedTotalTaxAmount.add(simEntryObj.getBigDecimal("issuedtotaltaxamount"));
                                                  } else {
                                                    simIssuedAmount = simIssuedAmount.add(simEntryObj.getBigDecimal("fromissuedamount"));
                                                    simIssuedTax = simIssuedTax.add(simEntryObj.getBigDecimal("fromissuedtax"));
                                                    simIssuedTotalTaxAmount = simIssuedTotalTaxAmount.add(simEntryObj.getBigDecimal("fromissuedtaxamount"));
                                                  }
                                                simIssuedLocalAmt = simIssuedLocalAmt.add(simEntryObj.getBigDecimal("issuedamount"));
                                                simIssuedLocalTax = simIssuedLocalTax.add(simEntryObj.getBigDecimal("issuedtax"));
                                                simIssuedTotalTaxLocalAmt = simIssuedTotalTaxLocalAmt.add(simEntryObj.getBigDecimal("issuedtotaltaxamount"));
                                              }
                                          }
                                      }
                                    // Reached after a blocking linked row. The bill gets the
                                    // message that the downstream invoice application is not fully
                                    // invoiced, and no further entry is examined.
                                    if (isNoRepair) {
                                        msgMap.put(Long.valueOf(finArBillId), 
                                          ResManager.loadKDString("财务应收单下游开票申请单未完全开票，不能调差。", "ArFin4InvoiceAdjustValidator_8", "fi-ar-mservice", new Object[0]));
                                        break;
                                      }

                                    // In-place path only. If the issued total including tax is
                                    // below the amount already settled on the entry, the entry is
                                    // skipped with a message, while other entries are still
                                    // examined and can be queued. For example, issued 100 against
                                    // settled 100.01 is skipped.
                                    if (!isGenAdjBill) {
                                        BigDecimal eSettledAmt = detail.getBigDecimal("e_settledamt");
                                        if (simIssuedTotalTaxAmount.compareTo(eSettledAmt) < 0) {
                                            logger.info(String.format(
                                              "FinArBillIssueCallbackService is filtered,simIssuedTotalTaxAmount is [%s],eSettledAmt is [%s]", new Object[] { simIssuedTotalTaxAmount, eSettledAmt }));

                                            msgMap.put(Long.valueOf(finArBillId), 
                                              ResManager.loadKDString("财务应收单已全部结算，不能调差。", "ArFin4InvoiceAdjustValidator_9", "fi-ar-mservice", new Object[0]));

                                            continue;
                                          }
                                      }
                                    BigDecimal eAmount = detail.getBigDecimal("e_amount");
                                    BigDecimal eLocalAmount = detail.getBigDecimal("e_localamt");
                                    BigDecimal eTax = detail.getBigDecimal("e_tax");

                                    // When all five sums equal the entry's own values, there is no
                                    // tail difference. Local tax is not part of this comparison.
                                    if ((eAmount.compareTo(simIssuedAmount) == 0) && (eTax
                                      .compareTo(simIssuedTax) == 0) && (eRecAmount
                                      .compareTo(simIssuedTotalTaxAmount) == 0) && (eLocalAmount
                                      .compareTo(simIssuedLocalAmt) == 0) && (eRecLocalAmt
                                      .compareTo(simIssuedTotalTaxLocalAmt) == 0)) {
                                        logger.info(String.format(
                                          "FinArBillIssueCallbackService is filtered,eAmount is [%s],eTax is [%s],eRecAmount is [%s],simIssuedAmount is [%s],simIssuedTax is [%s],simIssuedTotalTaxAmount is [%s]", new Object[] { eAmount, eTax, eRecAmount, simIssuedAmount, simIssuedTax, simIssuedTotalTaxAmount }));

                                        msgMap.put(Long.valueOf(finArBillId), 
                                          ResManager.loadKDString("财务应收单与发票没有尾差，无需调差。", "ArFin4InvoiceAdjustValidator_10", "fi-ar-mservice", new Object[0]));

                                      }
                                    else if (simIssuedAmount.compareTo(BigDecimal.ZERO) == 0 && simIssuedTax
                                      .compareTo(BigDecimal.ZERO) == 0 && simIssuedLocalAmt
                                      .compareTo(BigDecimal.ZERO) == 0 && simIssuedLocalTax
                                      .compareTo(BigDecimal.ZERO) == 0) {
                                        logger.info("FinArBillIssueCallbackService is filtered, zero bill.");
                                        msgMap.put(Long.valueOf(finArBillId), 
                                          ResManager.loadKDString("财务应收单与发票没有尾差，无需调差。", "ArFin4InvoiceAdjustValidator_10", "fi-ar-mservice", new Object[0]));

                                      }
                                    else {
                                        // Local sums go to the plain setters and transaction sums
                                        // to the Form setters. index is the entry's position in
                                        // this bill's entry collection, which later steps use to
                                        // find the row again.
                                        NeedRepairObjVO repairObjVO = new NeedRepairObjVO();
                                        repairObjVO.setFinArBill(finArBill);
                                        repairObjVO.setIndex(i);
                                        repairObjVO.setSimIssuedAmount(simIssuedLocalAmt);
                                        repairObjVO.setSimIssuedTax(simIssuedLocalTax);
                                        repairObjVO.setSimIssuedTotalTaxAmount(simIssuedTotalTaxLocalAmt);

                                        repairObjVO.setSimIssuedFormAmount(simIssuedAmount);
                                        repairObjVO.setSimIssuedFormTax(simIssuedTax);
                                        repairObjVO.setSimIssuedTotalFormTaxAmount(simIssuedTotalTaxAmount);

                                        repairObjList.add(repairObjVO);
                                      }
                                  }
                                // Only a bill without a blocking condition can queue entries.
                                // Queuing at least one entry clears any message set for earlier
                                // entries of the same bill; a bill with nothing queued keeps its
                                // last message.
                                if (!isNoRepair) {
                                    if (!repairObjList.isEmpty()) {
                                        msgMap.remove(Long.valueOf(finArBillId));
                                      }
                                    // Without both lists the bill is only checked, and the entries
                                    // built above are dropped.
                                    if (!isOnlyFilter) {
                                        continue;
                                      }
                                    if (isGenAdjBill)
                                      repairObjVOS4GenAdjBill.addAll(repairObjList);
                                    else
                                      repairObjVOS4AdjSrcBill.addAll(repairObjList); 
                                  } continue;
                              }
                            logger.info("FinArBillIssueCallbackService is filtered , because ispremium is true");

                            msgMap.put(Long.valueOf(finArBillId), 
                              ResManager.loadKDString("财务应收单为质保金单据，无需调差。", "ArFin4InvoiceAdjustValidator_6", "fi-ar-mservice", new Object[0]));

                            continue;
                          }

                        logger.info("FinArBillIssueCallbackService is filtered,Because not fully invoiced");

                        msgMap.put(Long.valueOf(finArBillId), 
                          ResManager.loadKDString("财务应收单未完全开票，不能调差。", "ArFin4InvoiceAdjustValidator_5", "fi-ar-mservice", new Object[0]));
                  }
              }
          }
        return msgMap;
      }

    /**
     * Finds adjustment receivable bills already generated for the given entries. A match needs the
     * same orgs, e_srcid and e_srcentryid pointing at the given bills and entries, billsrctype
     * COORDINATEADJUST, billtype number arfin_borrowar_BT_S, adjusttype adjustinv, and
     * hadwrittenoff false. Results are keyed by source entry id; when several rows share one id,
     * the last row wins.
     */
    private Map<Long, DynamicObject> prepareAdjustBill(List<Long> finArOrgIds, Set<Long> finArIds, List<Long> finArEntryIds)
      {
        DynamicObjectCollection adjustBillColl = 
          QueryServiceHelper.query("ar_finarbill", 
          "entry.e_srcid,entry.e_srcentryid", 
          new QFilter[] { new QFilter("org.id", "in", finArOrgIds), 
          new QFilter("entry.e_srcid", "in", finArIds), 
          new QFilter("entry.e_srcentryid", "in", finArEntryIds), 
          new QFilter("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue()), 
          new QFilter("billtype.number", "=", "arfin_borrowar_BT_S"), new QFilter("adjusttype", "=", "adjustinv"), new QFilter("hadwrittenoff", "=", Boolean.FALSE) });

        return (Map)adjustBillColl.stream()
          .collect(

          Collectors.toMap(
          bill -> 
          Long.valueOf(bill.getLong("entry.e_srcentryid")), 
          bill -> bill, (m, n) -> n));
      }

    /**
     * Rewrites each queued entry in place so its amounts equal the issued sums. The differences
     * are carried into the bill head, the payment plan rows, the revenue-confirmation bill and the
     * write-off records. Requires filterNeedRepairFinAr to have run on this instance. Snapshots
     * are logged before and after, the changed objects are saved, and notices are then sent.
     */
    protected void executeRepairTailData(List<NeedRepairObjVO> repairObjVOS)
      {
        if (EmptyUtils.isEmpty(repairObjVOS)) {
            return;
          }
        // Write-off records for the queued bills, keyed by receivable bill id. One record appears
        // under every bill id its entries mention.
        Map<Long, Set<DynamicObject>> arOriginalMap = prepareArOriginalRecords(repairObjVOS);

        Map<Long, DynamicObject> needToSaveFinArBillMap = new HashMap<>(repairObjVOS.size());
        Map<Long, DynamicObject> needToSaveRevcfmBillMap = new HashMap<>(this.prepareRevcfmBillMap.size());
        Map<Long, DynamicObject> needToSaveArOriginalRecordMap = new HashMap<>(arOriginalMap.size());
        // Before-snapshots of the bills, of every revenue-confirmation bill held by the instance
        // and of the write-off records, all taken before any value is changed.
        addFinArBillDiffLog(repairObjVOS, true);
        addArRevcfmBillDiffLog(
          (DynamicObject[])this.prepareRevcfmBillMap.values().toArray(new DynamicObject[0]), true);
        addArOriginalRecordDiffLog(arOriginalMap, true);
        for (NeedRepairObjVO repairObjVO : repairObjVOS) {
            DynamicObject finArBill = repairObjVO.getFinArBill();
            long finArBillId = finArBill.getLong("id");
            long orgId = finArBill.getLong("org.id");
            DynamicObject revcfmBill = this.prepareRevcfmBillMap.get(Long.valueOf(finArBillId));
            Set<DynamicObject> arOriginalSet = arOriginalMap.get(Long.valueOf(finArBillId));
            // Read before this entry changes the head, but after any earlier queued entry of the
            // same bill has changed it, because all of that bill's entries share one bill object.
            // The plan-row shares below are computed against this value.
            BigDecimal oldHeadRecAmount = finArBill.getBigDecimal("recamount");
            BigDecimal oldHeadRecLocalAmt = finArBill.getBigDecimal("reclocalamt");
            // Amount precision of the currency and of the base currency, each defaulting to 2.
            // They are used only to round the plan-row shares.
            int precision = 2;
            DynamicObject currency = finArBill.getDynamicObject("currency");
            if (currency != null) {
                precision = currency.getInt("amtprecision");
              }
            int basePrecision = 2;
            DynamicObject baseCurrency = finArBill.getDynamicObject("basecurrency");
            if (baseCurrency != null) {
                basePrecision = baseCurrency.getInt("amtprecision");
              }
            // Skips the entry when the transaction sums disagree: the total including tax must
            // equal amount plus tax. For example, 100.00 + 13.00 with a total of 113.00 proceeds,
            // while a total of 113.01 leaves the entry untouched.
            if (repairObjVO.getSimIssuedTotalFormTaxAmount().compareTo(
              repairObjVO.getSimIssuedFormAmount()
              .add(repairObjVO.getSimIssuedFormTax())) != 0) {
                continue;
              }
            DynamicObject detail = (DynamicObject)finArBill.getDynamicObjectCollection("entry").get(repairObjVO.getIndex());
            // Each difference is the issued sum minus the entry's current value. For example,
            // e_amount 100.00 and an issued amount of 100.01 give a diffAmount of 0.01, which is
            // then added to the head and the dependent balances.
            BigDecimal diffAmount = repairObjVO.getSimIssuedFormAmount().subtract(detail.getBigDecimal("e_amount"));

            BigDecimal diffTax = repairObjVO.getSimIssuedFormTax().subtract(detail.getBigDecimal("e_tax"));
            BigDecimal diffTaxLocal = repairObjVO.getSimIssuedTax().subtract(detail.getBigDecimal("e_taxlocalamt"));

            BigDecimal diffRecAmount = repairObjVO.getSimIssuedTotalFormTaxAmount().subtract(detail.getBigDecimal("e_recamount"));
            BigDecimal diffLocalAmt = repairObjVO.getSimIssuedAmount().subtract(detail.getBigDecimal("e_localamt"));
            BigDecimal diffRecLocalAmt = repairObjVO.getSimIssuedTotalTaxAmount().subtract(detail.getBigDecimal("e_reclocalamt"));

            detail.set("e_amount", repairObjVO.getSimIssuedFormAmount());
            detail.set("e_tax", repairObjVO.getSimIssuedFormTax());

            detail.set("e_taxlocalamt", repairObjVO.getSimIssuedTax());
            detail.set("e_localamt", repairObjVO.getSimIssuedAmount());
            Map<String, Object> paramMap = this.orgIdParamMap.get(Long.valueOf(orgId));
            // When ar_005 is true and nothing is confirmed yet, the unconfirmed amount becomes the
            // new amount; if something is already confirmed, the confirmed amount does. When
            // ar_005 is false, unconfirmed and unverified become the new amount minus what is
            // confirmed or verified, but only when that is positive, and the head unverified
            // amount moves by diffAmount in the same case. A null ar_005 leaves all of them
            // unchanged.
            if (!ObjectUtils.isEmpty(paramMap)) {
                Object ar005 = paramMap.get("ar_005");
                if (ar005 != null) {
                    BigDecimal confirmedAmt = detail.getBigDecimal("e_confirmedamt");
                    if ((Boolean) ar005) {
                        if (BigDecimal.ZERO.compareTo(confirmedAmt) == 0)
                          detail.set("e_unconfirmamt", repairObjVO.getSimIssuedFormAmount());
                        else
                          detail.set("e_confirmedamt", repairObjVO.getSimIssuedFormAmount());
                      } else {
                        // e_amount already holds the new value here, because it was set just
                        // above.
                        BigDecimal amount = detail.getBigDecimal("e_amount");
                        BigDecimal verifiedAmt = detail.getBigDecimal("e_verifiedamt");
                        if (amount.compareTo(confirmedAmt) > 0) {
                            detail.set("e_unconfirmamt", amount.subtract(confirmedAmt));
                          }
                        if (amount.compareTo(verifiedAmt) > 0) {
                            detail.set("e_unverifyamt", amount.subtract(verifiedAmt));
                            finArBill.set("unverifyamount", finArBill.getBigDecimal("unverifyamount").add(diffAmount));
                          }
                      }
                  }
              }
            // Head amounts and tax move by the entry differences instead of being recomputed, so
            // other entries' contributions stay as they are.
            BigDecimal headAmount = finArBill.getBigDecimal("amount").add(diffAmount);
            BigDecimal headLocalAmt = finArBill.getBigDecimal("localamt").add(diffLocalAmt);
            finArBill.set("amount", headAmount);
            finArBill.set("localamt", headLocalAmt);

            finArBill.set("tax", finArBill.getBigDecimal("tax").add(diffTax));
            finArBill.set("taxlocamt", finArBill.getBigDecimal("taxlocamt").add(diffTaxLocal));

            // Receivable-side fields change only when the total including tax differs in the
            // transaction or local currency.
            if ((BigDecimal.ZERO.compareTo(diffRecAmount) != 0) || (BigDecimal.ZERO
              .compareTo(diffRecLocalAmt) != 0)) {
                detail.set("e_recamount", repairObjVO.getSimIssuedTotalFormTaxAmount());
                detail.set("e_reclocalamt", repairObjVO.getSimIssuedTotalTaxAmount());
                detail.set("e_unlockamt", detail.getBigDecimal("e_unlockamt").add(diffRecAmount));
                detail.set("e_unsettleamt", detail.getBigDecimal("e_unsettleamt").add(diffRecAmount));
                detail.set("e_unsettlelocalamt", detail.getBigDecimal("e_unsettlelocalamt").add(diffRecLocalAmt));
                detail.set("e_uninvoicedamt", detail.getBigDecimal("e_uninvoicedamt").add(diffRecAmount));
                detail.set("e_uninvoicedlocalamt", detail.getBigDecimal("e_uninvoicedlocalamt").add(diffRecLocalAmt));

                // The receivable difference is spread over the payment plan rows in proportion to
                // each row's old planned amount against the old head receivable, rounded to the
                // currency precision. The last row takes the remainder, so the shares always add
                // up to the difference. For example, a difference of 0.03 over rows of 60 and 40
                // out of 100 gives 0.018, rounded to 0.02, then 0.03 - 0.02 = 0.01.
                DynamicObjectCollection planEntity = finArBill.getDynamicObjectCollection("planentity");
                BigDecimal planHasUseAmt = BigDecimal.ZERO;
                BigDecimal planHasUseLocalAmt = BigDecimal.ZERO;
                for (int i = 0; i < planEntity.size(); i++) {
                    DynamicObject planRow = (DynamicObject)planEntity.get(i);
                    BigDecimal oldPlanPriceTax = planRow.getBigDecimal("planpricetax");
                    BigDecimal oldPlanPriceLocalTax = planRow.getBigDecimal("planpricetaxloc");
                    BigDecimal diffPlanAmt = BigDecimal.ZERO;
                    BigDecimal diffPlanLocalAmt = BigDecimal.ZERO;
                    if (i == planEntity.size() - 1) {
                        diffPlanAmt = diffRecAmount.subtract(planHasUseAmt);
                        diffPlanLocalAmt = diffRecLocalAmt.subtract(planHasUseLocalAmt);
                      } else {
                        BigDecimal rate = oldPlanPriceTax.divide(oldHeadRecAmount, 10, RoundingMode.HALF_UP);
                        diffPlanAmt = diffRecAmount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);

                        BigDecimal localRate = oldPlanPriceLocalTax.divide(oldHeadRecLocalAmt, 10, RoundingMode.HALF_UP);
                        diffPlanLocalAmt = diffRecLocalAmt.multiply(localRate).setScale(basePrecision, RoundingMode.HALF_UP);
                      }
                    planHasUseAmt = planHasUseAmt.add(diffPlanAmt);
                    planHasUseLocalAmt = planHasUseLocalAmt.add(diffPlanLocalAmt);
                    planRow.set("planpricetax", planRow.getBigDecimal("planpricetax").add(diffPlanAmt));
                    planRow.set("planpricetaxloc", planRow.getBigDecimal("planpricetaxloc").add(diffPlanLocalAmt));
                    planRow.set("unplanlockamt", planRow.getBigDecimal("unplanlockamt").add(diffPlanAmt));
                    planRow.set("unplansettleamt", planRow.getBigDecimal("unplansettleamt").add(diffPlanAmt));
                    planRow.set("unplansettlelocamt", planRow.getBigDecimal("unplansettlelocamt").add(diffPlanLocalAmt));
                  }
                // The head receivable uses the value read before the plan loop; the other head
                // balances move by the differences.
                finArBill.set("recamount", oldHeadRecAmount.add(diffRecAmount));
                finArBill.set("reclocalamt", finArBill.getBigDecimal("reclocalamt").add(diffRecLocalAmt));
                finArBill.set("unsettleamount", finArBill.getBigDecimal("unsettleamount").add(diffRecAmount));
                finArBill.set("unsettlelocalamt", finArBill.getBigDecimal("unsettlelocalamt").add(diffRecLocalAmt));
                finArBill.set("uninvoicedamt", finArBill.getBigDecimal("uninvoicedamt").add(diffRecAmount));
                finArBill.set("uninvoicedlocalamt", finArBill.getBigDecimal("uninvoicedlocalamt").add(diffRecLocalAmt));

                // A settled bill now has a changed unsettled balance, so it is set to partsettle
                // whatever the sign of the difference.
                if ("settled".equals(finArBill.getString("settlestatus"))) {
                    finArBill.set("settlestatus", "partsettle");
                  }
              }

            if (!ObjectUtils.isEmpty(paramMap)) {
                Object ar005 = paramMap.get("ar_005");
                // The revenue-confirmation bill is changed only when ar_005 is true and a
                // confirmation bill was found for this receivable bill.
                if ((ar005 != null) && ((Boolean) ar005) && (revcfmBill != null)) {
                    DynamicObjectCollection revcfmEntry = revcfmBill.getDynamicObjectCollection("entry");
                    for (DynamicObject revcfmRow : revcfmEntry) {
                        // Only confirmation rows created from this entry are changed. Their
                        // amounts are set to the issued values and their confirmed amount moves by
                        // diffAmount.
                        if (detail.getLong("id") == revcfmRow.getLong("e_sourcebillentryid")) {
                            BigDecimal confirmAmt = revcfmRow.getBigDecimal("e_confirmamt").add(diffAmount);

                            revcfmRow.set("e_amount", repairObjVO.getSimIssuedFormAmount());
                            revcfmRow.set("e_localamt", repairObjVO.getSimIssuedAmount());
                            revcfmRow.set("e_confirmamt", confirmAmt);
                            BigDecimal confirmTax = revcfmRow.getBigDecimal("e_confirmtax");
                            BigDecimal confirmTaxLoc = revcfmRow.getBigDecimal("e_confirmloctax");
                            BigDecimal confirmAmtLoc = revcfmRow.getBigDecimal("e_confirmlocamt");
                            // The tax-side fields are changed only when all three confirmed values
                            // are present. e_cfmpricetax becomes the new confirmed amount plus the
                            // new confirmed tax.
                            if ((confirmTax != null) && (confirmTaxLoc != null) && (confirmAmtLoc != null)) {
                                confirmTax = confirmTax.add(diffTax);
                                revcfmRow.set("e_confirmtax", confirmTax);
                                revcfmRow.set("e_confirmloctax", confirmTaxLoc.add(diffTaxLocal));
                                revcfmRow.set("e_confirmlocamt", confirmAmtLoc.add(diffLocalAmt));
                                revcfmRow.set("e_cfmpricetax", confirmAmt.add(confirmTax));
                                revcfmRow.set("e_cfmpricetaxbase", confirmAmtLoc.add(diffLocalAmt)
                                  .add(confirmTaxLoc.add(diffTaxLocal)));
                                revcfmRow.set("e_recamt", confirmAmt);
                                revcfmRow.set("e_tax", revcfmRow.getBigDecimal("e_tax").add(diffTax));
                                revcfmRow.set("e_taxlocalamt", revcfmRow.getBigDecimal("e_taxlocalamt").add(diffTaxLocal));
                                revcfmRow.set("e_pricetaxtotal", revcfmRow.getBigDecimal("e_pricetaxtotal").add(diffRecAmount));
                                revcfmRow.set("e_pricetaxtotalbase", revcfmRow.getBigDecimal("e_pricetaxtotalbase").add(diffRecLocalAmt));
                              }
                          }
                      }
                    // The confirmation bill's head moves by the differences, and the bill is
                    // queued for saving even if none of its rows matched this entry.
                    revcfmBill.set("amount", revcfmBill.getBigDecimal("amount").add(diffAmount));
                    revcfmBill.set("localamt", revcfmBill.getBigDecimal("localamt").add(diffLocalAmt));
                    revcfmBill.set("confirmamt", revcfmBill.getBigDecimal("confirmamt").add(diffAmount));
                    revcfmBill.set("confirmlocamt", revcfmBill.getBigDecimal("confirmlocamt").add(diffLocalAmt));
                    revcfmBill.set("tax", revcfmBill.getBigDecimal("tax").add(diffTax));
                    revcfmBill.set("taxlocamt", revcfmBill.getBigDecimal("taxlocamt").add(diffTaxLocal));
                    revcfmBill.set("pricetaxtotal", revcfmBill.getBigDecimal("pricetaxtotal").add(diffRecAmount));
                    revcfmBill.set("pricetaxtotalbase", revcfmBill.getBigDecimal("pricetaxtotalbase").add(diffRecLocalAmt));
                    needToSaveRevcfmBillMap.put(Long.valueOf(revcfmBill.getLong("id")), revcfmBill);
                  }
              }
            // Write-off record rows of this entry take the issued amounts. Their verified amounts
            // move by the differences only on rows that are neither written off nor marked as had
            // written off.
            if ((arOriginalSet != null) && (arOriginalSet.size() != 0)) {
                logger.info("ArOriginalWFRecordWriteOffPlugin executeRepired arOriginalSet size:" + arOriginalSet.size());

                long finArBillEntryId = detail.getLong("id");
                for (DynamicObject arOriginal : arOriginalSet) {
                    // Reset for each record, so within one record only the first matching row has
                    // its verified amounts moved, while every matching row gets the new amounts.
                    boolean verifyFieldRepaired = false;
                    long arOriginalId = arOriginal.getLong("id");
                    long finArEntryId = detail.getLong("id");
                    DynamicObjectCollection entryColl = arOriginal.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entryColl) {
                        boolean isWrittenoff = entry.getBoolean("e_iswrittenoff");
                        boolean hasWrittenoff = entry.getBoolean("e_hadwrittenoff");

                        long mainBillEntryId = entry.getLong("billentryid");
                        if (mainBillEntryId == finArBillEntryId) {
                            entry.set("amount", repairObjVO.getSimIssuedFormAmount());
                            entry.set("localamt", repairObjVO.getSimIssuedAmount());

                            entry.set("tax", repairObjVO.getSimIssuedFormTax());
                            entry.set("loctax", repairObjVO.getSimIssuedTax());

                            if ((BigDecimal.ZERO.compareTo(diffRecAmount) != 0) || (BigDecimal.ZERO.compareTo(diffRecLocalAmt) != 0))
                              {
                                entry.set("pricetaxtotal", repairObjVO.getSimIssuedTotalFormTaxAmount());
                                entry.set("locpricetaxtotal", repairObjVO.getSimIssuedTotalTaxAmount());
                              }
                            if ((!isWrittenoff) && (!hasWrittenoff) && (mainBillEntryId == finArEntryId) && (!verifyFieldRepaired))
                              {
                                entry.set("verifyamt", entry.getBigDecimal("verifyamt").add(diffAmount));
                                entry.set("verifylocamt", entry.getBigDecimal("verifylocamt").add(diffLocalAmt));
                                entry.set("verifytax", entry.getBigDecimal("verifytax").add(diffTax));
                                entry.set("verifyloctax", entry.getBigDecimal("verifyloctax").add(diffTaxLocal));
                                entry.set("verifypricetax", entry.getBigDecimal("verifypricetax").add(diffRecAmount));
                                entry.set("verifylocpricetax", entry.getBigDecimal("verifylocpricetax").add(diffRecLocalAmt));

                                verifyFieldRepaired = true;
                              }
                          }
                      }
                    needToSaveArOriginalRecordMap.put(Long.valueOf(arOriginalId), arOriginal);
                  }
              }
            // Keyed by id, so a bill with several queued entries is saved once, carrying the
            // changes for all of its entries.
            needToSaveFinArBillMap.put(Long.valueOf(finArBill.getLong("id")), finArBill);
          }
        // Saved with SaveServiceHelper.save rather than the save operation used for adjustment
        // bills. The after-snapshot of each group is logged only when that group was saved.
        if (EmptyUtils.isNotEmpty(needToSaveFinArBillMap)) {
            DynamicObject[] needSaveFinArArray = needToSaveFinArBillMap.values().toArray(new DynamicObject[0]);
            SaveServiceHelper.save(needSaveFinArArray);
            addFinArBillDiffLog(repairObjVOS, false);
          }
        if (EmptyUtils.isNotEmpty(needToSaveRevcfmBillMap)) {
            DynamicObject[] needToSaveRevcfArray = needToSaveRevcfmBillMap.values().toArray(new DynamicObject[0]);
            SaveServiceHelper.save(needToSaveRevcfArray);
            // The after-log covers every revenue-confirmation bill held by the instance, including
            // bills this run did not change.
            addArRevcfmBillDiffLog(
              (DynamicObject[])this.prepareRevcfmBillMap.values().toArray(new DynamicObject[0]), false);
          }
        if (!ObjectUtils.isEmpty(needToSaveArOriginalRecordMap)) {
            DynamicObject[] needToSaveArOriginalArray = needToSaveArOriginalRecordMap.values().toArray(new DynamicObject[0]);
            SaveServiceHelper.save(needToSaveArOriginalArray);
            addArOriginalRecordDiffLog(arOriginalMap, false);
          }

        // Sends notices for all queued entries, including any skipped by the consistency check
        // above.
        sendMessageByNotice(repairObjVOS);
      }

    /**
     * Notifies the creators of payable bills related to the repaired receivable bills. The payable
     * bills are found in the same two ways as in coorApAdjustSendMessage, and the message lists
     * invoice lines from inventry rows whose i_srctype is "6". No message is sent unless at least
     * one invoice line exists, even when creators were found.
     */
    private void sendMessageByNotice(List<NeedRepairObjVO> repairObjVOS) {
        if (ObjectUtils.isEmpty(repairObjVOS)) {
            return;
          }
        List<Long> finArBillIds = repairObjVOS.stream().map(vo -> {
            return Long.valueOf(vo.getFinArBill().getLong("id"));
          }).collect(Collectors.toList());

        // Source type and source id are re-read with a query rather than taken from the in-memory
        // bills.
        DynamicObjectCollection finArBills = 
          QueryServiceHelper.query("ar_finarbill", "id,sourcebilltype,sourcebillid", new QFilter[] { new QFilter("id", "in", finArBillIds) });

        List<Long> aparApBillIds = new ArrayList<>(8);
        List<Long> arapArBillIds = new ArrayList<>(8);

        for (DynamicObject finArBill : finArBills) {
            String sourceBillType = finArBill.getString("sourcebilltype");
            if (
              "ap_finapbill".equals(sourceBillType)) {
                aparApBillIds.add(Long.parseLong(finArBill.getString("sourcebillid")));
              } else {
                arapArBillIds.add(Long.valueOf(finArBill.getLong("id")));
              }
          }

        logger.info("FinArBillIssueCallbackService sendMessageByNotice aparApBillIds is : " + 
          aparApBillIds);
        logger.info("FinArBillIssueCallbackService sendMessageByNotice arapArBillIds is : " + 
          arapArBillIds);
        Set<String> noticeDiffApBillNos = new HashSet<>(8);
        Set<Long> userIds = new HashSet<>(8);
        Set<String> invoiceCodeAndNoMessages = new HashSet<>(8);

        // Receivable bills not sourced from ap_finapbill are matched against payable bills whose
        // own sourcebillid is one of them.
        if (!arapArBillIds.isEmpty()) {
            DataSet finApDataSet = 
              QueryServiceHelper.queryDataSet("query_finap", 
              "ap_finapbill", 
              "creator,billno,inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_srctype", 
              new QFilter[] { new QFilter("sourcebillid", "in", arapArBillIds) }, "");
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
                noticeDiffApBillNos.add(apRow.getString("billno"));
                if (("6"
                  .equals(apRow.getString("inventry.i_srctype")))) {
                    String invoiceNo = apRow.getString("inventry.i_invoiceno");
                    String invoiceCode = apRow.getString("inventry.i_invoicecode");
                    String invoiceCodeAndNoMessage = invoiceCodeAndNoMessage(invoiceNo, invoiceCode);
                    invoiceCodeAndNoMessages.add(invoiceCodeAndNoMessage);
                  }
              }
            finApDataSet.close();
          }

        if (!aparApBillIds.isEmpty()) {
            DataSet finApDataSet = 
              QueryServiceHelper.queryDataSet("query_finap", 
              "ap_finapbill", 
              "creator,billno,inventry.i_invoicecode,inventry.i_invoiceno,inventry.i_srctype", 
              new QFilter[] { new QFilter("id", "in", aparApBillIds) }, "");
            for (Row apRow : finApDataSet) {
                userIds.add(apRow.getLong("creator"));
                noticeDiffApBillNos.add(apRow.getString("billno"));
                if (("6"
                  .equals(apRow.getString("inventry.i_srctype")))) {
                    String invoiceNo = apRow.getString("inventry.i_invoiceno");
                    String invoiceCode = apRow.getString("inventry.i_invoicecode");
                    String invoiceCodeAndNoMessage = invoiceCodeAndNoMessage(invoiceNo, invoiceCode);
                    invoiceCodeAndNoMessages.add(invoiceCodeAndNoMessage);
                  }
              }
            finApDataSet.close();
          }
        logger.info("FinArBillIssueCallbackService sendMessageByNotice invoiceCodeAndNoMessages is : " + 
          invoiceCodeAndNoMessages);
        if (invoiceCodeAndNoMessages.isEmpty()) {
            return;
          }
        // Body and title use resource texts from fi-ap-business, while the sender name and tag
        // come from fi-ar-mservice.
        String content = String.format(ResManager.loadKDString("您好。内部往来业务财务应付单%1$s所关联的财务应收单已全额开票。为避免往来双方入账差异，请及时关注、处理财务应付单与发票的差异。", 
          "FinArBillIssueCallbackService_7", 
          "fi-ap-business", new Object[0]), new Object[] { 
          String.join(",", noticeDiffApBillNos) }) + 
          "\n" + 
          String.join("\n", invoiceCodeAndNoMessages);

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(ResManager.loadKDString("内部往来业务开票提醒。", "CoordinationInvoiceService_6", 
          "fi-ap-business", new Object[0]));
        messageInfo.setContent(content);
        messageInfo.setUserIds(new ArrayList<>(userIds));
        messageInfo.setSenderName(
          ResManager.loadKDString("财务云", 
          "FinArBillIssueCallbackService_1", 
          "fi-ar-mservice", new Object[0]));
        messageInfo.setTag(
          ResManager.loadKDString("必读", 
          "FinArBillIssueCallbackService_0", 
          "fi-ar-mservice", new Object[0]));
        messageInfo.setNotifyType(MessageChannels.MC.getNumber());

        messageInfo.setNestAppid("ap");
        messageInfo.setSource("ap");

        Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(
          Collections.singletonList(messageInfo));
        logger.info("FinArBillIssueCallbackService sendMessageByNotice messageInfo result : " + 
          result);
      }

    /**
     * Loads the revenue-confirmation bills sourced from the given receivable bills, with the
     * fields the repair and the logs read. Only bills whose org has ar_005 set to true are kept,
     * and orgs absent from orgIdParamMap are dropped. Results are keyed by sourcebillid, so when
     * two confirmation bills share a source, the later one replaces the earlier.
     */
    private Map<Long, DynamicObject> prepareRevcfmBills(Set<Long> arBillIdSet)
      {
        DynamicObject[] revcfmBillArray = 
          BusinessDataServiceHelper.load("ar_revcfmbill", 
          "billno,sourcebillid,amount,localamt,confirmamt,confirmlocamt,verifystatus,entry.e_sourcebillentryid,entry.e_amount,entry.e_localamt,entry.e_confirmamt,entry.e_unverifyamt,org,unverifyamt,entry.e_recamt,entry.e_cfmpricetax,entry.e_cfmpricetaxbase,entry.e_confirmtax,entry.e_confirmloctax,entry.e_confirmlocamt,isvoucher,entry.e_tax,entry.e_taxlocalamt,entry.e_pricetaxtotal,entry.e_pricetaxtotalbase,tax,taxlocamt,pricetaxtotal,pricetaxtotalbase", 
          new QFilter[] { new QFilter("sourcebillid", "in", arBillIdSet) });

        Map<Long, DynamicObject> revcfmMap = new HashMap<>(revcfmBillArray.length);
        for (DynamicObject revcfmBill : revcfmBillArray) {
            long orgId = revcfmBill.getLong("org.id");
            Map<String, Object> paramMap = this.orgIdParamMap.get(
              Long.valueOf(orgId));
            if (!ObjectUtils.isEmpty(paramMap)) {
                Object ar005 = paramMap.get("ar_005");
                if ((ar005 == null) || (!(Boolean) ar005))
                  continue;
                revcfmMap.put(Long.valueOf(revcfmBill.getLong("sourcebillid")), revcfmBill);
              }
          }
        return revcfmMap;
      }

    /**
     * Loads whole write-off records that have any entry whose billid is a queued bill. Each record
     * is indexed under every billid its entries carry, so a record with entries for two bills
     * appears under both; each per-bill set holds a record object once.
     */
    private Map<Long, Set<DynamicObject>> prepareArOriginalRecords(List<NeedRepairObjVO> repairObjVOS)
      {
        Set<Long> repairFinArIds = new HashSet<>();
        for (NeedRepairObjVO vo : repairObjVOS) {
            repairFinArIds.add(Long.valueOf(vo.getFinArBill().getLong("id")));
          }

        DynamicObject[] arOriginalArray = 
          BusinessDataServiceHelper.load("ar_originalwfrecord", 
          "entry.billno,entry.amount,entry.localamt,entry.tax,entry.loctax,entry.pricetaxtotal,entry.locpricetaxtotal,entry.verifyqty,entry.verifyamt,entry.verifylocamt,entry.verifytax,entry.verifyloctax,entry.verifypricetax,entry.verifylocpricetax,entry.billid,entry.billentryid,entry.assverifyqty,entry.assverifyamt,entry.assverifylocamt,entry.assverifytax,entry.assverifyloctax,entry.assverifypricetax,entry.assverifylocpricetax,entry.assbillid,entry.assbillentryid,entry.e_hadwrittenoff,entry.e_iswrittenoff", 
          new QFilter[] { new QFilter("entry.billid", "in", repairFinArIds) });
        Map<Long, Set<DynamicObject>> resultMap = new HashMap<>(arOriginalArray.length);
        for (DynamicObject arOriginal : arOriginalArray) {
            DynamicObjectCollection entryColl = arOriginal.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                long arBillId = entry.getLong("billid");
                Set<DynamicObject> arOriginalSet = resultMap.getOrDefault(Long.valueOf(arBillId), new HashSet<>(8));
                arOriginalSet.add(arOriginal);
                resultMap.put(Long.valueOf(arBillId), arOriginalSet);
              }
          }
        return resultMap;
      }

    /**
     * Queries the sim_original_bill items for all linked ids, aliasing the item fields to plain
     * names, and indexes the rows by item id. toMap is given no merge function, so two rows with
     * the same item id make it throw IllegalStateException.
     */
    private Map<Long, DynamicObject> prepareSimBills(Map<Long, Set<Long>> targetRowIdsMap)
      {
        Set<Long> simBillEntryId = targetRowIdsMap.values().stream().flatMap(
          Set::stream).collect(Collectors.toSet());

        DynamicObjectCollection simBillEntry = 
          QueryServiceHelper.query("sim_original_bill", 
          "sim_original_bill_item.id entryId,sim_original_bill_item.issuedamount issuedamount,sim_original_bill_item.issuedtax issuedtax,sim_original_bill_item.issuedtotaltaxamount issuedtotaltaxamount,sim_original_bill_item.amountdeviation amountdeviation,validstate,sim_original_bill_item.amount amount,sim_original_bill_item.fromissuedamount fromissuedamount,sim_original_bill_item.fromissuedtax fromissuedtax,sim_original_bill_item.fromissuedtaxamount fromissuedtaxamount,sim_original_bill.exrate exrate,closestatus", 
          new QFilter[] { new QFilter("sim_original_bill_item.id", "in", simBillEntryId) });

        return (Map)simBillEntry.stream().collect(Collectors.toMap(sim -> {
            return Long.valueOf(sim.getLong("entryId"));
          }, sim -> sim));
      }

    /**
     * Reads write-off record rows for the given receivable entries, excluding the two write-off
     * types held in the constants. Each row adds its assbillentryid to the entry's set in
     * targetRowIdsMap, a change the caller sees. The row is also grouped under that id in the
     * returned map. The rows are flat query rows, one per record entry.
     */
    private Map<Long, Set<DynamicObject>> getRecordEntryIdOriginalMap(List<Long> finArEntryIds, Map<Long, Set<Long>> targetRowIdsMap)
      {
        Map<Long, Set<DynamicObject>> recordEntryIdOriginalMap = new HashMap<>(8);
        Set<Long> hxlbSet = new HashSet<>(2);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP);

        DynamicObjectCollection records = 
          QueryServiceHelper.query("ar_originalwfrecord", 
          "id,entry.billentryid,entry.assbillentryid,entry.asslocamt,entry.assverifyamt,entry.assverifylocamt,entry.assverifytax,entry.assverifyloctax,entry.assverifypricetax,entry.assverifylocpricetax,entry.asscurrency,entry.assbasecurrency", 
          new QFilter[] { new QFilter("writeofftypeid", "not in", hxlbSet), 
          new QFilter("entry.billentryid", "in", finArEntryIds) });

        for (DynamicObject record : records) {
            Long arEntryId = Long.valueOf(record.getLong("entry.billentryid"));
            long oriId = record.getLong("entry.assbillentryid");
            Set<Long> originalEntryIdSet = targetRowIdsMap.getOrDefault(arEntryId, new HashSet<>(8));
            Set<DynamicObject> recordEntrySet = recordEntryIdOriginalMap.getOrDefault(Long.valueOf(oriId), new HashSet<>(8));

            originalEntryIdSet.add(Long.valueOf(oriId));
            recordEntrySet.add(record);
            recordEntryIdOriginalMap.put(Long.valueOf(oriId), recordEntrySet);
            targetRowIdsMap.put(arEntryId, originalEntryIdSet);
          }
        return recordEntryIdOriginalMap;
      }

    /**
     * Overlays write-off record amounts on the loaded sim rows in memory; nothing is saved. It
     * returns at once when there are no records, and it skips ids that have no loaded sim row.
     */
    private void updateSimEntryObj(Map<Long, DynamicObject> simEntryObjMap, Map<Long, Set<DynamicObject>> recordEntryIdOriginalMap, Set<Long> botpExistOriIdSet)
      {
        if ((ObjectUtils.isEmpty(recordEntryIdOriginalMap)) || (botpExistOriIdSet == null)) {
            return;
          }
        for (Map.Entry<Long, Set<DynamicObject>> entry : recordEntryIdOriginalMap.entrySet()) {
            Long oriId = entry.getKey();
            Set<DynamicObject> recordOriginalSet = recordEntryIdOriginalMap.get(oriId);
            DynamicObject botpOriginal = simEntryObjMap.get(oriId);

            if ((recordOriginalSet == null) || (botpOriginal == null))
              continue;
            BigDecimal issuedAmount = botpOriginal.getBigDecimal("issuedamount");

            BigDecimal issuedTax = botpOriginal.getBigDecimal("issuedtax");
            BigDecimal issuedPriceTax = botpOriginal.getBigDecimal("issuedtotaltaxamount");

            BigDecimal issuedLocAmount = botpOriginal.getBigDecimal("fromissuedamount");

            BigDecimal issuedLocTax = botpOriginal.getBigDecimal("fromissuedtax");
            BigDecimal issuedLocPriceTax = botpOriginal.getBigDecimal("fromissuedtaxamount");

            BigDecimal recordIssuedAmount = BigDecimal.ZERO;
            BigDecimal recordIssuedTax = BigDecimal.ZERO;
            BigDecimal recordIssuedPriceTax = BigDecimal.ZERO;

            BigDecimal recordIssuedLocAmount = BigDecimal.ZERO;
            BigDecimal recordIssuedLocTax = BigDecimal.ZERO;
            BigDecimal recordIssuedLocPriceTax = BigDecimal.ZERO;

            for (DynamicObject recordOriginal : recordOriginalSet) {
                BigDecimal recordAssLocAmt = recordOriginal.getBigDecimal("entry.asslocamt");
                BigDecimal recordAmount = recordOriginal.getBigDecimal("entry.assverifyamt");

                BigDecimal recordTax = recordOriginal.getBigDecimal("entry.assverifytax");

                BigDecimal recordPriceTax = recordOriginal.getBigDecimal("entry.assverifypricetax");

                BigDecimal recordLocAmount = recordOriginal.getBigDecimal("entry.assverifylocamt");

                BigDecimal recordLocTax = recordOriginal.getBigDecimal("entry.assverifyloctax");

                BigDecimal recordLocPriceTax = recordOriginal.getBigDecimal("entry.assverifylocpricetax");

                long currency = recordOriginal.getLong("entry.asscurrency");
                long baseCurrency = recordOriginal.getLong("entry.assbasecurrency");
                boolean isSameCurr = currency == baseCurrency;

                // For a conversion-linked id, each issued field becomes the value read before the
                // loop plus this record's verified amount. Transaction values go to issued* and
                // local values to from*, and the map put stores the same object again.
                if (botpExistOriIdSet.contains(oriId))
                  {
                    botpOriginal.set("issuedamount", issuedAmount.add(recordAmount));
                    botpOriginal.set("issuedtax", issuedTax.add(recordTax));
                    botpOriginal.set("issuedtotaltaxamount", issuedPriceTax.add(recordPriceTax));

                    botpOriginal.set("fromissuedamount", issuedLocAmount.add(recordLocAmount));
                    botpOriginal.set("fromissuedtax", issuedLocTax.add(recordLocTax));
                    botpOriginal.set("fromissuedtaxamount", issuedLocPriceTax.add(recordLocPriceTax));
                    
                    simEntryObjMap.put(oriId, botpOriginal);
                  }
                  else
                  {
                    // For an id linked only by write-off, the row is rebuilt from running sums
                    // over the records. issued* take the local sums; from* take the transaction
                    // sums unless asscurrency equals assbasecurrency. amount takes this record's
                    // asslocamt and amountdeviation is set to zero. For example, one record with
                    // asslocamt 113 and a local verified total of 113 makes the row count as fully
                    // issued.
                    recordIssuedAmount = recordIssuedAmount.add(recordAmount);
                    recordIssuedTax = recordIssuedTax.add(recordTax);
                    recordIssuedPriceTax = recordIssuedPriceTax.add(recordPriceTax);

                    recordIssuedLocAmount = recordIssuedLocAmount.add(recordLocAmount);
                    recordIssuedLocTax = recordIssuedLocTax.add(recordLocTax);
                    recordIssuedLocPriceTax = recordIssuedLocPriceTax.add(recordLocPriceTax);
                    logger.info("ArOriginalWFRecordWriteOffPlugin updateSimEntryObj recordLocAmount " + recordLocAmount);
                    logger.info("ArOriginalWFRecordWriteOffPlugin updateSimEntryObj recordAssLocAmt " + recordAssLocAmt);

                    botpOriginal.set("issuedamount", recordIssuedLocAmount);
                    botpOriginal.set("issuedtax", recordIssuedLocTax);
                    botpOriginal.set("issuedtotaltaxamount", recordIssuedLocPriceTax);
                    botpOriginal.set("fromissuedamount", isSameCurr ? recordIssuedLocAmount : recordIssuedAmount);
                    botpOriginal.set("fromissuedtax", isSameCurr ? recordIssuedLocTax : recordIssuedTax);
                    botpOriginal.set("fromissuedtaxamount", isSameCurr ? recordIssuedLocPriceTax : recordIssuedPriceTax);

                    botpOriginal.set("amount", recordAssLocAmt);
                    botpOriginal.set("amountdeviation", BigDecimal.ZERO);
                    simEntryObjMap.put(oriId, botpOriginal);
                  }
              }
          }
      }

    private void addLog(String opName, Object opDescription, DynamicObject[] dataEntities)
      {
        if (EmptyUtils.isEmpty(dataEntities)) {
            return;
          }
        for (DynamicObject dataEntity : dataEntities) {
            OpLogInfo logInfo = new OpLogInfo();
            logInfo.setClientIP(RequestContext.get().getLoginIP())
              .setObj(dataEntity)
              .setOpTime(new Date())
              .setOpName(opName)
              .setOpDescription(opDescription)
              .setEntity(dataEntity.getDataEntityType().getName())
              .setNeedReload(false)
              .setSaveJson(true)
              .setUserID(RequestContext.get().getCurrUserId()).setIgnoreLogParam(true);

            OpLogServiceHelper.addLog(logInfo);
          }
      }

    /**
     * Reads the currentdate of ar_closeaccount for each org; when an org has several rows, the
     * last one read wins. An empty list returns an empty map without querying.
     */
    private Map<Long, Date> getOrgCloseCountDate(List<Long> finArOrgIds) {
        Map<Long, Date> result = new HashMap<>(finArOrgIds.size());
        if (!ObjectUtils.isEmpty(finArOrgIds)) {
            DataSet closeDateDataSet =
              QueryServiceHelper.queryDataSet("queryCloseDateDataSet", 
              "ar_closeaccount", "org,currentdate", 
              new QFilter[] { new QFilter("org", "in", finArOrgIds) }, "");

            for (Row row : closeDateDataSet)
              result.put(row.getLong("org"), row.getDate("currentdate"));
            closeDateDataSet.close();
          }
        return result;
      }

    /**
     * Snapshots each queued entry's amounts together with its bill's head amounts, grouped by bill
     * number. The snapshot goes to the logger and to an ar_finarbill operation log named
     * beforeRepairTailData or afterRepairTailData. It is called before and after saving, so the
     * two logs can be compared.
     */
    private void addFinArBillDiffLog(List<NeedRepairObjVO> repairObjVOS, boolean isBeforeDiff)
      {
        Map<String, List<Map<String, Object>>> billNoAndEntryLogMap = new HashMap<>(repairObjVOS.size());
        for (NeedRepairObjVO repairObj : repairObjVOS) {
            DynamicObject finArBill = repairObj.getFinArBill();
            String billNo = finArBill.getString("billno");
            BigDecimal headAmount = finArBill.getBigDecimal("amount");
            BigDecimal headLocAmount = finArBill.getBigDecimal("localamt");
            BigDecimal headTax = finArBill.getBigDecimal("tax");
            BigDecimal headLocTax = finArBill.getBigDecimal("taxlocamt");
            BigDecimal headRecAmount = finArBill.getBigDecimal("recamount");
            BigDecimal headRecLocAmount = finArBill.getBigDecimal("reclocalamt");
            // The entry is found by the stored index, so the snapshot shows the same row that the
            // repair changes.
            DynamicObject detail = (DynamicObject)finArBill.getDynamicObjectCollection("entry").get(repairObj.getIndex());
            List<Map<String, Object>> entryLogList = billNoAndEntryLogMap.getOrDefault(billNo, new ArrayList<>(8));
            Map<String, Object> entryAmountLogMap = new HashMap<>(8);
            long entryId = detail.getLong("id");
            BigDecimal entryAmount = detail.getBigDecimal("e_amount");
            BigDecimal entryLocAmt = detail.getBigDecimal("e_localamt");
            BigDecimal entryTaxLocAmt = detail.getBigDecimal("e_taxlocalamt");
            BigDecimal entryTax = detail.getBigDecimal("e_tax");
            BigDecimal entryRecAmount = detail.getBigDecimal("e_recamount");
            BigDecimal entryRecLocAmt = detail.getBigDecimal("e_reclocalamt");

            entryAmountLogMap.put("entryAmount", entryAmount);
            entryAmountLogMap.put("entryLocAmt", entryLocAmt);
            entryAmountLogMap.put("entryTaxLocAmt", entryTaxLocAmt);
            entryAmountLogMap.put("entryTax", entryTax);
            entryAmountLogMap.put("entryRecAmount", entryRecAmount);
            entryAmountLogMap.put("entryRecLocAmt", entryRecLocAmt);
            entryAmountLogMap.put("entryId", Long.valueOf(entryId));
            entryAmountLogMap.put("headAmount", headAmount);
            entryAmountLogMap.put("headLocAmount", headLocAmount);
            entryAmountLogMap.put("headTax", headTax);
            entryAmountLogMap.put("headLocTax", headLocTax);
            entryAmountLogMap.put("headRecAmount", headRecAmount);
            entryAmountLogMap.put("headRecLocAmount", headRecLocAmount);
            entryLogList.add(entryAmountLogMap);
            billNoAndEntryLogMap.put(billNo, entryLogList);
          }
        if (isBeforeDiff)
          logger.info("FinArBillIssueCallbackService addFinArBillDiffLog diff before billNoAndEntryInfo value is :" + 
            JsonUtils.objToJson(billNoAndEntryLogMap));
        else {
            logger.info("FinArBillIssueCallbackService addFinArBillDiffLog diff after billNoAndEntryInfo value is :" + 
              JsonUtils.objToJson(billNoAndEntryLogMap));
          }
        for (Map.Entry<String, List<Map<String, Object>>> entry : billNoAndEntryLogMap.entrySet()) {
            String billNo = entry.getKey();
            List<Map<String, Object>> finArBillDiffLogList = entry.getValue();
            if (isBeforeDiff)
                LogUtil.addOpLog("ar_finarbill", billNo, 
                  "beforeRepairTailData", 
                  JsonUtils.objToJson(finArBillDiffLogList), 
                  true);
            else
              LogUtil.addOpLog("ar_finarbill", billNo, 
                "afterRepairTailData", 
                JsonUtils.objToJson(finArBillDiffLogList), 
                true);
          }
      }

    /**
     * Takes the same snapshot for revenue-confirmation bills, but covers every entry row of each
     * bill rather than only the repaired rows.
     */
    private void addArRevcfmBillDiffLog(DynamicObject[] arRevcfmBillArray, boolean isBeforeDiff)
      {
        Map<String, List<Map<String, Object>>> billNoAndEntryLogMap = new HashMap<>(arRevcfmBillArray.length);
        for (DynamicObject arRevcfmBill : arRevcfmBillArray) {
            String billNo = arRevcfmBill.getString("billno");
            BigDecimal headAmount = arRevcfmBill.getBigDecimal("amount");
            BigDecimal headLocAmount = arRevcfmBill.getBigDecimal("localamt");
            BigDecimal headTax = arRevcfmBill.getBigDecimal("tax");
            BigDecimal headLocTax = arRevcfmBill.getBigDecimal("taxlocamt");
            BigDecimal headPriceTax = arRevcfmBill.getBigDecimal("pricetaxtotal");
            BigDecimal headLocPriceTax = arRevcfmBill.getBigDecimal("pricetaxtotalbase");

            DynamicObjectCollection revcfmBillEntryColl = arRevcfmBill.getDynamicObjectCollection("entry");
            List<Map<String, Object>> entryLogList = billNoAndEntryLogMap.getOrDefault(billNo, new ArrayList<>(8));
            for (DynamicObject entry : revcfmBillEntryColl) {
                long entryId = entry.getLong("id");
                BigDecimal entryAmount = entry.getBigDecimal("e_amount");
                BigDecimal entryLocAmt = entry.getBigDecimal("e_localamt");
                BigDecimal entryTax = entry.getBigDecimal("e_tax");
                BigDecimal entryLocTax = entry.getBigDecimal("e_taxlocalamt");
                BigDecimal entryPriceTax = entry.getBigDecimal("e_pricetaxtotal");
                BigDecimal entryLocPriceTax = entry.getBigDecimal("e_pricetaxtotalbase");
                Map<String, Object> entryAmountLogMap = new HashMap<>(8);
                entryAmountLogMap.put("entryAmount", entryAmount);
                entryAmountLogMap.put("entryLocAmt", entryLocAmt);
                entryAmountLogMap.put("entryTax", entryTax);
                entryAmountLogMap.put("entryLocTax", entryLocTax);
                entryAmountLogMap.put("entryPriceTax", entryPriceTax);
                entryAmountLogMap.put("entryLocPriceTax", entryLocPriceTax);
                entryAmountLogMap.put("entryId", Long.valueOf(entryId));
                entryAmountLogMap.put("headAmount", headAmount);
                entryAmountLogMap.put("headLocAmount", headLocAmount);
                entryAmountLogMap.put("headTax", headTax);
                entryAmountLogMap.put("headLocTax", headLocTax);
                entryAmountLogMap.put("headPriceTax", headPriceTax);
                entryAmountLogMap.put("headLocPriceTax", headLocPriceTax);
                entryLogList.add(entryAmountLogMap);
              }
            billNoAndEntryLogMap.put(billNo, entryLogList);
          }
        if (isBeforeDiff)
          logger.info("FinArBillIssueCallbackService addArRevcfmBillDiffLog diff before billNoAndEntryInfo value is :" + JsonUtils.objToJson(billNoAndEntryLogMap));
        else {
            logger.info("FinArBillIssueCallbackService addArRevcfmBillDiffLog diff after billNoAndEntryInfo value is :" + JsonUtils.objToJson(billNoAndEntryLogMap));
          }
        for (Map.Entry<String, List<Map<String, Object>>> entry : billNoAndEntryLogMap.entrySet()) {
            List<Map<String, Object>> arRevcfmBillRecordList = entry.getValue();
            String billNo = entry.getKey();
            if (isBeforeDiff) {
                LogUtil.addOpLog("ar_revcfmbill", billNo, 
                  "beforeRepairTailData", 
                  JsonUtils.objToJson(arRevcfmBillRecordList), 
                  true);
                continue;
              }

            LogUtil.addOpLog("ar_revcfmbill", billNo, 
              "afterRepairTailData", 
              JsonUtils.objToJson(arRevcfmBillRecordList), 
              true);
          }
      }

    /**
     * Snapshots every entry row of each distinct write-off record. The set of records is merged
     * first because one record can sit under several bill ids.
     */
    private void addArOriginalRecordDiffLog(Map<Long, Set<DynamicObject>> arOriginalRecordMap, boolean isBeforeDiff)
      {
        Map<String, List<Map<String, Object>>> billNoAndEntryLogMap = new HashMap<>(arOriginalRecordMap.size());
        Set<DynamicObject> allArOriginalRecordSet = new HashSet<>(8);

        for (Map.Entry<Long, Set<DynamicObject>> entry : arOriginalRecordMap.entrySet()) {
            allArOriginalRecordSet.addAll(entry.getValue());
          }
        for (DynamicObject record : allArOriginalRecordSet) {
            DynamicObjectCollection recordEntryColl = record.getDynamicObjectCollection("entry");
            for (DynamicObject recordEntry : recordEntryColl) {
                // Log entries are keyed by the row's billno with "-record" appended, which keeps
                // them separate from the receivable bill logs that use the bare bill number.
                String billNo = recordEntry.getString("billno") + "-record";
                BigDecimal finArAmount = recordEntry.getBigDecimal("amount");
                BigDecimal finArLocAmount = recordEntry.getBigDecimal("localamt");
                BigDecimal finArTax = recordEntry.getBigDecimal("tax");
                BigDecimal finArLocTax = recordEntry.getBigDecimal("loctax");
                BigDecimal finArPriceTax = recordEntry.getBigDecimal("pricetaxtotal");
                BigDecimal finArLocPriceTax = recordEntry.getBigDecimal("locpricetaxtotal");
                BigDecimal finArVerifyAmt = recordEntry.getBigDecimal("verifyamt");
                BigDecimal finArVerifyLocAmt = recordEntry.getBigDecimal("verifylocamt");
                BigDecimal finArVerifyTax = recordEntry.getBigDecimal("verifytax");
                BigDecimal finArVerifyLocTax = recordEntry.getBigDecimal("verifyloctax");
                BigDecimal finArVerifyPriceTax = recordEntry.getBigDecimal("verifypricetax");
                BigDecimal finArVerifyLocPriceTax = recordEntry.getBigDecimal("verifylocpricetax");
                long entryId = recordEntry.getLong("id");

                List<Map<String, Object>> entryLogList = billNoAndEntryLogMap.getOrDefault(billNo, new ArrayList<>(8));
                Map<String, Object> entryAmountLogMap = new HashMap<>(8);
                entryAmountLogMap.put("entryId", Long.valueOf(entryId));
                entryAmountLogMap.put("finArAmount", finArAmount);
                entryAmountLogMap.put("finArLocAmount", finArLocAmount);
                entryAmountLogMap.put("finArTax", finArTax);
                entryAmountLogMap.put("finArLocTax", finArLocTax);
                entryAmountLogMap.put("finArPriceTax", finArPriceTax);
                entryAmountLogMap.put("finArLocPriceTax", finArLocPriceTax);

                entryAmountLogMap.put("finArVerifyAmt", finArVerifyAmt);
                entryAmountLogMap.put("finArVerifyLocAmt", finArVerifyLocAmt);
                entryAmountLogMap.put("finArVerifyTax", finArVerifyTax);
                entryAmountLogMap.put("finArVerifyLocTax", finArVerifyLocTax);
                entryAmountLogMap.put("finArVerifyPriceTax", finArVerifyPriceTax);
                entryAmountLogMap.put("finArVerifyLocPriceTax", finArVerifyLocPriceTax);
                entryLogList.add(entryAmountLogMap);
                billNoAndEntryLogMap.put(billNo, entryLogList);
              }
          }
        if (isBeforeDiff)
          logger.info("FinArBillIssueCallbackService addArOriginalRecordDiffLog diff before billNoAndRecordInfo value is :" + JsonUtils.objToJson(billNoAndEntryLogMap));
        else {
            logger.info("FinArBillIssueCallbackService addArOriginalRecordDiffLog diff after billNoAndRecordInfo value is :" + JsonUtils.objToJson(billNoAndEntryLogMap));
          }
        for (Map.Entry<String, List<Map<String, Object>>> entry : billNoAndEntryLogMap.entrySet()) {
            List<Map<String, Object>> arRevcfmBillRecordList = entry.getValue();
            String billNo = entry.getKey();
            if (isBeforeDiff) {
                LogUtil.addOpLog("ar_originalwfrecord", billNo, 
                  "beforeRepairTailData", 
                  JsonUtils.objToJson(arRevcfmBillRecordList), 
                  true);
                continue;
              }

            LogUtil.addOpLog("ar_originalwfrecord", billNo, 
              "afterRepairTailData", 
              JsonUtils.objToJson(arRevcfmBillRecordList), 
              true);
          }
    }

    /**
     * One queued entry: the bill object it belongs to, its position in that bill's entry
     * collection, and its issued sums. The bill object is shared with the caller, so the index
     * must still point at the same row when the repair or push runs.
     */
    protected static class NeedRepairObjVO
      {
        private DynamicObject finArBill;
        private int index;
        /**
         * Local-currency sums, written to e_localamt, e_taxlocalamt and e_reclocalamt.
         */
        private BigDecimal simIssuedAmount;
        private BigDecimal simIssuedTax;
        private BigDecimal simIssuedTotalTaxAmount;

        /**
         * Transaction-currency sums, written to e_amount, e_tax and e_recamount.
         * executeRepairTailData first checks that the total equals amount plus tax.
         */
        private BigDecimal simIssuedFormAmount;
        private BigDecimal simIssuedFormTax;
        private BigDecimal simIssuedTotalFormTaxAmount;

        public DynamicObject getFinArBill()
          {
            return this.finArBill;
          }

        public void setFinArBill(DynamicObject finArBill) {
            this.finArBill = finArBill;
          }

        public int getIndex() {
            return this.index;
          }

        public void setIndex(int index) {
            this.index = index;
          }

        public BigDecimal getSimIssuedAmount() {
            return this.simIssuedAmount;
          }

        public void setSimIssuedAmount(BigDecimal simIssuedAmount) {
            this.simIssuedAmount = simIssuedAmount;
          }

        public BigDecimal getSimIssuedTax() {
            return this.simIssuedTax;
          }

        public void setSimIssuedTax(BigDecimal simIssuedTax) {
            this.simIssuedTax = simIssuedTax;
          }

        public BigDecimal getSimIssuedTotalTaxAmount() {
            return this.simIssuedTotalTaxAmount;
          }

        public void setSimIssuedTotalTaxAmount(BigDecimal simIssuedTotalTaxAmount) {
            this.simIssuedTotalTaxAmount = simIssuedTotalTaxAmount;
          }

        public BigDecimal getSimIssuedFormAmount() {
            return this.simIssuedFormAmount;
          }

        public void setSimIssuedFormAmount(BigDecimal simIssuedFormAmount) {
            this.simIssuedFormAmount = simIssuedFormAmount;
          }

        public BigDecimal getSimIssuedFormTax() {
            return this.simIssuedFormTax;
          }

        public void setSimIssuedFormTax(BigDecimal simIssuedFormTax) {
            this.simIssuedFormTax = simIssuedFormTax;
          }

        public BigDecimal getSimIssuedTotalFormTaxAmount() {
            return this.simIssuedTotalFormTaxAmount;
          }

        public void setSimIssuedTotalFormTaxAmount(BigDecimal simIssuedTotalFormTaxAmount) {
            this.simIssuedTotalFormTaxAmount = simIssuedTotalFormTaxAmount;
          }

        @Override
        public String toString()
          {
            // Reads the bill's id, so it throws NullPointerException when no bill has been set.
            // The log lines that print the queued lists rely on it.
            return "NeedRepairObjVO{finArBill.id=" + this.finArBill.getLong("id") + 
              ", index=" + this.index + 
              ", simIssuedAmount=" + this.simIssuedAmount + 
              ", simIssuedTax=" + this.simIssuedTax + 
              ", simIssuedTotalTaxAmount=" + this.simIssuedTotalTaxAmount + 
              ", simIssuedFormAmount=" + this.simIssuedFormAmount + 
              ", simIssuedFormTax=" + this.simIssuedFormTax + 
              ", simIssuedTotalFormTaxAmount=" + this.simIssuedTotalFormTaxAmount + '}';
          }
      }
  }
