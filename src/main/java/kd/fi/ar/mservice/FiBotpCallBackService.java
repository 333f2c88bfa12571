/*
 * Applies an invoice-issue callback to financial receivable bills (ar_finarbill) and checks
 * whether an invoice request may be red-flushed or voided. updateFinArBill parses the callback
 * JSON, opens a new transaction, locks the listed bills and delegates to selectAndBackResult. That
 * method merges invoice codes and numbers into each bill's header and entries, adds the callback
 * amounts to the entry and header totals, saves the bills, then starts inter-company invoice
 * coordination and updates the linked business receivable bills (ar_busbill) for closed entries.
 * batchValidateCanRedOrInvalid runs three batched queries for automatic adjustment bills and then
 * judges each request against their results. The isWriteNoFinByInvno field is set on each
 * updateFinArBill call and read later, during entry processing.
 */
package kd.fi.ar.mservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.enums.FiBotpReplayEnum;
import kd.fi.ar.mservice.invoice.FinArBillIssueCallbackService;
import kd.fi.ar.util.InvoiceUtils;
import kd.fi.ar.vo.FiBotpCallBackArBillItemVo;
import kd.fi.ar.vo.FiBotpCallBackArBillVo;
import kd.fi.ar.vo.FiBotpCallBackReplayVo;
import kd.fi.ar.vo.FiBotpCallBackVo;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description 开票回调回写财务应收单
 */
public class FiBotpCallBackService {

    private static final Log logger = LogFactory.getLog(FiBotpCallBackService.class);

    /**
     * Invoice status that, together with an empty original invoice code and number, makes
     * selectAndBackResult run the after-process of FinArBillIssueCallbackService.
     */
    private static final String RIGHTSTATUS = "0";

    /**
     * Invoice status that sends setInvoiceCode down the reverse branch, which removes the
     * callback's invoice number instead of adding it.
     */
    private static final String CANCELSTATUS = "6";

    // 发票号已存在或不存在时是否仍回写分录收票金额
    private boolean isWriteNoFinByInvno = false;

    /**
     * Entry point for the callback. The reply is always a FiBotpCallBackReplayVo serialized as
     * JSON, never an exception. Empty input gets a fail reply before any transaction or lock is
     * taken. Otherwise every bill write, the extension call and the invoke log happen inside one
     * requiresNew transaction that is rolled back on any Throwable.
     */
    public String updateFinArBill(String ars) {

        if(EmptyUtils.isNotEmpty(ars)){
            logger.info("FiBotpCallBackService reveice data is " + ars);
            // The flag is read again on every call, and only the exact value "true" turns it on.
            // Any other value, or no value, leaves entry issue amounts unwritten when the invoice
            // number already exists or, when cancelling, is not found.
            isWriteNoFinByInvno = "true".equals(StdConfig.get("writeNoFinByInvno"));
            FiBotpCallBackVo result = JSONObject.parseObject(ars,FiBotpCallBackVo.class);
            // The new transaction is independent of any caller transaction, so a rollback here
            // does not affect the caller. The outer finally closes it after the reply has been
            // built.
            TXHandle tx = TX.requiresNew("FiBotpCallBackService");
            try {
                // 批量获取应收单的主键
                List<FiBotpCallBackArBillVo> arBillVos = result.getArs();
                // The set of bill primary keys, with duplicates collapsed, is the lock scope for
                // the concurrency control below.
                Set<Long> arPks = arBillVos.stream().map(FiBotpCallBackArBillVo::getArBillPk).collect(Collectors.toSet());
                // 加表锁
                IBillConcurrencyCtrlStrategy ctrlStrategy = ConcurrencyCtrlUtil.addCtrl("ar_finarbill", "FiBotpCallBackService", arPks, false);
                String replayVoJson;
                try {
                    // selectAndBackResult catches its own exceptions and reports them in the
                    // reply. The reply is therefore parsed again here, and a fail status is turned
                    // into a KDBizException so the catch below rolls back the saved bills.
                    replayVoJson = selectAndBackResult(result);
                    FiBotpCallBackReplayVo vo = JSONObject.parseObject(replayVoJson, FiBotpCallBackReplayVo.class);
                    // The fail status triggers the rethrow. With any other status, processing
                    // continues to the extension hook.
                    if(FiBotpReplayEnum.fail.getStatus().equals(vo.getReplayStatus().getStatus())) {
                        throw new KDBizException(vo.getErrorMsg());
                    }
                    // The extension hook receives the raw callback JSON and runs only after a
                    // successful update. An exception it throws also rolls back the bill changes.
                    BizExtendHelper.invokeIssueCallbackExt(ars);
                    LogUtil.addInvokeLog("FiBotpCallBackService.updateFinArBill", new Object[]{ars}, null, true);
                } catch (Throwable e) {
                    LogUtil.addInvokeErrorLog("FiBotpCallBackService failed", new Object[]{ars}, e, true);
                    // Marking rollback undoes the bills already saved by selectAndBackResult. The
                    // reply built next carries the exception message to the caller.
                    tx.markRollback();
                    FiBotpCallBackReplayVo replayVo = new FiBotpCallBackReplayVo(e.getMessage(), FiBotpReplayEnum.fail);
                    replayVoJson = JSONObject.toJSONString(replayVo);
                } finally {
                    // The lock is released before the reply is returned and before the transaction
                    // closes in the outer finally.
                    ctrlStrategy.releaseCtrl();
                }
                return replayVoJson;
            } finally {
                if(tx != null){
                    tx.close();
                }
            }
        }
        // Reached only for empty input. That case is logged and answered with a fail reply whose
        // message reads "receive data is null".
        LogUtil.addInvokeLog("FiBotpCallBackService.updateFinArBill", new Object[]{"receive data is null"}, null, true);
        return JSONObject.toJSONString(new FiBotpCallBackReplayVo("receive data is null", FiBotpReplayEnum.fail));
    }

    /**
     * Comma-separated property list passed to BusinessDataServiceHelper.load in
     * selectAndBackResult. It names the header and entry fields that updaeBillByNormalStu, the two
     * disposeEntry methods and invoiceCoordination read or set, such as invoice code and number,
     * invoiced and issued amounts, quantities, relationpay, asstact, e_material and e_expenseitem.
     * A field used by those methods belongs in this list.
     */
    private String getSelectors(){
        return "billno,"
                + "invoicedate,"
                + "org,"
                +"bookdate,"
                + "settlestatus,"
                + "asstact,"
                + "basecurrency,"
                + "currency,"
                + "invoicecode,"
                + "invoiceno,"
                + "payproperty,"
                + "relationpay,"
                + "e_issueinvrecamt,"
                + "e_uninvoicedamt,"
                + "e_invoicedamt,"
                + "issueinvrecamt,"
                + "uninvoicedamt,"
                + "invoicedamt,"
                + "e_recamount,"
                + "e_quantity,"
                + "e_invoicedqty,"
                + "e_uninvoicedqty,"
                + "e_invoicecode,"
                + "e_invoiceno,"
                + "invoicedlocalamt,"
                + "uninvoicedlocalamt,"
                + "issueinvreclocalamt,"
                + "e_taxunitprice,"
                + "e_issueinvamt,"
                + "e_issueinvtax,"
                + "e_issueinvqty,"
                + "e_invoicedlocalamt,"
                + "e_uninvoicedlocalamt,"
                + "e_issueinvlocalamt,"
                + "e_issueinvlocaltax,"
                + "e_issueinvreclocalamt,"
                + "e_reclocalamt,"
                + "e_settledamt,"
                + "e_amount,"
                + "e_localamt,"
                + "e_tax,"
                + "recamount,"
                + "reclocalamt,"
                + "amount,"
                + "localamt,"
                + "tax,"
                + "e_confirmedamt,"
                + "e_unconfirmamt,"
                + "e_unverifyamt,"
                + "e_unlockamt,"
                + "e_unsettleamt,"
                + "e_unsettlelocalamt,"
                + "e_material,"
                + "planpricetax,"
                + "planpricetaxloc,"
                + "unplanlockamt,"
                + "unplansettleamt,"
                + "unplansettlelocamt,"
                + "unsettleamount,"
                + "unsettlelocalamt,"
                + "unverifyamount,"
                + "isvoucher,"
                + "e_taxlocalamt,"
                + "taxlocamt,"
                + "e_expenseitem," + "e_verifiedamt,"+"ispremium";
    }

    /**
     * 根据接口传过来的所有应收单的主键，查询对应的应收单数据，更新后回写
     * @param result
     * @return
     */
    public String selectAndBackResult(FiBotpCallBackVo result){

        List<FiBotpCallBackArBillVo> arBillVos = result.getArs();
        Set<Long> arPks = arBillVos.stream().map(FiBotpCallBackArBillVo::getArBillPk).collect(Collectors.toSet());
        FiBotpCallBackReplayVo replayVo;

        try {
            // Loads all callback bills in one query by primary key. Ids with no stored bill are
            // simply not returned.
            DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill",getSelectors(),
            new QFilter[]{new QFilter("id","in",arPks.toArray())});

            // If no bill is loaded, all updates, coordination and business-bill work are skipped,
            // and the reply below is still Success.
            if(finArBills != null && finArBills.length > 0){
                for(DynamicObject finArBill : finArBills){
                    updaeBillByNormalStu(finArBill,result,arBillVos);
                }
                // Each bill is matched to its callback entry by id inside updaeBillByNormalStu.
                // All bills are updated in memory first and then saved together.
                SaveServiceHelper.save(finArBills);
                // Runs only when at least one bill was loaded, which invoiceCoordination depends
                // on because it reads the first element of the array.
                invoiceCoordination(finArBills,result);

                // Uses the callback items, not the saved bills, to find closed entries and write
                // back to their upstream business receivable bills.
                updateBusBillWhenEntryClose(arBillVos);
            }

            replayVo = new FiBotpCallBackReplayVo("", FiBotpReplayEnum.Success);
            // 发票状态为0且没有原发票代码、号码时，执行开票回调后续处理
            logger.info(String.format("FiBotpCallBackService InvoiceStatus is [%s], OriInvoiceCode is [%s],OriInvoiceNo is [%s],ReplayStatus is[%s]",
                    result.getInvoiceStatus(), result.getOriInvoiceCode(), result.getOriInvoiceNo(), replayVo.getReplayStatus().getStatus()));
            // The after-process runs only for status "0" with no original invoice code and no
            // original number, that is, for a forward issue rather than one tied to an earlier
            // invoice.
            if(RIGHTSTATUS.equals(result.getInvoiceStatus()) && EmptyUtils.isEmpty(result.getOriInvoiceCode()) && EmptyUtils.isEmpty(result.getOriInvoiceNo()) && FiBotpReplayEnum.Success.getStatus().equals(replayVo.getReplayStatus().getStatus())){
                logger.info("FiBotpCallBackService begin to repairFinArTailData");
                // The callback's invoice code and number are put into ConfigCache under the
                // "FiBotpCallBackService" group before afterProcess is called.
                ConfigCache.put("FiBotpCallBackService", "invoiceCode", result.getInvoiceCode());
                ConfigCache.put("FiBotpCallBackService", "invoiceNo", result.getInvoiceNo());
                FinArBillIssueCallbackService issueService = new FinArBillIssueCallbackService();
                // Receives the same in-memory bill objects that were saved above.
                issueService.afterProcess(finArBills);
            }
        } catch (Exception e) {
            // Any failure in load, update, save, coordination or the business-bill update ends
            // here as a fail reply. updateFinArBill then rethrows it and rolls back.
            logger.info("FiBotpCallBackService error is "+e.getMessage());
            replayVo = new FiBotpCallBackReplayVo(e.getMessage(), FiBotpReplayEnum.fail);
        }

        return JSONObject.toJSONString(replayVo);
    }

    /**
     * 应收单下游执行后,处于关闭状态的行,更新共享出去的业务应收单的下游开票金额
     * @param arBillVos
     */
    private void updateBusBillWhenEntryClose(List<FiBotpCallBackArBillVo> arBillVos) {

        // Collects closed items across all callback bills. Bill ids and entry ids are kept in
        // sets, and the entry id maps to its item. If the same entry id appears twice, the later
        // item wins in the map.
        Set<Long> closedFinArBillId = new HashSet<>(8);
        Set<Long> closedFinArEntryId = new HashSet<>(8);
        Map<Long, FiBotpCallBackArBillItemVo> closedEntryIdAndItemVo = new HashMap<>(8);

        for(FiBotpCallBackArBillVo arBillVo : arBillVos){
            for(FiBotpCallBackArBillItemVo arItem : arBillVo.getArItems()){
                if(arItem.isClosed()){
                    closedFinArBillId.add(arBillVo.getArBillPk());
                    closedFinArEntryId.add(arItem.getEntryPk());
                    closedEntryIdAndItemVo.put(arItem.getEntryPk(),arItem);
                }
            }
        }

        // The physical table id of ar_busbill is what identifies business-bill nodes while walking
        // the link-up tree in findSourceEntryNodes.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine("ar_busbill", "ar_busbill");

        Long busArTableId = tableDefine.getTableId();
        // A zero table id aborts the whole callback with a KDBizException, which leads to a
        // rollback in updateFinArBill.
        if(busArTableId.longValue() == 0){
            throw new KDBizException("FiBotpCallBackService-updateBusBillWhenEntryClose:busArTableId is null");
        }

        //key是ar_busbill业务应收单的分录id，value是ar_finarbill财务应收单分录id
        Map<Long, Long> srcEntryIdAndFinEntryId = new HashMap<>(8);
        Set<Long> busArBillIds = new HashSet<>(8);
        // Loads the upstream link trees for the closed entries of ar_finarbill's "entry" entity.
        // When no entry is closed, both id arrays are empty.
        List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("ar_finarbill","entry",
                closedFinArBillId.toArray(new Long[0]),closedFinArEntryId.toArray(new Long[0]), null);

        // With no upstream links there is nothing to write back, so the method returns before any
        // business bill is loaded or locked.
        if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.size()<1) {
            return ;
        }

        // For each closed entry, only the first tree whose row entry id equals it is used. That
        // tree is searched upward for an ar_busbill row.
        for(Long entryId : closedFinArEntryId){
            Optional<BFRowLinkUpNode> entryNodeOptional = bfRowLinkUpNodes.stream()
                    .filter(bfRowLinkUpNode -> bfRowLinkUpNode.getRowId().getEntryId().compareTo(entryId)==0)
                    .findFirst();
            if(entryNodeOptional.isPresent()){
                BFRowLinkUpNode entryNode = entryNodeOptional.get();
                // The search excludes a node whose entry id equals the closed entry itself. This
                // keeps the starting row from matching as its own source.
                List <BFRowLinkUpNode> sourceNodes = findSourceEntryNodes(entryNode,busArTableId,entryId);
                if(!ObjectUtils.isEmpty(sourceNodes)){
                    // Only the first business entry found is mapped to the financial entry, so a
                    // financial entry with several business sources updates just one of them.
                    srcEntryIdAndFinEntryId.put(sourceNodes.get(0).getRowId().getEntryId(),entryId);
                    busArBillIds.add(sourceNodes.get(0).getRowId().getBillId());
                }
            }
        }

        // No closed entry traced back to a business bill, so no business bill needs loading or
        // locking.
        if(busArBillIds.isEmpty()){
            return ;
        }

        // Business bills are loaded before the mutex is taken. The amounts written later are
        // computed from this snapshot.
        DynamicObject[] busArBills = BusinessDataServiceHelper.load("ar_busbill",getBusSelectors(),
                new QFilter[]{new QFilter("id","in",busArBillIds)});

        try {
            // Takes a mutex per business bill id under the operation key "updateFinArBill". The
            // finally block releases the same ids with the same key, even if the calculation or
            // save throws.
            MutexLockHelper.requireMutex("ar_busbill",busArBillIds,"updateFinArBill","");
            caculateRelationAmt(busArBills,srcEntryIdAndFinEntryId,closedEntryIdAndItemVo);
            SaveServiceHelper.save(busArBills);
        }finally {
            MutexLockHelper.batchRelease("ar_busbill",busArBillIds,"updateFinArBill");
        }

    }

    /**
     * 获取业务应收单要回写的字段
     */
    private String getBusSelectors() {
        // Property list for loading ar_busbill in updateBusBillWhenEntryClose, joined with commas.
        // It holds the header relate totals, payproperty, and the entry amount, quantity and
        // relate fields that caculateRelationAmt reads or writes.
        List<String> selectors = new ArrayList<>(8);
        selectors.add("billno");
        selectors.add("unrelateinvamt");
        selectors.add("unrelateinvlocamt");
        selectors.add("relateinvamt");
        selectors.add("relateinvlocamt");
        selectors.add("payproperty");
        selectors.add("payproperty");
        selectors.add("e_recamount");
        selectors.add("e_reclocalamt");
        selectors.add("e_quantity");
        selectors.add("e_taxunitprice");
        // ar_busbill 中开票回写的字段
        selectors.add("e_unrelateinvqty");
        selectors.add("e_relateinvqty");
        selectors.add("e_unrelateinvamt");
        selectors.add("e_unrelateinvlocamt");
        selectors.add("e_relateinvamt");
        selectors.add("e_relateinvlocamt");
        return String.join(",", selectors);
    }

    /**
     * Writes this callback's invoiced amounts onto the business entries that feed closed financial
     * entries, then recomputes the four header relate totals from every entry. Example:
     * e_recamount 100, e_relateinvamt 40 and an item amount of 60 give e_relateinvamt 100 and
     * e_unrelateinvamt 0. The header totals then add that entry together with all the untouched
     * entries.
     */
    private void caculateRelationAmt(DynamicObject[] busArBills,Map<Long, Long> srcEntryIdAndFinEntryId,
                                Map<Long, FiBotpCallBackArBillItemVo> closedEntryIdAndItemVo) {

        for (DynamicObject busArBill : busArBills) {
            logger.info("selcet busarbill billno is" + busArBill.getString("billno"));
            BigDecimal relateinvamt = BigDecimal.ZERO;
            BigDecimal relateinvlocamt = BigDecimal.ZERO;
            BigDecimal unrelateinvamt = BigDecimal.ZERO;
            BigDecimal unrelateinvlocamt = BigDecimal.ZERO;
            DynamicObjectCollection entries = busArBill.getDynamicObjectCollection("entry");
            // 数量金额属性
            boolean isBaseDonAmt = busArBill.getBoolean("payproperty.isbasedonamt");
            for (DynamicObject entry : entries) {
                // Entries that are not linked to a closed financial entry keep their stored values
                // but still count in the header totals.
                Long finEntryId = srcEntryIdAndFinEntryId.get(entry.getLong("id"));
                if(finEntryId != null){
                    // Never null, because both maps were filled from the same closed entry ids in
                    // updateBusBillWhenEntryClose.
                    FiBotpCallBackArBillItemVo itemVo = closedEntryIdAndItemVo.get(finEntryId);

                    // 本次开票含税金额
                    BigDecimal influenceAmountIncludeTax = itemVo.getInfluenceAmountIncludeTax();
                    // 本次开票本位币含税金额
                    BigDecimal includeTaxLocalAmt = itemVo.getInfluenceFromTaxAmount();
                    // 本次开票数量
                    BigDecimal influenceNum = itemVo.getInfluenceNum();

                    BigDecimal recAmount = entry.getBigDecimal("e_recamount");
                    BigDecimal recLocalAmount = entry.getBigDecimal("e_reclocalamt");
                    BigDecimal quantity = entry.getBigDecimal("e_quantity");//数量
                    BigDecimal invoicedQty = entry.getBigDecimal("e_relateinvqty");//已开票数量
                    BigDecimal invoicedAmt = entry.getBigDecimal("e_relateinvamt");//已开票原币含税
                    BigDecimal invoicedLocalAmt = entry.getBigDecimal("e_relateinvlocamt");//已开票本位币含税

                    // New related amount = stored related amount + this callback's amount.
                    // Unrelated amount = receivable amount - new related amount, in both the
                    // original and the local currency. Negative callback amounts lower the related
                    // amount.
                    BigDecimal newInvoicedAmt = invoicedAmt.add(influenceAmountIncludeTax);
                    BigDecimal newInvoicedLocalAmt = invoicedLocalAmt.add(includeTaxLocalAmt);
                    BigDecimal newUnInvoicedAmt = recAmount.subtract(newInvoicedAmt);
                    BigDecimal newUnInvoicedLocalAmt = recLocalAmount.subtract(newInvoicedLocalAmt);

                    //已开票含税
                    entry.set("e_relateinvamt", newInvoicedAmt);
                    entry.set("e_relateinvlocamt", newInvoicedLocalAmt);
                    //未开票含税
                    entry.set("e_unrelateinvamt",newUnInvoicedAmt);
                    entry.set("e_unrelateinvlocamt",newUnInvoicedLocalAmt);

                    // 根据数量金额属性重新设置开票数量
                    if (isBaseDonAmt) {
                        // For amount-based payment properties the quantity is all or nothing. When
                        // the receivable is zero but the unit price is not, the sign of the
                        // callback quantity decides. Otherwise the full quantity counts as related
                        // once |new related| reaches |receivable|. Example: receivable -100 and
                        // new related -100 give related quantity = e_quantity.
                        if (recAmount.compareTo(BigDecimal.ZERO) == 0
                                && entry.getBigDecimal("e_taxunitprice").compareTo(BigDecimal.ZERO) != 0) {
                            if (itemVo.getInfluenceNum().compareTo(BigDecimal.ZERO) < 0) {
                                entry.set("e_unrelateinvqty", quantity);
                                entry.set("e_relateinvqty", BigDecimal.ZERO);
                            } else {
                                entry.set("e_relateinvqty", quantity);
                                entry.set("e_unrelateinvqty", BigDecimal.ZERO);
                            }
                        } else if (recAmount.abs().compareTo(newInvoicedAmt.abs()) <= 0) {
                            entry.set("e_relateinvqty", quantity);
                            entry.set("e_unrelateinvqty", BigDecimal.ZERO);
                        } else {
                            entry.set("e_unrelateinvqty", quantity);
                            entry.set("e_relateinvqty", BigDecimal.ZERO);
                        }
                    } else {
                        // For quantity-based properties the callback quantity is added to
                        // e_relateinvqty. The unrelated quantity is then e_quantity minus the
                        // value just written, so this order of the two sets matters.
                        entry.set("e_relateinvqty", invoicedQty.add(influenceNum));
                        entry.set("e_unrelateinvqty",
                                quantity.subtract(entry.getBigDecimal("e_relateinvqty")));
                    }

                }
                // The header totals start at zero for each bill and add every entry.
                relateinvamt = relateinvamt.add(entry.getBigDecimal("e_relateinvamt"));
                relateinvlocamt = relateinvlocamt.add(entry.getBigDecimal("e_relateinvlocamt"));
                unrelateinvamt = unrelateinvamt.add(entry.getBigDecimal("e_unrelateinvamt"));
                unrelateinvlocamt = unrelateinvlocamt.add(entry.getBigDecimal("e_unrelateinvlocamt"));
            }
            // Header totals are overwritten, not added to, so they always equal the sum over the
            // bill's current entries.
            busArBill.set("relateinvamt", relateinvamt);
            busArBill.set("relateinvlocamt", relateinvlocamt);
            busArBill.set("unrelateinvamt", unrelateinvamt);
            busArBill.set("unrelateinvlocamt", unrelateinvlocamt);

            logger.info("set busarbill end:" + busArBill.getString("billno"));
        }
    }

    /**
     * Depth-first walk up the link-up tree. A node on the target main table whose entry id differs
     * from the start is returned, and the walk does not go above it. Any other node contributes
     * the matches of all its source nodes, in the order of the source map, and a leaf with no
     * match contributes an empty list.
     */
    private List<BFRowLinkUpNode> findSourceEntryNodes(BFRowLinkUpNode node,Long sMainTableId,Long entryId){
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        if(node.getRowId().getMainTableId().compareTo(sMainTableId) ==0 && node.getRowId().getEntryId().compareTo(entryId)!= 0){
            nodes.add(node);
        }else {
            for(BFRowLinkUpNode sNode : node.getSNodes().values()){
                nodes.addAll(findSourceEntryNodes(sNode,sMainTableId,entryId));
            }
        }
        return nodes;
    }

    /**
     * 收票协同流程
     */
    private void invoiceCoordination(DynamicObject[] finArBills,FiBotpCallBackVo result) {
        logger.info("进入收票协同流程");
        // 取财务应收单头数据
        DynamicObject arBill = finArBills[0];
        // Status, code and number start from the callback. The first bill decides whether the
        // original values replace them: original status "3" with a positive header recamount uses
        // the original status, code and number instead.
        String invoiceStatus = result.getInvoiceStatus();
        // 原发票状态
        String oriInvoiceStatus = result.getOriInvoiceStatus();
        String invoiceCode = result.getInvoiceCode();
        String invoiceNo = result.getInvoiceNo();
        // 原发票状态为3且应收金额大于0时，发票状态、代码、号码取原值
        if (("3").equals(oriInvoiceStatus) && arBill.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) > 0) {
            // 发票状态
            invoiceStatus = oriInvoiceStatus;
            invoiceCode = result.getOriInvoiceCode();
            invoiceNo = result.getOriInvoiceNo();
        }
        // 取应收单往来单位
        DynamicObject asstact = arBill.getDynamicObject("asstact");
        // 取往来单位对应的内部业务单元
        Long orgId = getBizPartnerId(asstact);
        // The trading partner of the first bill decides the internal organization for all bills in
        // this callback.
        logger.info("往来户内部单元为："+orgId);
        // A zero id means the partner is not a customer or supplier linked to an internal company,
        // so no coordination is started.
        if (orgId == 0L) {
            return;
        }
        // 源单id集合
        List<Long> finArBillIds = Arrays.stream(finArBills).map(v -> v.getLong("id")).collect(Collectors.toList());
        // The ids of every loaded bill are passed along. Only the first bill with relationpay set
        // triggers the call, and the break after it means at most one coordination per callback.
        for (DynamicObject finArBill : finArBills) {
            // 如果不是内部往来单位,不走收票协同
            boolean isBizPartner = finArBill.getBoolean("relationpay");
            if (!isBizPartner) {
                continue;
            } else {
                logger.info("开始执行协同收票");
                // 取物料
                DynamicObject material = finArBill.getDynamicObjectCollection(
                        "entry").get(0).getDynamicObject("e_material");
                // The business type comes from the first entry of that bill: "PUR" when it has a
                // material, "FEE" when it has no material but has an expense item, and "PUR" when
                // it has neither.
                String biztype = "PUR";
                if (material == null) {
                    DynamicObject expenseitem =  finArBill.getDynamicObjectCollection(
                            "entry").get(0).getDynamicObject("e_expenseitem");
                    if (expenseitem != null) {
                        biztype = "FEE";
                    }
                }
                // 封装参数，调用协同流程
                Map<String, Object> invoiceParam = new HashMap<>(2);
                // Six keys are passed to the coordination service: invoice code, invoice number,
                // internal org id, business type, invoice status and all financial bill ids.
                invoiceParam.put("invoicecode", invoiceCode);
                invoiceParam.put("invoiceno", invoiceNo);
                invoiceParam.put("orgid", orgId);
                invoiceParam.put("biztype", biztype);
                invoiceParam.put("invoicestatus", invoiceStatus);
                invoiceParam.put("finarbillids", finArBillIds);
                // Registration happens only when the EC service switch is open. Otherwise
                // invokeCoorDinate does nothing and this loop still ends.
                invokeCoorDinate(invoiceParam);
                break;
            }
        }
    }

    /**
     * 根据客户或供应商信息获取往来单位id
     * @param custsupper 供应商或客户信息
     * @return 往来单位内部组织id
     */
    private Long getBizPartnerId(DynamicObject custsupper) {
        // Returns 0 unless the partner is a bd_supplier or bd_customer whose record has
        // internal_company set. In that case it returns that company's id, which is reloaded with
        // just the internal_company property.
        Long bizPartnerId = 0L;
        if (custsupper != null && (custsupper.getDataEntityType().getName().equals("bd_supplier")
            || custsupper.getDataEntityType().getName().equals("bd_customer"))) {
                // 加载供应商或客户
            DynamicObject asstact = BusinessDataServiceHelper.loadSingle((Long) custsupper.getPkValue(),
                    custsupper.getDynamicObjectType().getName(), "internal_company");
                // 取对应的内部业务单元
            DynamicObject intercompany = asstact.getDynamicObject("internal_company");
            // A supplier or customer without an internal company keeps the default 0, which
            // invoiceCoordination treats as "no coordination".
            if (intercompany != null) {
                bizPartnerId = intercompany.getLong("id");
            }
        }
        return bizPartnerId;
    }

    /**
     * Wraps the parameters under the key "invoiceparam" and registers the
     * "InvoiceCoordinationService" of the fi/ap application through ECServiceHelper with the
     * "ap_coordnation" key. When the EC switch is closed, nothing is registered and nothing is
     * logged.
     */
    private void invokeCoorDinate(Map<String, Object> invoiceParam) {
        if(ECServiceSwitch.isOpened()){
            CommonParam param = new CommonParam();
            param.put("invoiceparam", invoiceParam);
            logger.info("协同传递的参数为: " +invoiceParam);
            // Registration takes place while the callback transaction opened in updateFinArBill is
            // still active.
            ECServiceHelper.beginAndRegister("ap_coordnation", "", "fi", "ap", "InvoiceCoordinationService", param, "");
        }

    }

    /**
     * @Description 正常流程回写逻辑
     *
     */
    public void updaeBillByNormalStu(DynamicObject finArBill,FiBotpCallBackVo result,List<FiBotpCallBackArBillVo> arBillVos) throws Exception{

        // Updates one loaded bill from its callback entry. The header invoice lists are merged
        // first, then every callback item is applied to its entry, and finally the six header
        // amount totals are rebuilt from all entries. The invoice date is replaced only when the
        // callback carries an issue date.
        String invoiceStatus = result.getInvoiceStatus();
        // The bill was loaded by ids taken from arBillVos, so a matching callback entry exists and
        // get(0) picks the first one if the callback repeats an id.
        List<FiBotpCallBackArBillVo> arBillVoTarget = arBillVos.stream().filter(p -> p.getArBillPk().longValue() == finArBill.getLong("id")).collect(Collectors.toList());
        FiBotpCallBackArBillVo arBillVo = arBillVoTarget.get(0);
        logger.info("selcet finarbill billno is" + finArBill.getString("billno"));
        String invoiceCode = finArBill.getString("invoicecode");
        String invoiceNo = finArBill.getString("invoiceno");
        logger.info("finarbill old invoicecode , invoiceno is"+ invoiceCode +";"+invoiceNo);
        // 发票号处理逻辑
        Map<String,String> returnMap = setInvoiceCode(invoiceStatus,invoiceCode,invoiceNo,result);
        // The header uses only the merged "invoiceCode" and "invoiceNo" values from
        // setInvoiceCode, each passed through InvoiceUtils.limitInvoice before it is stored.
        finArBill.set("invoicecode",InvoiceUtils.limitInvoice(returnMap.get("invoiceCode")));
        finArBill.set("invoiceno",InvoiceUtils.limitInvoice(returnMap.get("invoiceNo")));
        logger.info("finarbill afterupdate invoicecode , invoiceno is"+ returnMap.get("invoiceCode") +";"+returnMap.get("invoiceNo"));

        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");
        List<FiBotpCallBackArBillItemVo> billItemVos = arBillVo.getArItems();
        // payproperty.isbasedonamt decides whether the entry quantities are all or nothing
        // (amount-based) or accumulate the callback quantity.
        boolean isBaseDonAmt = finArBill.getBoolean("payproperty.isbasedonamt");

        logger.info("FiBotpCallBackService updaeBillByNormalStu billItemVos : " + billItemVos.toString());

        // Entries must be updated before the header sums below, because those sums read the
        // updated entry values.
        updaeBillEntry( billItemVos, entry,invoiceStatus,isBaseDonAmt,result,finArBill);

        // Header totals are rebuilt as the sum of every entry, including entries the callback did
        // not touch, in both the original and the local currency.
        BigDecimal issueInvRecAmtSum = BigDecimal.ZERO;
        BigDecimal unInvoicedAmtSum = BigDecimal.ZERO;
        BigDecimal invoicedAmtSum = BigDecimal.ZERO;
        BigDecimal issueInvRecAmtlocalSum = BigDecimal.ZERO;
        BigDecimal unInvoicedAmtLocalSum = BigDecimal.ZERO;
        BigDecimal invoicedAmtLocalSum = BigDecimal.ZERO;
        for (DynamicObject row : entry) {
            issueInvRecAmtSum = issueInvRecAmtSum.add(row.getBigDecimal("e_issueinvrecamt"));
            unInvoicedAmtSum = unInvoicedAmtSum.add(row.getBigDecimal("e_uninvoicedamt"));
            invoicedAmtSum = invoicedAmtSum.add(row.getBigDecimal("e_invoicedamt"));

            issueInvRecAmtlocalSum = issueInvRecAmtlocalSum.add(row.getBigDecimal("e_issueinvreclocalamt"));
            unInvoicedAmtLocalSum = unInvoicedAmtLocalSum.add(row.getBigDecimal("e_uninvoicedlocalamt"));
            invoicedAmtLocalSum = invoicedAmtLocalSum.add(row.getBigDecimal("e_invoicedlocalamt"));

        }

        finArBill.set("issueinvrecamt", issueInvRecAmtSum);
        finArBill.set("uninvoicedamt", unInvoicedAmtSum);
        finArBill.set("invoicedamt", invoicedAmtSum);
        finArBill.set("issueinvreclocalamt", issueInvRecAmtlocalSum);
        finArBill.set("uninvoicedlocalamt", unInvoicedAmtLocalSum);
        finArBill.set("invoicedlocalamt", invoicedAmtLocalSum);
        // The issue date arrives as epoch milliseconds and is converted with java.util.Date.
        Long issueDateTime = result.getIssueDate();
        if(issueDateTime != null) {
            finArBill.set("invoicedate", new Date(issueDateTime));
        }

        logger.info("set finarbill entry end");

    }

    /**
     * @Description 更新应收单分录
     *
     */
    public void updaeBillEntry(List<FiBotpCallBackArBillItemVo> billItemVos,DynamicObjectCollection entryColls,String invoiceStatus,boolean isBaseDonAmt,
                               FiBotpCallBackVo result,DynamicObject finArBill) throws Exception{

        // Every callback item must match an entry of this bill by id. One unmatched item throws
        // and aborts the whole callback, which rolls back all bills.
        for(FiBotpCallBackArBillItemVo itemVo : billItemVos){
            Long entryPk = itemVo.getEntryPk();
            // Entries are matched by comparing primitive long values, so boxed-identity problems
            // do not arise.
            DynamicObject tarRow = entryColls.stream().filter(v -> v.getLong("id") == entryPk.longValue()).findFirst().orElse(null) ;
            if(EmptyUtils.isEmpty(tarRow)){
                throw new Exception(entryPk + ",entryid No match");
            }
            // 开票关系处理
            boolean closed = itemVo.isClosed();
            // 只有关闭时才处理开票关系
            if(closed){
                // For a closed item the invoiced fields are updated first. The issued-invoice
                // fields are then updated for every item, closed or not.
                disposeEntryInvoiceRelate(itemVo,tarRow,isBaseDonAmt);
            }
            // 发票关系处理
            disposeEntryIssueInvRelate(itemVo,tarRow,invoiceStatus,isBaseDonAmt,result,finArBill);
        }

    }

    /**
     * @Description 为兼容老接口保留
     */
    @Deprecated
    public void updaeBillEntry(List<FiBotpCallBackArBillItemVo> billItemVos,DynamicObjectCollection entryColls,String invoiceStatus,boolean isBaseDonAmt,
                               FiBotpCallBackVo result) throws Exception{
        // Kept for older callers. It passes no bill, so the bill argument that
        // InvoiceUtils.handleInvoiceNo receives is null.
        this.updaeBillEntry(billItemVos, entryColls, invoiceStatus, isBaseDonAmt, result, null);
    }

    /**
     * @Description 处理单据头发票号
     */
    private Map<String, String>  setInvoiceCode(String invoiceStatus,String invoiceCode,String invoiceNo, FiBotpCallBackVo result) {
        // Merges the callback invoice into comma-separated lists of codes and numbers kept in
        // parallel by position. Adding "C" to "A, B" gives "A, B, C", and cancelling "B" from "A,
        // B" gives "A". The returned map always has invoiceCode, invoiceNo and removeNo, and may
        // also carry addInvoiceNo/addInvoiceCode, isexist or remNotExist.
        String cbinCode = result.getInvoiceCode();
        String cbinNo = result.getInvoiceNo();
        Map<String,String> returnMap = new HashMap<>();

        // Every "..." is removed before the split on ", ". An empty stored value splits into a
        // single empty string, which is removed near the end.
        List<String> inNosList = new ArrayList<String>(Arrays.asList(invoiceNo.replace("...", "").split(", ")));
        List<String> inCodesList = new ArrayList<String>(Arrays.asList(invoiceCode.replace("...", "").split(", ")));
        Set<String> removeNoSet = new HashSet<>();
        // 走逆向流程
        if(CANCELSTATUS.equals(invoiceStatus)){
            // Only existence is tested here. The actual removal below walks the list itself, so
            // that every copy of the number is removed.
            List<String> removeNo = inNosList.stream().filter(t -> t.equals(cbinNo)).collect(Collectors.toList());
            List<String> removeCode = inCodesList.stream().filter(t -> t.equals(cbinCode)).collect(Collectors.toList());
            // In the reverse branch codes are removed only when the number was found. A code alone
            // never removes anything.
            if(removeNo.size() > 0){
                // 从后面遍历，否则会出现下标索引移位
                int removedIdx = -1;
                // Walking backwards keeps the indexes of unvisited items stable. removedIdx ends
                // as the lowest index that matched.
                for (int i = inNosList.size() - 1; i >= 0; i--){
                    if(inNosList.get(i).equals(cbinNo)) {
                        removeNoSet.add(inNosList.remove(i));
                        removedIdx = i;
                    }
                }
                // Codes are only removed when the number matched. The code at the removed number's
                // position is dropped, or else a single occurrence of the callback code.
                if(removeCode.size() > 0){
                    // The code at the removed number's position is preferred, which keeps the two
                    // lists aligned. Otherwise the first copy of the callback code is removed.
                    if(removedIdx >= 0 && removedIdx < inCodesList.size() && inCodesList.get(removedIdx).equals(cbinCode))
                        inCodesList.remove(removedIdx);
                    else
                        inCodesList.remove(cbinCode);
                }
            }else{
                // Flags a cancel for a number the lists do not hold. disposeEntryIssueInvRelate
                // then skips the entry amounts unless isWriteNoFinByInvno is set.
                returnMap.put("remNotExist", "yes");
            }

        }else{
            // The code is appended together with the number, even if the code is empty, so the two
            // lists keep the same positions.
            if(StringUtils.isNotEmpty(cbinNo) && !inNosList.contains(cbinNo)){
                inNosList.add(cbinNo);
                inCodesList.add(cbinCode);
                returnMap.put("addInvoiceNo", cbinNo);
                returnMap.put("addInvoiceCode", cbinCode);

            }else{
                // Set when the callback number is empty or already listed, so the same invoice is
                // not added twice and its entry amounts are not added again by default.
                returnMap.put("isexist", "yes");
            }
        }
        // List.remove(Object) removes only the first empty string in each list.
        inCodesList.remove("");
        inNosList.remove("");
        returnMap.put("invoiceCode", String.join(", ", inCodesList));
        returnMap.put("invoiceNo", String.join(", ", inNosList));
        // Holds the removed number once if it was found, otherwise an empty string.
        returnMap.put("removeNo", String.join(", ", removeNoSet));
        return returnMap;
    }

    /**
     * @Description 处理应收单开票关系相关字段
     */
    private void disposeEntryInvoiceRelate(FiBotpCallBackArBillItemVo itemVo, DynamicObject tarRow, boolean isBaseDonAmt) {

        // Adds this callback's amounts to the entry's invoiced fields and recomputes the
        // uninvoiced fields. Example: e_recamount 100, e_invoicedamt 30 and an item amount of 70
        // give invoiced 100 and uninvoiced 0. With an amount-based property the whole e_quantity
        // then becomes invoiced.
        logger.info("FiBotpCallBackService disposeEntryInvoiceRelate is start itemoVo : " + itemVo.toString());
        // 本次开票含税金额
        BigDecimal influenceAmountIncludeTax = itemVo.getInfluenceAmountIncludeTax();
        // 本次开票本位币含税金额
        BigDecimal includeTaxLocalAmt = itemVo.getInfluenceFromTaxAmount();
        // 本次开票数量
        BigDecimal influenceNum = itemVo.getInfluenceNum();

        BigDecimal recAmount = tarRow.getBigDecimal("e_recamount");
        BigDecimal recLocalAmount = tarRow.getBigDecimal("e_reclocalamt");
        BigDecimal quantity = tarRow.getBigDecimal("e_quantity");
        BigDecimal invoicedQty = tarRow.getBigDecimal("e_invoicedqty");
        BigDecimal invoicedAmt = tarRow.getBigDecimal("e_invoicedamt");
        BigDecimal invoicedLocalAmt = tarRow.getBigDecimal("e_invoicedlocalamt");

        // Original-currency and local-currency values are updated from separate callback figures.
        // The uninvoiced value is always the receivable amount minus the new invoiced amount.
        BigDecimal newInvoicedAmt = invoicedAmt.add(influenceAmountIncludeTax);
        BigDecimal newInvoicedLocalAmt = invoicedLocalAmt.add(includeTaxLocalAmt);
        BigDecimal newUnInvoicedAmt = recAmount.subtract(newInvoicedAmt);
        BigDecimal newUnInvoicedLocalAmt = recLocalAmount.subtract(newInvoicedLocalAmt);

        //已开票含税、已开票本位币、未开票含税、未开票本位币重新赋值
        tarRow.set("e_invoicedamt",newInvoicedAmt);
        tarRow.set("e_invoicedlocalamt",newInvoicedLocalAmt);
        tarRow.set("e_uninvoicedamt",newUnInvoicedAmt);
        tarRow.set("e_uninvoicedlocalamt",newUnInvoicedLocalAmt);

        // 根据数量金额属性重新设置开票数量
        if(isBaseDonAmt){
            // When the receivable is zero but the unit price is not, the amount cannot decide, so
            // a negative callback quantity marks everything uninvoiced and any other value marks
            // everything invoiced.
            if(recAmount.compareTo(BigDecimal.ZERO) == 0 && tarRow.getBigDecimal("e_taxunitprice").compareTo(BigDecimal.ZERO) != 0){
                if(itemVo.getInfluenceNum().compareTo(BigDecimal.ZERO) < 0){
                    tarRow.set("e_uninvoicedqty",quantity);
                    tarRow.set("e_invoicedqty",BigDecimal.ZERO);
                }else{
                    tarRow.set("e_invoicedqty",quantity);
                    tarRow.set("e_uninvoicedqty",BigDecimal.ZERO);
                }
            }else{
                // Requires an exact match. compareTo ignores scale, so 100.00 equals 100, but a
                // partly invoiced line has its whole quantity left as uninvoiced.
                if(recAmount.compareTo(newInvoicedAmt) == 0){
                    tarRow.set("e_invoicedqty",quantity);
                    tarRow.set("e_uninvoicedqty",BigDecimal.ZERO);
                }else{
                    tarRow.set("e_uninvoicedqty",quantity);
                    tarRow.set("e_invoicedqty",BigDecimal.ZERO);
                }
            }
        }else{
            // The uninvoiced quantity is computed from the value just set, so the two set calls
            // must stay in this order.
            tarRow.set("e_invoicedqty",invoicedQty.add(influenceNum));
            tarRow.set("e_uninvoicedqty",quantity.subtract(tarRow.getBigDecimal("e_invoicedqty")));
        }
        logger.info("FiBotpCallBackService disposeEntryInvoiceRelate is end ");
    }

    /**
     * @Description 处理应收单收票关系相关字段
     */
    private void disposeEntryIssueInvRelate(FiBotpCallBackArBillItemVo itemVo, DynamicObject tarRow, String invoiceStatus,boolean isBaseDonAmt,FiBotpCallBackVo result,DynamicObject finArBill) {
        // Merges the invoice into the entry's own code and number lists and adds every callback
        // amount, tax and local figure to the entry's issued fields. The issued quantity follows
        // the payment property and the merge label.
        BigDecimal influenceAmountIncludeTax = itemVo.getInfluenceAmountIncludeTax();
        BigDecimal influenceAmount = itemVo.getInfluenceAmount();
        BigDecimal influenceTax = itemVo.getInfluencetax();
        BigDecimal influenceNum = itemVo.getInfluenceNum();
        BigDecimal includeLocalTaxAmt = itemVo.getInfluenceFromTaxAmount();
        BigDecimal influenceLocalAmt = itemVo.getInfluenceFromAmount();
        BigDecimal influenceLocalTaxAmt = itemVo.getInfluenceFromTax();

        BigDecimal recAmount = tarRow.getBigDecimal("e_recamount");
        BigDecimal quantity = tarRow.getBigDecimal("e_quantity");

        String entryInvoiceCode = tarRow.getString("e_invoicecode");
        String entryinvoiceNo = tarRow.getString("e_invoiceno");

        // Runs the same merge as the header, but on the entry's own lists, so an entry can differ
        // from its header.
        Map<String, String> returnEntryMap = setInvoiceCode(invoiceStatus, entryInvoiceCode, entryinvoiceNo, result);
        // By default a duplicate add, or a cancel of an unknown number, leaves the entry
        // unchanged. This keeps the amounts from being applied twice or taken off an entry that
        // never had them.
        if (("yes").equals(returnEntryMap.get("isexist")) || ("yes").equals(returnEntryMap.get("remNotExist"))) {
            // 发票号已存在或不存在时，只有开启参数才继续回写分录收票金额
            if(!isWriteNoFinByInvno ) {
                return;
            }
        }
        // Receives the bill, the merge result and the row before the row's invoice code and number
        // are overwritten below.
        InvoiceUtils.handleInvoiceNo(finArBill, returnEntryMap, tarRow);

        logger.info("finarbill target entryRowid is" + tarRow.getLong("id"));
        logger.info("finarbill entry old invoicecode , invoiceno is"+ entryInvoiceCode +";"+entryinvoiceNo);
        // 发票金额等
        BigDecimal issueInvrecAmt = tarRow.getBigDecimal("e_issueinvrecamt");
        // Stored issued values are read before any set call, so each new value equals the old
        // value plus the callback figure.
        BigDecimal issueInvAmt = tarRow.getBigDecimal("e_issueinvamt");
        BigDecimal issueInvTax = tarRow.getBigDecimal("e_issueinvtax");
        BigDecimal issueInvQty = tarRow.getBigDecimal("e_issueinvqty");
        BigDecimal issueInvrecLocalAmt = tarRow.getBigDecimal("e_issueinvreclocalamt");
        BigDecimal issueInvLocalAmt = tarRow.getBigDecimal("e_issueinvlocalamt");
        BigDecimal issueInvLocalTax = tarRow.getBigDecimal("e_issueinvlocaltax");

        // The merged lists are stored after InvoiceUtils.limitInvoice.
        tarRow.set("e_invoicecode",InvoiceUtils.limitInvoice(returnEntryMap.get("invoiceCode")));
        tarRow.set("e_invoiceno",InvoiceUtils.limitInvoice(returnEntryMap.get("invoiceNo")));
        // Pure accumulation: for example, e_issueinvamt 50 with an item influence amount of 30
        // becomes 80. Cancels bring negative figures that lower the totals.
        tarRow.set("e_issueinvamt",influenceAmount.add(issueInvAmt));
        tarRow.set("e_issueinvrecamt",influenceAmountIncludeTax.add(issueInvrecAmt));
        tarRow.set("e_issueinvtax",influenceTax.add(issueInvTax));
        tarRow.set("e_issueinvreclocalamt",includeLocalTaxAmt.add(issueInvrecLocalAmt));
        tarRow.set("e_issueinvlocalamt",influenceLocalAmt.add(issueInvLocalAmt));
        tarRow.set("e_issueinvlocaltax",influenceLocalTaxAmt.add(issueInvLocalTax));

        // 根据数量金额属性重新设置收票数量
        if(isBaseDonAmt){
            // For amount-based properties, when the receivable is zero but the unit price is not,
            // a negative callback quantity leaves zero issued and any other value issues the full
            // e_quantity.
            if(recAmount.compareTo(BigDecimal.ZERO) == 0 && tarRow.getBigDecimal("e_taxunitprice").compareTo(BigDecimal.ZERO) != 0){
                if(itemVo.getInfluenceNum().compareTo(BigDecimal.ZERO) < 0){
                    tarRow.set("e_issueinvqty",BigDecimal.ZERO);
                }else{
                    tarRow.set("e_issueinvqty",quantity);
                }
            }else{
                // Compares against the e_issueinvrecamt just written. The full quantity counts as
                // issued only when the issued amount equals the receivable exactly, and otherwise
                // the issued quantity is zero.
                if(recAmount.compareTo(tarRow.getBigDecimal("e_issueinvrecamt")) == 0){
                    tarRow.set("e_issueinvqty",quantity);
                }else{
                    tarRow.set("e_issueinvqty",BigDecimal.ZERO);
                }
            }
        } else {
            // 合并标识
            String mergeLable = result.getMergeLable();
            // Tells whether the entry's issued amount now equals its receivable amount. Only
            // merged invoices, with label "1" or "2", use this.
            boolean isMerge = tarRow.getBigDecimal("e_recamount").compareTo(tarRow.getBigDecimal("e_issueinvrecamt")) == 0;
            // A merged invoice cannot be traced to a quantity per entry, so the quantity is all or
            // nothing based on the amount. Without a merge label the callback quantity
            // accumulates.
            if (EmptyUtils.isNotEmpty(mergeLable) && (("1").equals(mergeLable) || ("2").equals(mergeLable))) {
                // 合并标识为1或2时，收票金额等于应收金额则收票数量取分录数量，否则为0
                tarRow.set("e_issueinvqty", isMerge ? quantity : BigDecimal.ZERO);
            } else {
                // Without a merge label, the callback quantity is added to the stored issued
                // quantity.
                tarRow.set("e_issueinvqty", influenceNum.add(issueInvQty));
            }
        }
    }

    /**
     * 判断财务应收单是否可以红冲、作废
     * 返回值支持单条查询和批量查询,如果入参是一个单条校验的map,则返回值是boolean
     * 如果入参是map的list,则返回值是一个list
     * @param param 单条校验参数，或key为list的批量参数
     * @return 单条时为true/false，批量时为校验结果list
     */
    @Deprecated
    public Object canRedrockOrCancel(Map<String, Object> param) {
        // Empty or null input is answered with true without any query.
        if (ObjectUtils.isEmpty(param)) {
            return true;
        }
        logger.info("FiBotpCallBackService.canRedrockOrCancel param is: " + JsonUtils.objToJson(param));
        // A "list" key switches to batch mode, and the whole result list is returned.
        Object listObj = param.get("list");
        if(listObj != null) {
            List<Map<String, Object>> params = (List<Map<String, Object>>)listObj;
            return batchValidateCanRedOrInvalid(params);
        }
        // A single request is checked through the batch path and only its "canexecute" Boolean is
        // returned.
        List<Map<String, Object>> resultList = batchValidateCanRedOrInvalid(Collections.singletonList(param));
        return resultList.get(0).get("canexecute");
    }

    /**
     * 批量校验财务应收单是否可以红冲、作废
     * @param params
     */
    @SuppressWarnings("unchecked")
    public List<Map<String,Object>> batchValidateCanRedOrInvalid(List<Map<String, Object>> params) {
        // Gathers ids and invoice codes and numbers from every request, runs three batched lookups
        // once, and then evaluates each request against those maps. Each result map echoes
        // invoiceno and invoicecode and carries "canexecute", plus "message" when the request is
        // refused.
        logger.info("FiBotpCallBackService batchValidateCanRedOrInvalid params is :" + params);

        List<Map<String, Object>> resultList = new ArrayList<>(8);

        // Null or empty input returns an empty list and runs no query.
        if (ObjectUtils.isEmpty(params)) {
            return resultList;
        }

        // These lists may hold duplicates across requests. The lookup methods turn them into query
        // filters or sets.
        List<Long> allFinArBillIds = new ArrayList<>(8);
        List<Long> allFinArEntryIds = new ArrayList<>(8);
        List<Long> allSimBillIds = new ArrayList<>(8);
        List<Long> allSimEntryIds = new ArrayList<>(8);
        Set<String> invoiceCodes = new HashSet<>(8);
        Set<String> invoiceNos = new HashSet<>(8);

        for (Map<String, Object> param : params) {
            invoiceCodes.add((String)param.get("invoicecode"));
            invoiceNos.add((String)param.get("invoiceno"));
            List<Long> finArBillIds = (List<Long>)param.get("finarbillids");
            if(finArBillIds != null) {
                allFinArBillIds.addAll(finArBillIds);
            }
            List<Long> finArEntryIds = (List<Long>)param.get("finarentryids");
            if(finArEntryIds != null) {
                allFinArEntryIds.addAll(finArEntryIds);
            }
            List<Long> simBillIds = (List<Long>)param.get("simbillids");
            if(simBillIds != null){
                allSimBillIds.addAll(simBillIds);
            }
            List<Long> simEntryIds = (List<Long>)param.get("simentryids");
            if(simEntryIds != null) {
                allSimEntryIds.addAll(simEntryIds);
            }
        }

        // 获取未冲销的自动调差调整单，key为其源单id或对应的业务分录id
        Map<Long, DynamicObject> adjustArSrcId4FinArMap = getFinArAdjustEntryInfo(allFinArBillIds,allFinArEntryIds,allSimBillIds,allSimEntryIds);
        // 获取财务应收单，key为主键
        Map<Long, DynamicObject> finArBillMap = getFinArAdjustBillInfo(allFinArBillIds);
        // 根据发票代码、号码获取财务应付单及其自动调差生成的调整单
        Tuple<Map<String, Long>, Map<Long, DynamicObject>> tuple = getFinApAdjustBillInfo(invoiceCodes,invoiceNos);
        // item1 maps invoice code + number to an AP bill id. item2 maps an AP bill id to its
        // automatic adjustment bill.
        Map<String, Long> invCodeAndNo4FinApIdMap = tuple.item1;
        Map<Long, DynamicObject> adjustApSrcId4FinApMap = tuple.item2;

        // Requests are answered in input order, one result per request.
        for (Map<String, Object> param : params) {
            Map<String, Object> resultMap = new HashMap<>(8);
            resultMap.put("invoiceno",param.get("invoiceno"));
            resultMap.put("invoicecode",param.get("invoicecode"));
            // A request is allowed unless one of the checks below refuses it.
            resultMap.put("canexecute",true);
            // 待处理的财务应收单的主键集合
            List<Long> finArBillIds = (List<Long>)param.get("finarbillids");
            if(finArBillIds != null) {
                for (Long finArBillId : finArBillIds) {
                    // 获取财务应收单头
                    DynamicObject finArBill = finArBillMap.get(finArBillId);
                    if (finArBill == null) {
                        continue;
                    }
                    // 判定分支二：对于待处理的财务应收单，如果是自动调差生成的调整单的源头之一,则不能作废，不能红冲，
                    String message = validateCanRedOrInvalidSceneTwo(finArBillId,adjustArSrcId4FinArMap);
                    // The first financial bill that is the source of an unwritten-off adjustment
                    // bill refuses the request, and its message is kept.
                    if (message != null) {
                        resultMap.put("canexecute",false);
                        resultMap.put("message",message);
                        break;
                    }
                }
            }
            // 待处理的业务单据分录主键集合
            List<Long> simEntryIds = (List<Long>)param.get("simentryids");
            if(simEntryIds != null) {
                for (Long simEntryId : simEntryIds) {
                    // 判定分支二：对于待处理的业务应收单，如果是自动调差生成的调整单的源头之一,则不能作废，不能红冲，
                    String message = validateCanRedOrInvalidSceneTwo(simEntryId,adjustArSrcId4FinArMap);
                    // Business entry ids are looked up in the same map, because
                    // getFinArAdjustEntryInfo also keys adjustment bills by the linked business
                    // entry id.
                    if(message != null) {
                        resultMap.put("canexecute",false);
                        resultMap.put("message",message);
                        break;
                    }
                }
            }

            // The AP check runs only if the request is still allowed, so each result carries at
            // most one message, taken from the first refusing check.
            if((Boolean)resultMap.get("canexecute")){
                // 判定分支三：对于待处理的财务应收单，如果上游有财务应付单，且财务应付单下游存在自动调整生成的调整单，则不能作废不能红冲
                String message = validateCanRedOrInvalidSceneThree(param,invCodeAndNo4FinApIdMap,adjustApSrcId4FinApMap);
                if(message != null){
                    resultMap.put("canexecute",false);
                    resultMap.put("message",message);
                }
            }

            // Every request gets a result, including ones with no ids.
            resultList.add(resultMap);
        }

        logger.info("FiBotpCallBackService batchValidateCanRedOrInvalid end , resultList is : " + resultList);
        return resultList;
    }

    /**
     * 判定分支二：对于待处理的财务应收单，如果是自动调差生成的调整单的源头之一,则不能作废，不能红冲，
     */
    private String validateCanRedOrInvalidSceneTwo(Long billId,Map<Long, DynamicObject> adjustArSrcId4FinArMap) {
        // Presence in the map is enough to refuse. The map only holds adjustment bills whose
        // hadwrittenoff is false, and the three localized message lines are joined by newlines.
        DynamicObject arAdjustBill = adjustArSrcId4FinArMap.get(billId);
        // The map's keys mix financial bill ids and business entry ids, so one lookup covers both
        // kinds of caller.
        if(arAdjustBill != null){
            return ResManager.loadKDString("关联的财务应收单不满足以下条件，不允许开票申请单红冲、作废。请先删除或冲销自动调差生成的调整单后重试。",
                    "FiBotpCallBackService_4", "fi-ar-mservice",
                    new Object[0])+"\n"+
                    ResManager.loadKDString("1.财务应收单下游不存在自动调差生成的财务应收调整单。",
                    "FiBotpCallBackService_5", "fi-ar-mservice",
                    new Object[0])+"\n" +
                    ResManager.loadKDString("2.财务应收单下游存在自动调差生成的财务应收调整单并且调整单已冲销。",
                            "FiBotpCallBackService_6", "fi-ar-mservice",
                            new Object[0]);
        }

        return null;
    }

    /**
     * 判定分支三：对于待处理的财务应收单，如果上游有财务应付单，
     * 且财务应付单下游存在自动调整生成的调整单，则不能作废不能红冲，
     * 如果自动调整生成的调整单已经冲销，则允许
     */
    private String validateCanRedOrInvalidSceneThree(Map<String, Object> param, Map<String, Long> invCodeAndNo4FinApIdMap, Map<Long, DynamicObject> adjustApSrcId4FinApMap) {

        // Refuses when the request's invoice leads to an AP bill whose automatic adjustment bill
        // is not written off. It allows the request when no such AP bill or adjustment exists, or
        // when the adjustment is written off.
        String message = ResManager.loadKDString("关联财务应收单上游的财务应付单不满足以下条件，不允许开票申请单红冲、作废。请先删除或冲销财务应付单自动调差生成的调整单后重试。",
                "FiBotpCallBackService_7", "fi-ar-mservice",
                new Object[0])+"\n" + ResManager.loadKDString("1.财务应付单下游不存在自动调差生成的财务应付调整单。",
                "FiBotpCallBackService_8", "fi-ar-mservice",
                new Object[0])+"\n" +
                ResManager.loadKDString("2.财务应付单下游存在自动调差生成的财务应付调整单并且调整单已冲销。",
                "FiBotpCallBackService_9", "fi-ar-mservice",
                new Object[0]);

        // Built the same way as the keys in getFinApAdjustBillInfo, code followed by number with
        // no separator. A missing value becomes the text "null".
        String key = String.valueOf(param.get("invoicecode")) + String.valueOf(param.get("invoiceno"));
        Long finApBillId = invCodeAndNo4FinApIdMap.get(key);
        // No AP bill for this invoice means there is nothing upstream to check.
        if(finApBillId == null){
            return null;
        }
        // 判断应付单是否有下游的自动调差生成的调整单并且调整单是否已冲销
        DynamicObject apAdjustBill = adjustApSrcId4FinApMap.get(finApBillId);
        // No adjustment bill for the AP bill allows the request.
        if(apAdjustBill == null){
            return null;
        }else {
            // The merge in getFinApAdjustBillInfo stores an unwritten-off adjustment bill whenever
            // one exists, so this test is false only when every adjustment is written off.
            if(!apAdjustBill.getBoolean("hadwrittenoff")){
                return message;
            }else {
                return null;
            }
        }

    }

    /**
     * 获取未冲销的自动调差财务应收调整单，key为其源单id，以及通过原始单记录对应的业务分录id
     */
    private Map<Long, DynamicObject> getFinArAdjustEntryInfo(List<Long> allFinArBillIds,List<Long> allFinArEntryIds,List<Long> simOriginalBillIds,
                                                             List<Long> simOriginalEntryIds) {

        // Finds automatic adjustment receivable bills that are not written off and whose entries
        // point to the given financial bills and entries. The result map is keyed by source bill
        // id and also by each business entry id that the original-document records link to those
        // source entries.
        Set<Long> finArBillIdSet = new HashSet<>(2);
        Set<Long> finArEntryIdSet = new HashSet<>(2);

        // Financial entry ids are taken only when financial bill ids are present.
        if(!allFinArBillIds.isEmpty()){
            logger.info("FiBotpCallBackService.getFinArAdjustEntryInfo allFinArBillIds: " + allFinArBillIds.size());
            finArBillIdSet.addAll(allFinArBillIds);
            finArEntryIdSet.addAll(allFinArEntryIds);
        }

        // Maps a financial entry id to the business entry ids linked to it through
        // ar_originalwfrecord, so adjustments can be reported against business entries.
        Map<Long,Set<Long>> finArEntryId2SimMap = new HashMap<>(8);
        // 通过原始单记录，将业务单据分录映射到对应的财务应收单分录
        if(!simOriginalBillIds.isEmpty()) {
            logger.info("FiBotpCallBackService.getFinArAdjustEntryInfo simOriginalBillIds: " + simOriginalBillIds.size());
            // Original-document records tie business bills and entries (assbill*) to financial
            // bills and entries (bill*). The financial side is added to the search sets.
            DynamicObjectCollection arOriginalColl = QueryServiceHelper.query("ar_originalwfrecord",
                            "isvoucher,org.id,entry.billid,entry.billentryid,entry.assbillid,entry.assbillentryid",
                    new QFilter[]{
                            new QFilter("entry.assbillid","in",simOriginalBillIds),
                            new QFilter("entry.assbillentryid","in",simOriginalEntryIds)
                    });

            // Each record both widens the search and remembers which business entries lead to its
            // financial entry.
            for(DynamicObject arOriginal : arOriginalColl) {
                finArBillIdSet.add(arOriginal.getLong("entry.billid"));
                finArEntryIdSet.add(arOriginal.getLong("entry.billentryid"));
                Set<Long> assEntryIds = finArEntryId2SimMap.computeIfAbsent(arOriginal.getLong("entry.billentryid"),k->new HashSet<>(2));
                assEntryIds.add(arOriginal.getLong("entry.assbillentryid"));
            }
        }

        // Adjustment bills match on source bill and source entry, on source type COORDINATEADJUST,
        // on bill type arfin_borrowar_BT_S and on adjust type adjustinv, and only when not written
        // off.
        QFilter filter = new QFilter("entry.e_srcid","in",finArBillIdSet);
        filter.and(new QFilter("entry.e_srcentryid","in",finArEntryIdSet));
        filter.and(new QFilter("billsrctype","=",BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter.and(new QFilter("billtype.number","=","arfin_borrowar_BT_S"));
        filter.and(new QFilter("adjusttype","=","adjustinv"));
        filter.and(new QFilter("hadwrittenoff","=",false));

        // When t_ar_finarbill is sharded, the orgs of the source bills are added to the filter, so
        // the query is restricted by org.
        if(ArApXDBHelper.isSharding("t_ar_finarbill")){
            QFilter queryOrgFilter = new QFilter("id","in",finArBillIdSet);
            DynamicObjectCollection orgBillColl = QueryServiceHelper.query("ar_finarbill", "org.id",
                    queryOrgFilter.toArray());
            Set<Long> orgIdSet = new HashSet<>(2);
            for(DynamicObject orgBill : orgBillColl){
                orgIdSet.add(orgBill.getLong("org.id"));
            }
            filter.and(new QFilter("org.id","in",orgIdSet));
        }

        Map<Long, DynamicObject> adjustArSrcId4FinArMap = new HashMap<>(8);
        // Each returned row is one adjustment entry, so one adjustment bill can produce several
        // rows and keys.
        DynamicObjectCollection adjustBillColl = QueryServiceHelper.query("ar_finarbill",
                "entry.e_srcid,entry.e_srcentryid", filter.toArray());
        // No adjustment found: the empty map makes every scene-two check pass.
        if(adjustBillColl.isEmpty()){
            return adjustArSrcId4FinArMap;
        }
        logger.info("FiBotpCallBackService.getFinArAdjustEntryInfo adjustBillColl: " + adjustBillColl.size());
        for(DynamicObject adjustBill : adjustBillColl) {
            Long srcId = adjustBill.getLong("entry.e_srcid");
            // Keyed by source bill id. A later row for the same source overwrites the earlier one,
            // and any of them refuses the request.
            adjustArSrcId4FinArMap.put(srcId,adjustBill);

            // The source entry leads back to the business entries collected from the
            // original-document records.
            Long srcEntryId = adjustBill.getLong("entry.e_srcentryid");
            Set<Long> simEntryIds = finArEntryId2SimMap.get(srcEntryId);
            if(simEntryIds != null) {
                for (Long simEntryId : simEntryIds) {
                    // Business entry ids share this map with bill ids, so scene two can refuse a
                    // request that names only business entries.
                    adjustArSrcId4FinArMap.put(simEntryId, adjustBill);
                }
            }
        }
        return adjustArSrcId4FinArMap;
    }

    /**
     * 按主键加载财务应收单
     * @param allFinArBillIds 财务应收单的主键集合
     */
    private Map<Long, DynamicObject> getFinArAdjustBillInfo(List<Long> allFinArBillIds) {

        // An empty id list returns an empty map without querying.
        if(allFinArBillIds.isEmpty()){
            return new HashMap<>(2);
        }

        QFilter filter = new QFilter("id","in",allFinArBillIds);
        filter.and(new QFilter("relationpay","=",true));

        // Loads only the bill id, entry id, invoice code and number, and issued amounts. The
        // loaded bill is used only as a presence check in batchValidateCanRedOrInvalid.
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill",
                "id,entry.id,entry.e_invoicecode,entry.e_invoiceno,entry.e_issueinvrecamt,entry.e_issueinvreclocalamt",
                new QFilter[]{
                        new QFilter("id","in",allFinArBillIds),
                });

        //key是财务应收单主键id，value是财务应收单
        Map<Long,DynamicObject> finArBillMap = Arrays.stream(finArBills).collect(Collectors.toMap(bill -> bill.getLong("id"), Function.identity()));

        // Key is the bill primary key. A request id missing from this map is skipped in the
        // scene-two bill loop.
        return finArBillMap;
    }

    /**
     * @Return 发票代码+发票号码到财务应付单id的映射，以及财务应付单id到其自动调差生成的调整单的映射
     */
    private Tuple<Map<String, Long>, Map<Long, DynamicObject>> getFinApAdjustBillInfo(Set<String> invoiceCodes, Set<String> invoiceNos) {

        // Chains four lookups: AP invoices by code and number; AP bills that are not adjustments
        // and whose invoice entries of source type "6" reference those invoices; AR bills sourced
        // from those AP bills; and the adjustment AP bills sourced from those ids. Codes and
        // numbers are filtered as separate sets, so any code can pair with any number at this
        // step.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,invoicecode,invoiceno,org",
                new QFilter[]{
                        new QFilter("invoicecode","in",invoiceCodes),
                        new QFilter("invoiceno","in",invoiceNos)
                });

        // Invoice orgs limit the AP bill queries below to the same orgs.
        List<Long> invoiceIds = new ArrayList<>(8);
        Set<Long> orgIds = new HashSet<>(8);
        for(DynamicObject invoice : invoices){
            orgIds.add(invoice.getLong("org"));
            invoiceIds.add(invoice.getLong("id"));
        }

        // 单据来源不是自动调差产生的，按组织和发票过滤
        QFilter filter1 = new QFilter("org","in",orgIds);
        // Excludes adjustment bills themselves, so the map built below holds only original AP
        // bills.
        filter1.and(new QFilter("billsrctype","<>",BillSrcTypeEnum.COORDINATEADJUST.getValue()));
        filter1.and(new QFilter("inventry.i_srctype","=","6"));
        filter1.and(new QFilter("inventry.invid","in",invoiceIds));

        DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill",
                "id,inventry.i_invoicecode,inventry.i_invoiceno", new QFilter[]{filter1});

        //key是发票代码+发票号码的组合，value是应付单id
        Map<String,Long> invCodeAndNo4FinApIdMap = new HashMap<>(8);
        // The ids are kept as strings because they are later matched against the AR bills'
        // sourcebillid.
        List<String> finApBillIds = new ArrayList<>(8);
        for(DynamicObject finApBill : finApBills){
            finApBillIds.add(finApBill.getString("id"));
            // Key is the invoice code followed by the number, matching
            // validateCanRedOrInvalidSceneThree. A later row with the same key overwrites the
            // earlier AP bill id.
            String key = finApBill.getString("inventry.i_invoicecode") + finApBill.getString("inventry.i_invoiceno");
            invCodeAndNo4FinApIdMap.put(key,finApBill.getLong("id"));
        }

        Map<Long,DynamicObject> adjustApSrcId4FinApMap = new HashMap<>(8);
        // With no matching AP bill, no adjustment lookup runs and both maps stay empty.
        if(!invCodeAndNo4FinApIdMap.isEmpty()){
            // 查找源单为这些财务应付单的财务应收单
            QFilter filter31 = new QFilter("sourcebilltype","=","ap_finapbill");
            // Only AP bills that some financial receivable bill names as its source are checked
            // further.
            filter31.and("sourcebillid","in",finApBillIds);
            DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "sourcebillid",
                    new QFilter[]{filter31});

            // 需要处理的财务应付单
            List<Long> needProcessFinApIds = new ArrayList<>(8);

            // 根据源单id找应付单
            for(DynamicObject finArBill : finArBills){
                // sourcebillid is read as text and parsed. A non-numeric value would throw
                // NumberFormatException.
                long sourceBillId = Long.parseLong(finArBill.getString("sourcebillid"));
                needProcessFinApIds.add(sourceBillId);
            }

            // AP bills with no downstream receivable bill never get an adjustment entry, so scene
            // three passes for them.
            if(!needProcessFinApIds.isEmpty()){
                // 是否有应付单是自动调差产生的单据
                QFilter filter21 = new QFilter("org","in",orgIds);
                // An adjustment AP bill is recognized by source type COORDINATEADJUST and by a
                // source bill among the AP bills found above, within the same orgs.
                filter21.and(new QFilter("billsrctype","=",BillSrcTypeEnum.COORDINATEADJUST.getValue()));
                filter21.and("sourcebillid","in",needProcessFinApIds);

                DynamicObjectCollection apAdjustBills = QueryServiceHelper.query("ap_finapbill",
                        "sourcebillid,hadwrittenoff", new QFilter[]{filter21});

                //key是财务应付单主键id，value是自动调差生成的财务应付调整单
                for(DynamicObject apAdjustBill : apAdjustBills){
                    // Keeps the stored adjustment bill unless it is written off, so an
                    // unwritten-off one wins whenever one exists. Example: written off, not
                    // written off, written off leaves the unwritten-off bill. If all are written
                    // off, the last one stays.
                    adjustApSrcId4FinApMap.merge(apAdjustBill.getLong("sourcebillid"), apAdjustBill, (o, n) -> o.getBoolean("hadwrittenoff") ? n : o);
                }

            }

        }

        // item1 is the invoice-key-to-AP-bill map and item2 is the AP-bill-to-adjustment map, in
        // the order batchValidateCanRedOrInvalid reads them.
        return Tuple.create(invCodeAndNo4FinApIdMap,adjustApSrcId4FinApMap);
    }

}
