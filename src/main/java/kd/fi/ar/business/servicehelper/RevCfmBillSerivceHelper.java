/*
 * Finds the finance receivable bills that still need an income-confirmation bill (ar_revcfmbill),
 * packs their ids into batches and registers one distributed transaction that generates them. It
 * also reverses the confirmation bills: it unaudits those sourced from given bills, writes the
 * reversal back to sales orders, and then unverifies or deletes them. For written-off bills it
 * finds the downstream red confirmation bills, refuses when one of them or its verify record
 * already has a voucher, then unverifies and deletes them. The org parameter cache and the batch
 * lists are rebuilt inside each call, so calls share no state beyond the singleton and logger.
 */
package kd.fi.ar.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService;
import kd.fi.ar.mservice.verify.VerifyServiceFactory;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;

public class RevCfmBillSerivceHelper {
    /**
     * Eagerly created singleton; the class has no instance fields, so all callers of getInstance
     * share nothing mutable.
     */
    private static RevCfmBillSerivceHelper instance = new RevCfmBillSerivceHelper();
    private static final Log logger = LogFactory.getLog(RevCfmBillSerivceHelper.class);

    public static RevCfmBillSerivceHelper getInstance() {
        return instance;
    }

    /**
     * Collects the ids of eligible bills into batches whose entry-row totals stay under the push
     * limit, then starts the ar_autorevcfm transaction with those batches; returns without
     * registering anything when no bill qualifies.
     */
    public void genRevCfmBill(DynamicObject[] finbills) {
        List<Long> billIds = Arrays.stream(finbills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        //获取已生成的收入确认单
        DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("query_has_auto_revcf", "ar_revcfmbill", "sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", billIds)}, "");
        // Ids of source bills that already have a confirmation bill; used below so a second call
        // does not push the same bill twice.
        Set<Long> hasPushRevcfBillIds = new HashSet<>(32);
        for (Row row : revcfmDataSet) {
            hasPushRevcfBillIds.add(row.getLong("sourcebillid"));
        }
        // The DataSet is closed once fully iterated, before the batching loop starts.
        revcfmDataSet.close();

        List<Long> srcPks = new ArrayList<>();
        Map<Long, Boolean> orgMap = new HashMap<>();
        long sum = 0L;
        // Each inner list is one batch of source bill ids passed to the transaction as srcPksList.
        List<List<Long>> srcPksList = new ArrayList<List<Long>>(10);
        // The push limit comes from ArApHelper as text; Integer.parseInt throws
        // NumberFormatException if it is not a whole number.
        int maxRow = Integer.parseInt(ArApHelper.getMaxPushRows());
        int i = 0;
        // A while loop with a manual index is used because a bill that overflows the current batch
        // is revisited after a decrement of i.
        while (i < finbills.length) {
            DynamicObject finbill = finbills[i];
            DynamicObjectCollection entries = finbill.getDynamicObjectCollection("entry");
            // Transfer, written-off and premium bills never get a confirmation bill.
            if (finbill.getBoolean("istransfer")
                    || finbill.getBoolean("iswrittenoff")
                    || finbill.getBoolean("ispremium")) {
                i++;
                continue;
            }
            //按组织读取应收参数ar_005并缓存
            long orgPk = finbill.getDynamicObject("org").getLong("id");
            // Parameter ar_005 is read at most once per org within this call and cached in orgMap;
            // bills of orgs where it is false are skipped.
            boolean ar005 = false;
            if (!orgMap.containsKey(orgPk)) {
                ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                orgMap.put(orgPk, ar005);
            } else {
                ar005 = orgMap.get(orgPk);
            }
            if (!ar005) {
                i++;
                continue;
            }
            // 跳过金额为零的arfin_borrowar_BT_S类型单据
            DynamicObject billType = finbill.getDynamicObject("billtype");
            if (!ObjectUtils.isEmpty(billType)) {
                BigDecimal amount = finbill.getBigDecimal("amount");
                if ("arfin_borrowar_BT_S".equals(billType.getString("number")) && amount.compareTo(BigDecimal.ZERO) == 0) {
                    i++;
                    continue;
                }
            }
            //已生成的单据不再进行推送
            if (hasPushRevcfBillIds.contains(finbill.getLong("id"))) {
                i++;
                continue;
            }
            // A bill whose entry count alone reaches maxRow gets a batch of its own and does not
            // touch the running sum, e.g. with maxRow 100 a 120-row bill becomes [id].
            if (entries.size() >= maxRow) {
                List<Long> pk = new ArrayList<>(1);
                pk.add(finbill.getLong("id"));
                srcPksList.add(pk);
            } else {
                sum += entries.size();
                // When adding this bill would reach the limit, the batch so far is saved and this
                // bill is retried in a new batch. Example with maxRow 100 and bills of 60 and 40
                // rows: 60 is added, then 60+40=100 flushes [b1], and b2 starts the next batch.
                if (sum >= maxRow) {
                    //暂存重新清空
                    List<Long> pk = new ArrayList<Long>(srcPks);
                    srcPksList.add(pk);
                    srcPks.clear();
                    // The decrement cancels the i++ below, so the same bill is checked again. The
                    // retry always succeeds, because sum is reset to zero and this bill has fewer
                    // than maxRow rows; so the loop cannot spin and a flushed batch is never
                    // empty.
                    i--;
                    sum = 0L;
                } else {
                    srcPks.add(finbill.getLong("id"));
                }
            }
            i++;
        }
        // Adds the last, partly filled batch. The final order can differ from input order, e.g.
        // sizes 60, 50, 120 give [[b1],[b3],[b2]].
        if (srcPks.isEmpty() == false) {
            srcPksList.add(srcPks);
        }

        // Flat list of every batched id, registered as business info on the transaction.
        List<Object> businessInfo = new ArrayList<>(srcPksList.size());
        for (List<Long> pks : srcPksList) {
            businessInfo.addAll(pks);
        }
        if (ObjectUtils.isEmpty(srcPksList) && ObjectUtils.isEmpty(businessInfo)) {
            return;
        }
        // uniquekey is a fresh global id, so each call registers a distinct transaction payload.
        CommonParam ecParam = new CommonParam();
        ecParam.put("srcPksList", srcPksList);
        ecParam.put("uniquekey", DB.genGlobalLongId());
        logger.info("ar_autorevcfm-srcPksList:" + srcPksList);
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_autorevcfm", "",
                "fi", "ar",
                "AutoRevcfm", ecParam, "",
                businessInfo);

    }

    /**
     * Reverses the confirmation bills sourced from the given bills, following this order: unaudit,
     * reset status by SQL, write back to sales orders, then unverify verified bills and delete the
     * rest.
     */
    public void delRevCfmBill(DynamicObject[] finbills) {
        QFilter qFilter = new QFilter("sourcebillid", "in", ArApHelper.getPks(finbills));
        // The entry fields loaded here are the ones processRevcfmToSmParams reads later to build
        // the sales-order writeback, so the selection must keep them.
        DynamicObject[] cfmBills = BusinessDataServiceHelper.load("ar_revcfmbill", "id,org," +
                        "iswrittenoff,sourcebilltype,sourcebillid," +
                        "asstacttype,asstact,verifystatus,currency," +
                        "entry.e_corebilltype,billsrctype,entry.e_confirmqty," +
                        "entry.e_confirmamt,entry.e_corebillid,entry.e_unitcoefficient,entry.linetype," +
                        "entry.e_corebillentryid,entry.e_conbillentity,entry.e_conbillid,entry.e_conbillentryid,id, isvoucher, billtype,iswrittenoff",
                new QFilter[]{qFilter});
        if (ObjectUtils.isEmpty(cfmBills)) {
            return;
        }
        List<Long> pks = new ArrayList<>();
        Map<Long, Boolean> orgMap = new HashMap<>();
        // Keeps only bills whose org has ar_005 on and which have no voucher yet; ar_005 is cached
        // per org as in genRevCfmBill.
        for (DynamicObject cfmbill : cfmBills) {
            // 过滤【是否生成凭证】为是的收入确认单
            long orgPk = cfmbill.getDynamicObject("org").getLong("id");
            Boolean isvoucher = cfmbill.getBoolean("isvoucher");
            boolean ar005 = false;
            if (!orgMap.containsKey(orgPk)) {
                ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                orgMap.put(orgPk, ar005);
            } else {
                ar005 = orgMap.get(orgPk);
            }
            if (ar005 && !isvoucher) {
                pks.add(cfmbill.getLong("id"));
            }
        }
        //反审核前的反冲销校验
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "UnWriteOffCheckService", "batchCheck", new Object[]{"ar_revcfmbill", pks, "unaudit"});
        // The write-off check above runs on the filtered list first; nothing below changes data
        // when no bill passed the filter.
        if (!pks.isEmpty()) {
            // ishasright and nochk let the fakeunaudit operation run without the usual permission
            // and status checks.
            OperateOption option = OperateOption.create();
            //带入是否有反审核权限
            option.setVariableValue("ishasright", "true");
            //跳过状态验证
            option.setVariableValue("nochk", "true");
            long end = System.currentTimeMillis();
            OperationResult result = OperationServiceHelper.executeOperate("fakeunaudit",
                    "ar_revcfmbill", pks.toArray(), option);
            // On failure the message is logged and assertResult is called on the failed result
            // before any data is modified here.
            if (!result.isSuccess()) {
                logger.info("------result.Message------" + result.getMessage());
                OperationHelper.assertResult(result);
            }
            // 直接修改数据-状态和单据审核信息
            long userId = RequestContext.get().getCurrUserId();
            Date date = new Date();
            String pksString = pks.stream().map(Object::toString )
                    .collect(Collectors.joining(","));
            // The ids are Long values joined with commas, so the IN list holds only digits and
            // commas; the other values go in as bound parameters.
            DB.execute(DBRouteConst.AR, "update t_ar_revcfmbill set FBILLSTATUS = ?," +
                            "fauditorid = ?, fauditdate = ? where FID in (" + pksString + ");",
                    new Object[]{BillStatusEnum.SAVE.getValue(), userId, date});

            logger.info("------unaudit------" + (end - System.currentTimeMillis()));

            // Picks the already loaded bills whose primary key is in pks, in pks order, so the
            // writeback and the split below use only filtered bills.
            List<DynamicObject> entitiesList = new ArrayList<>(pks.size());
            for (Object object : pks) {
                for (DynamicObject trgBill : cfmBills) {
                    if (object.equals(trgBill.getPkValue())) {
                        entitiesList.add(trgBill);
                    }
                }
            }
            DynamicObject[] entities = entitiesList.toArray(new DynamicObject[0]);
            List<Map<String, Object>> params = new ArrayList<>();
            // Builds sales-order writeback parameters from the bills, with false as the last
            // argument, and passes them to Settle4ScmcHelper.
            ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, false);
            Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);

            // Bills that are verified and not written off are reversed through the auto-verify
            // service; unverified or written-off bills are queued for deletion instead.
            List<Object> canUnVerifyPks = new ArrayList<>();
            List<Long> noVerifyPks = new ArrayList<>(2);
            for (DynamicObject entity : entities) {
                String verifyStatus = entity.getString("verifystatus");
                if (!ARVerifyStatusEnum.UNVERIFY.getValue().equals(verifyStatus)
                        && !entity.getBoolean("iswrittenoff")) {
                    //已核销且非冲销的单据执行反核销
                    canUnVerifyPks.add(entity.getPkValue());
                } else {
                    noVerifyPks.add(entity.getLong("id"));
                }
            }
            // 核销记录中无冲销类型的收入确认单也一并删除
            List<Long> fiVerifyRevcfmBillIds = getFiVerifyRevcfmBillId(pks);
            if (canUnVerifyPks.size() > 0) {
                IAutoVerifyService service = new ArSaloutAutoVerifyService();
                service.unAutoVerify(canUnVerifyPks.toArray(), false);
            }
            // Ids from verify records with no write-off type are added after unverification, so a
            // bill just unverified above can still be in the delete list.
            noVerifyPks.addAll(fiVerifyRevcfmBillIds);
            if (noVerifyPks.size() > 0) {
                logger.info("需要应收执行删除收入确认单的id为：" + fiVerifyRevcfmBillIds.size());
                OperateOption optionDel = OperateOption.create();
                //带入是否有反审核权限
                optionDel.setVariableValue("ishasright", "true");
                // The delete skips strict mode, validation and write-back mutex so the stddel
                // operation is not blocked by the bills' current state.
                optionDel.setVariableValue("isStrict", "false");
                optionDel.setVariableValue("ignoreValidation", "true");
                optionDel.setVariableValue("mutex_writeback", "false");
                // Deletes every queued bill; assertResult is then called on the operation result.
                OperationResult delResult = OperationServiceHelper.executeOperate("stddel",
                        "ar_revcfmbill", noVerifyPks.toArray(), optionDel);
                OperationHelper.assertResult(delResult);
                //删除白名单
                Boolean isSuccess =
                        DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ar_revcfmbill", "stddel", noVerifyPks, DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
                // The voucher white-list clean-up result is only logged; a false result does not
                // stop the method.
                logger.info("Voucher Delete White List result: " + isSuccess);
            }
        }
    }

    /**
     * 查询核销记录中无冲销类型（writeofftypeid为空或0）的收入确认单id
     *
     * @param revcfmBillIds 收入确认单id
     * @return 符合条件的收入确认单id
     */
    private List<Long> getFiVerifyRevcfmBillId(List<Long> revcfmBillIds) {
        // Returns one id per matching verify-record entry row, so a bill with several qualifying
        // entries appears several times.
        List<Long> revcfmBills = new ArrayList<Long>(2);
        QFilter asstFilter = new QFilter("entry.e_billid", "in", revcfmBillIds);

        // The extra filter from ArApXDBHelper is added only when it is not null; otherwise only
        // the entry bill-id filter applies.
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revcfmBillIds.toArray(), true);

        if (commonFilter != null) {
            asstFilter.and(commonFilter);
        }
        DataSet recordAssts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ar_verifyrecord",
                "id,writeofftypeid,entry.e_billid", new QFilter[]{asstFilter}, null);
        for (Row record : recordAssts) {
            Long writeoffTypeId = record.getLong("writeofftypeid");
            // A write-off type id that is null or zero counts as having no write-off type.
            if (writeoffTypeId == null || writeoffTypeId == 0) {
                revcfmBills.add(record.getLong("entry.e_billid"));
            }
        }
        recordAssts.close();
        return revcfmBills;
    }

    /**
     * 获取下游收入确认单（红单）
     * 若下游红单或其核销记录已生成凭证，则不能反审核当前单据
     * 否则反核销并删除下游红单
     *
     * @param finArBills 财务应收单
     */
    public void delRedRevcfmBill(DynamicObject[] finArBills) {
        // Runs only for bills flagged as written off; others contribute neither an org nor a
        // source id.
        Set<Long> srcFinBillIds = new HashSet<>(finArBills.length);
        List<Long> orgIds = new ArrayList<>(finArBills.length);
        for (DynamicObject finArBill : finArBills) {
            if (finArBill.getBoolean("iswrittenoff")) {
                Long orgId = finArBill.getLong("org.id");
                orgIds.add(orgId);
                // The source id is stored as a string and parsed, so a non-numeric value throws
                // NumberFormatException.
                srcFinBillIds.add(Long.parseLong(finArBill.getString("sourcebillid")));
            }
        }
        // 源单对应的已冲销收入确认单
        DynamicObject[] revcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill",
                "hadwrittenoff",
                new QFilter[]{new QFilter("sourcebillid", "in", srcFinBillIds),
                        new QFilter("org", "in", orgIds),
                        new QFilter("hadwrittenoff", "=", true)});
        // The org and source filters are applied independently, so a bill matches when its source
        // is in the set and its org is in the set, not as a pair.
        Set<Long> revcfmBillIds = new HashSet<>(revcfmBills.length);
        for (DynamicObject revcfmBill : revcfmBills) {
            revcfmBillIds.add(revcfmBill.getLong("id"));
        }

        // 获取下游收入确认单（红单）
        Set<Long> redRevcfmBillIds = new HashSet<>(revcfmBillIds.size());
        // Red bills are those whose source is one of the loaded confirmation bills and whose
        // billsrctype is 11.
        DynamicObjectCollection redRevcfmBills = QueryServiceHelper.query("ar_revcfmbill", "id,sourcebillid,isvoucher",
                new QFilter[]{new QFilter("sourcebillid", "in", revcfmBillIds),
                        new QFilter("org", "in", orgIds),
                        new QFilter("billsrctype", "=", "11")});
        Set<Long> sourceBillIdSet = new HashSet<>(2);
        for (DynamicObject redRevcfmBill : redRevcfmBills) {
            // 下游收入确认单已经生成凭证，则报错
            if (redRevcfmBill.getBoolean("isvoucher")) {
                // Thrown while scanning, before the hadwrittenoff reset is saved, so a red bill
                // with a voucher leaves the loaded bills unchanged.
                throw new KDBizException(ResManager.loadKDString("下游收入确认单的冲销单据已经生成凭证，无法反审核。", "RevCfmBillSerivceHelper_2", "fi-ar-business", new Object[0]));
            }
            redRevcfmBillIds.add(redRevcfmBill.getLong("id"));
            sourceBillIdSet.add(redRevcfmBill.getLong("sourcebillid"));
        }
        // Only confirmation bills that have at least one red bill get hadwrittenoff set back to
        // false.
        for (DynamicObject revcfmBill : revcfmBills) {
            long srcId = revcfmBill.getLong("id");
            //存在对应红单时,重置hadwrittenoff为否
            if (sourceBillIdSet.contains(srcId)) {
                revcfmBill.set("hadwrittenoff", Boolean.FALSE);
            }
        }
        // All loaded bills are saved, including those whose flag was not changed.
        SaveServiceHelper.save(revcfmBills);

        // The writeback, unverification and deletion happen only when at least one red bill was
        // found.
        if (!ObjectUtils.isEmpty(redRevcfmBillIds)) {
            //加载红单数据，处理销售订单回写
            DynamicObject[] entities = BusinessDataServiceHelper.load("ar_revcfmbill", "org," +
                            "iswrittenoff,sourcebillid,sourcebilltype," +
                            "asstacttype,asstact,verifystatus,currency," +
                            "entry.e_corebilltype,billsrctype,entry.e_confirmqty," +
                            "entry.e_confirmamt,entry.e_corebillid,entry.e_unitcoefficient," +
                            "entry.e_corebillentryid,entry.e_conbillentity,entry.e_conbillid,entry.e_conbillentryid,entry.linetype",
                    new QFilter[]{new QFilter("id", "in", redRevcfmBillIds)});
            List<Map<String, Object>> params = new ArrayList<>();
            ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, false);
            Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);

            // Verify records linking a confirmation bill (header) to one of its red bills (entry);
            // any that already has a voucher aborts the method.
            DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord",
                    getVerifyRecordSelects(),
                    new QFilter[]{new QFilter("billid", "in", revcfmBillIds),
                            new QFilter("entry.e_billid", "in", redRevcfmBillIds)});

            for (DynamicObject result : verifyRecords) {
                if (result.getBoolean("isvoucher")) {
                    throw new KDBizException(ResManager.loadKDString("单据对应的核销记录已经生成凭证，无法反审核。",
                            "RevCfmBillSerivceHelper_1", "fi-ar-business", new Object[0]));
                }
            }

            // Records are grouped by the key classfyByRelation returns, and each group is
            // unverified by the service VerifyServiceFactory returns for that key.
            Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
            for (Map.Entry<String, List<DynamicObject>> entry : verifyRecordMap.entrySet()) {
                AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
                verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]));
            }
            // The ids passed to valid are the red bills' source ids, which are the confirmation
            // bills' ids, not the red bill ids.
            Object[] pkIds = redRevcfmBills.stream().map(
                    redRevCfmBill -> redRevCfmBill.getLong("sourcebillid")).toArray();
            ValidOperationServiceHelper.valid("ar_revcfmbill", pkIds);
            // The red bills are removed with nocheckdel, and assertResult is called on the result.
            OperationResult delResult = OperationServiceHelper.executeOperate("nocheckdel",
                    "ar_revcfmbill", redRevcfmBillIds.toArray(new Long[0]), OperateOption.create());
            OperationHelper.assertResult(delResult);
            // Same voucher white-list clean-up as in delRevCfmBill, keyed by the red bill ids; its
            // result is only logged.
            Boolean isSuccess =
                    DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ar_revcfmbill", "nocheckdel", new ArrayList<>(redRevcfmBillIds), DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
            logger.info("Voucher Delete White List result: " + isSuccess);
        }
    }

    /**
     * Field list for loading verify records; it includes isvoucher, read by the voucher check in
     * delRedRevcfmBill, and verifyrelation.
     */
    private String getVerifyRecordSelects() {
        return "org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty,"
                + "payableamount,verifyamount,verifytype,isvoucher,verifyrelation," +
                "e_billtype,e_qty,e_measureunit,e_verifyqty,e_verifybaseqty," +
                "e_payableamount,e_verifyamount,e_billid,e_billno,e_billentryid,currency," +
                "e_currency,e_verifytaxamount,verifytaxamount,e_writtenoffremark,e_iswrittenoff,e_hadwrittenoff";
    }

}
