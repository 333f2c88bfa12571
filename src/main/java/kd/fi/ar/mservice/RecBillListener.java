/*
 * Handles receipt bills (cas_recbill) when they are confirmed or unconfirmed, settling them
 * against financial receivable bills (ar_finarbill). rec loads the bills with the getSelector
 * fields and keeps only those whose receiving type is marked partial-receivable. In one
 * transaction it then routes each bill either to BOTP-based settlement, when the bill has upstream
 * receivable bills, or to core-bill-number matching, and pushes journals. cancelRec reverses
 * settlement, deletes journals and unaudits or invalidates clearing bills sourced from the
 * receipts. A config switch read by isBatchExecute chooses whole-batch or bill-by-bill processing;
 * the deprecated execute handles payment bill save, submit and delete.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.ct.helper.CtBotpHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.CasCancelUnSettleServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 收款单确认/反确认时的应收核销处理
 *
 */
public class RecBillListener {

    public static final Log logger = LogFactory.getLog(RecBillListener.class);

    //付款单保存、提交、删除时的处理
    @Deprecated
    public void execute(List<Map<String, Object>> param) {
        // The operation is read from the first map only, so every map in one call is taken to
        // share it.
        Object operate = param.get(0).get("operate");
        logger.info("PayBillListener-execute operate:" + operate);

        // Sets drop repeated primary keys and bill objects before processing.
        Set<Object> billPks = new HashSet<>(param.size());
        Set<DynamicObject> bills = new HashSet<>(param.size());
        for (Map<String, Object> map : param) {
            Object targetpk = map.get("targetpk");
            logger.info("PayBillListener-execute targetpk:"+targetpk);
            billPks.add(targetpk);
            bills.add((DynamicObject) map.get("info"));
        }

        FinArBillDisposer disposer = new FinArBillDisposer();
        // Precedence makes this (bills not empty and save) or submit, so submit enters the loop
        // even with no bills, where it simply does nothing.
        if ((!bills.isEmpty() && "save".equals(operate)) || "submit".equals(operate)) {
            for (DynamicObject bill : bills) {
                logger.info("PayBillListener-execute actpayamt:"+bill.get("actpayamt"));
                disposer.dispose(bill, BillStatus.A);
            }
        } else if ("delete".equals(operate)) {

            // Delete reloads the payment bills from the database by the collected keys, with only
            // org, sourcebillid and the entry payable amount, instead of using the passed info
            // objects.
            DynamicObject[] delBills = BusinessDataServiceHelper.load("cas_paybill", "org,sourcebillid,entry,e_payableamt",
                    new QFilter[]{new QFilter("id", "in", billPks)});
            for (DynamicObject deBill : delBills) {
                disposer.dispose4Delete(deBill);
            }
        }
    }

    //确认收款时，对部分收款类型的收款单进行核销并处理日记账
    public void rec(List<Long> recBillPks) {
        logger.info("RecBillListener rec recBillPks is ："+recBillPks);
        // TX.required joins a running transaction or starts one, so everything settled and
        // journaled below commits or rolls back together.
        try(TXHandle tx = TX.required()){
            try {
                String selectors = String.join(",",getSelector());
                //查询款单
                DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", selectors,
                        new QFilter[]{new QFilter("id", "in", recBillPks)});
                //获取收款单中的收款类型是部分收款的数据
                DynamicObject[] needSettleRecBills = Arrays.stream(recBills).filter(recBill -> recBill.getBoolean("receivingtype.ispartreceivable")).toArray(DynamicObject[]::new);
                logger.info("confirmRec needSettleRecBills length :" + needSettleRecBills.length);
                // When no bill is partial-receivable the method returns here, skipping the invoke
                // log and the end log, and nothing is marked for rollback.
                if (ObjectUtils.isEmpty(needSettleRecBills)) {
                    return;
                }
                if(isBatchExecute()) {
                    logger.info("confirmRec-isBatchExecute:true");
                    recBatchExecute(needSettleRecBills);
                } else {
                    logger.info("confirmRec-isBatchExecute:false");
                    //切分数组:收款列表
                    for (DynamicObject needSettleRecBill : needSettleRecBills) {
                        // Bill by bill, each recBatchExecute call does its own upstream lookup,
                        // settlement and journal push, still inside the one transaction, so a
                        // failure on any bill rolls back the earlier ones too.
                        recExecute(needSettleRecBill);
                    }
                }
                LogUtil.addInvokeLog("RecBillListener_rec", new Object[]{recBillPks}, null, true);
            } catch (Throwable ex) {
                // Any Throwable, errors included, marks the transaction for rollback before it is
                // logged and rethrown to the caller.
                tx.markRollback();
                logger.info("RecBillListener confirmRec exception:" + ex);
                LogUtil.addInvokeLog("RecBillListener_rec_error", new Object[]{recBillPks}, ex, true);
                throw ex;
            }
            logger.info("RecBillListener confirmRec end");
        }
    }

    /**
     * Wraps one bill in a one-element array so the single and batch paths share recBatchExecute.
     */
    private void recExecute(DynamicObject needSettleRecBills) {
        DynamicObject[] params = new DynamicObject[1];
        params[0] = needSettleRecBills;
        recBatchExecute(params);
    }

    private void recBatchExecute(DynamicObject[] needSettleRecBills) {
        // Bill ids and the ids of all their entry rows are gathered because the upstream lookup
        // works at entry level.
        Set<Long> billIdSet = new HashSet<>(8);
        Set<Long> billEntryIdSet = new HashSet<>(8);
        for (DynamicObject needSettleRecBill : needSettleRecBills) {
            billIdSet.add(needSettleRecBill.getLong("id"));
            DynamicObjectCollection entryColl = needSettleRecBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                billEntryIdSet.add(entry.getLong("id"));
            }
        }

        // 回款单上游单据为财务应收单时按BOTP关系核销；否则按核心单据核销
        final String sourceBillType = "cas_recbill";
        final String sourceBillentity = "entry";
        final String targetBillType = "ar_finarbill";
        // Keyed by receipt bill id, with the ids of its nearest upstream ar_finarbill bills as
        // values; bills without such links are not keys.
        Map<Long, List<Long>> upBillIdMap =
                BOTPHelper.loadNearUpBillIds(sourceBillType, sourceBillentity, billIdSet.toArray(new Long[0]),
                        billEntryIdSet.toArray(new Long[0]), targetBillType);

        List<DynamicObject> coreBillSettleRecBills = new ArrayList<>(64);
        // A bill goes to core-bill matching only when it has no upstream receivable bill, so each
        // bill takes exactly one of the two paths. Example: for bills 1, 2 and 3 with only bill 1
        // in the map, bill 1 settles by BOTP and bills 2 and 3 by core bill.
        for (DynamicObject recBill : needSettleRecBills) {
            if (!upBillIdMap.containsKey(recBill.getLong("id"))) {
                coreBillSettleRecBills.add(recBill);
            }
        }

        if (!upBillIdMap.isEmpty()) {
            doArRecSettleByBotp(upBillIdMap);
        }
        if (!coreBillSettleRecBills.isEmpty()) {
            doArRecSettleByCoreBill(coreBillSettleRecBills);
        }

        //处理日记账
        JournalService journalService = new JournalService();
        // Journals are pushed for every partial-receivable bill, whichever path it took and
        // whether or not anything was settled.
        journalService.pushAndSaveJournals(needSettleRecBills);
    }

    /**
     * 回款单反确认
     * @param recBillPks
     */
    public void cancelRec(List<Long> recBillPks) {
        logger.info("RecBillListener cancelRec recBillPks is :"+recBillPks);
        try(TXHandle tx = TX.required()){
            try {
                // Batch mode unsettles and deletes journals for all ids in one call each;
                // otherwise both steps repeat per id with a one-element list.
                if(isBatchExecute()) {
                    logger.info("cancelRec-isBatchExecute:true");
                    CasCancelUnSettleServiceHelper.cancelRec(recBillPks);
                    //删除日记账
                    JournalService journalService = new JournalService();
                    journalService.deleteJournals("cas_recbill",recBillPks.toArray(new Long[0]));
                } else {
                    logger.info("cancelRec-isBatchExecute:false");
                    for (Long recBillPk : recBillPks) {
                        //反核销
                        List<Long> recBillIds = new ArrayList<>(1);
                        recBillIds.add(recBillPk);
                        CasCancelUnSettleServiceHelper.cancelRec(recBillIds);
                        JournalService journalService = new JournalService();
                        journalService.deleteJournals("cas_recbill",recBillIds.toArray(new Long[0]));
                    }
                }
                // Runs after either branch, for all ids at once.
                invalidLiquidation(recBillPks);
                LogUtil.addInvokeLog("RecBillListener_cancelRec",new Object[]{recBillPks},null,true);
            }catch (Exception ex){
                logger.info("RecBillListener cancelRec exception:"+ex);
                LogUtil.addInvokeLog("RecBillListener_cancelRec_error",new Object[]{recBillPks},ex,true);
                // Rollback undoes the unsettling, journal deletion and clearing-bill changes of
                // every id in this call.
                tx.markRollback();
                throw ex;
            }
            logger.info("RecBillListener cancelRec end");
        }
    }

    /**
     * 基于BOTP进行核销
     *
     * @param upBillIdMap
     */
    private void doArRecSettleByBotp(Map<Long, List<Long>> upBillIdMap) {
        logger.info("RecInvokeArECService_doArRecSettleByBotp:" + upBillIdMap.size());

        // The upstream ids of all receipt bills are merged, dropping repeats, since settlement is
        // split by organization rather than by receipt bill.
        Set<Long> finArBillIds = new HashSet<>(64);
        for (Map.Entry<Long, List<Long>> entrySet : upBillIdMap.entrySet()) {
            finArBillIds.addAll(entrySet.getValue());
        }

        //按组织分组；
        Map<Long, Set<Long>> idMap = groupByOrg(finArBillIds, "ar_finarbill");
        ISettleService settleService =
                ArApServiceAPIFactory.getSettleService(ServiceNameEnum.ARRECSETTLE.getValue());

        //按n组织循环结算
        for (Map.Entry<Long, Set<Long>> mapEntry : idMap.entrySet()) {
            Long orgId = mapEntry.getKey();
            Set<Long> arBillIds = mapEntry.getValue();
            NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
            settleParam.setMainBillIds(arBillIds);
            // Every organization's call gets all receipt ids from the map as the other side, not
            // only those linked to that organization. Example: receivables in orgs 1 and 2 give
            // two settle calls, both with the same receipt set.
            settleParam.setAsstBillIds(upBillIdMap.keySet());
            // Matching is restricted to the BOTP links between the two sides.
            settleParam.setOnlyByBotp(true);
            settleParam.setLockWait(true);
            settleService.settle(settleParam);
        }

    }

    /**
     * 基于核心单据进行核销
     *
     * @param coreBillSettleRecBills 需要基于核心单据进行核销的回款单，如通过订单生成回款单
     */
    private void doArRecSettleByCoreBill(List<DynamicObject> coreBillSettleRecBills) {
        logger.info("RecInvokeArECService_doArRecSettleByCoreBill:" + coreBillSettleRecBills.size());
        // 此处包含两种模式 1、按核心单据编号匹配财务应收单编号进行核销、2、按核心单据编号匹配财务应收单分录的核心单据进行核销

        if (CtBotpHelper.isCt() && !CtBotpHelper.isGroupTenant()) {
            logger.info("RecInvokeArECService_doArRecSettleByCoreBill:return");
            return;
        }

        //按核心单据进行核销,核心单据类型为财务应收单时根据核心单据编号直接找到财务应收单
        Set<Long> finArBillIdsByBillNo = getFinArBillIdsByBillNo(coreBillSettleRecBills.toArray(new DynamicObject[]{}));

        if (!ObjectUtils.isEmpty(finArBillIdsByBillNo)) {
            //回款单id集合
            Set<Long> recBillIds = coreBillSettleRecBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());

            //按组织分组；
            Map<Long, Set<Long>> groupByOrgMap = groupByOrg(finArBillIdsByBillNo, "ar_finarbill");
            // An empty grouping returns from the whole method, so the second mode below is not
            // attempted either.
            if (groupByOrgMap.isEmpty()) {
                return;
            }

            ISettleService settleService =
                    ArApServiceAPIFactory.getSettleService(ServiceNameEnum.ARRECSETTLE.getValue());
            //按n组织循环结算
            for (Map.Entry<Long, Set<Long>> entrySet : groupByOrgMap.entrySet()) {
                Long orgId = entrySet.getKey();
                NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
                //封装核销参数
                settleParam.setMainBillIds(entrySet.getValue());
                settleParam.setAsstBillIds(recBillIds);
                settleParam.setOnlyByCoreBill(true);
                // The confirm flag is set only in this first mode.
                settleParam.setConfirmLogo(true);
                settleParam.setLockWait(true);
                settleService.settle(settleParam);
            }
        }

       //按核心单据进行核销,根据财务应收单分录上的核心单据编号找到财务应收单,仅限已开启ar_013参数的组织
        Set<Long> finArBillIdsByCoreBill = getFinArBillIdsByCoreBill(coreBillSettleRecBills.toArray(new DynamicObject[]{}));

        if (!ObjectUtils.isEmpty(finArBillIdsByCoreBill)) {
            //回款单id集合
            Set<Long> recBillIds = coreBillSettleRecBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());

            //按组织分组；
            Map<Long, Set<Long>> groupByOrgMap = groupByOrg(finArBillIdsByCoreBill, "ar_finarbill");
            if (groupByOrgMap.isEmpty()) {
                return;
            }

            ISettleService settleService =
                    ArApServiceAPIFactory.getSettleService(ServiceNameEnum.ARRECSETTLE.getValue());
            //按n组织循环结算
            for (Map.Entry<Long, Set<Long>> entrySet : groupByOrgMap.entrySet()) {
                Long orgId = entrySet.getKey();
                NoAssignSettleParam settleParam = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
                //封装核销参数
                settleParam.setMainBillIds(entrySet.getValue());
                settleParam.setAsstBillIds(recBillIds);
                settleParam.setOnlyByCoreBill(true);
                settleParam.setLockWait(true);
                //此模式不设置确认标识
                settleService.settle(settleParam);
            }
        }

    }

    /**
     * 按组织分组
     *
     * @param billIdSet 单据集合
     * @return 按组织分组的单据集合
     */
    private Map<Long, Set<Long>> groupByOrg(Set<Long> billIdSet, String billEntity) {
        // Queries id and org of the given bills and groups ids by org; ids with no matching row
        // are left out. Example: ids 10, 11 and 12 in orgs A, A and B give {A: {10, 11}, B: {12}}.
        Map<Long, Set<Long>> idMap = new HashMap<>(2);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("groupByOrg", billEntity,
                "id,org", new QFilter[]{new QFilter("id", "in", billIdSet)}, "")) {
            for (Row row : dataSet) {
                Long orgId = row.getLong("org");
                Long id = row.getLong("id");
                Set<Long> ids = idMap.get(orgId);
                if (ids == null) {
                    // Each new group is sized for the whole input set.
                    ids = new HashSet<>(billIdSet.size());
                }
                ids.add(id);
                idMap.put(orgId, ids);
            }
        }
        return idMap;
    }

    /**
     * 获取需要结算的财务应收单
     * 按核心单据编号，直接在财务应收单中匹配。
     *
     * @param recBills 回款单集合
     * @return finArBillIds 结算的财务应收单集合
     */
    private Set<Long> getFinArBillIdsByBillNo(DynamicObject[] recBills) {
        Set<String> coreBillNoIsArs = new HashSet<>(64);
        for (DynamicObject recBill : recBills) {
            final String coreBillType4Ar = "ar_finarbill";
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                final String coreBillNo = row.getString("e_corebillno");
                final String coreBillType = row.getString("e_corebilltype");
                // Only entries with a non-empty core bill number whose core bill type is
                // ar_finarbill contribute.
                if (!ObjectUtils.isEmpty(coreBillNo) && coreBillType4Ar.equals(coreBillType)) {
                    coreBillNoIsArs.add(coreBillNo);
                }
            }
        }
        Set<Long> finArBillIds = new HashSet<>(64);
        if (!coreBillNoIsArs.isEmpty()) {
            logger.info("RecBillListener-execute:coreBillNoIsArs is not null");
            // Candidates must match a collected billno, be in status C and have an entry whose
            // e_unsettleamt is not zero.
            QFilter billNoFilter = new QFilter("billno", "in", coreBillNoIsArs);
            billNoFilter.and(new QFilter("entry.e_unsettleamt", "<>", 0));
            billNoFilter.and(new QFilter("billstatus", "=", "C"));
            final String queryFinar4Settle = "query_finar_id_by_confirm";
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(queryFinar4Settle, "ar_finarbill", "id",
                    new QFilter[]{billNoFilter}, "")) {
                for (Row row : queryDataSet) {
                    // Collecting into a set keeps each id once even if the query returns it on
                    // several rows.
                    finArBillIds.add(row.getLong("id"));
                }
            }
        }
        return finArBillIds;
    }


    /**
     * 获取需要结算的财务应收单
     * 按核心单据编号，与财务应收单分录的核心单据编号匹配。
     * 仅限已开启ar_013参数的结算组织
     *
     * @param recBills 回款单集合
     * @return finArBillIds 结算的财务应收单集合
     */
    private Set<Long> getFinArBillIdsByCoreBill(DynamicObject[] recBills) {
        Set<String> coreBillNos = new HashSet<>(64);
        //结算组织
        Set<Long> settleOrgIds = new HashSet<>(64);
        for (DynamicObject recBill : recBills) {
            final String coreBillType4Ar = "ar_finarbill";
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                final String coreBillNo = row.getString("e_corebillno");
                final String coreBillType = row.getString("e_corebilltype");
                final long settleOrgId = row.getLong("e_settleorg.id");
                // The settle org is collected for every entry with a core bill number, including
                // ar_finarbill entries, while only numbers of other core bill types are kept.
                // Example: entries (N1, another type, org 5) and (N2, ar_finarbill, org 6) give
                // numbers {N1} and orgs {5, 6}.
                if (!ObjectUtils.isEmpty(coreBillNo) ) {
                    //核心单据类型非应收
                    if(!coreBillType4Ar.equals(coreBillType)){
                        coreBillNos.add(coreBillNo);
                    }
                    // A settle org id of 0 is not added.
                    if(settleOrgId != 0){
                        settleOrgIds.add(settleOrgId);
                    }
                }
            }
        }

        Set<Long> needSettleOrgIds = new HashSet<>(2);

        //过滤下开启ar_013参数的组织
        Map<Long, Object> ar013Map =
             SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, new ArrayList<>(settleOrgIds), "ar_013");

        for (Map.Entry<Long, Object> entrySet : ar013Map.entrySet()) {
            if((boolean) entrySet.getValue()){
                needSettleOrgIds.add(entrySet.getKey());
            }
        }


        Set<Long> finArBillIds = new HashSet<>(64);
        // Both collected numbers and at least one org with ar_013 on are required; otherwise an
        // empty set is returned.
        if (!coreBillNos.isEmpty() && needSettleOrgIds.size() > 0) {
            logger.info("RecBillListener-execute:coreBillNos is not null");
            QFilter coreBillNoFilter = new QFilter("entry.e_corebillno", "in", coreBillNos);
            coreBillNoFilter.and(new QFilter("entry.e_unsettleamt", "<>", 0));
            coreBillNoFilter.and(new QFilter("billstatus", "=", "C"));
            //组织已开启ar_013参数
            coreBillNoFilter.and(new QFilter("org", "in", needSettleOrgIds));
            final String queryFinar4Settle = "query_finar_id_by_corebill";
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(queryFinar4Settle, "ar_finarbill", "id",
                    new QFilter[]{coreBillNoFilter}, "")) {
                for (Row row : queryDataSet) {
                    finArBillIds.add(row.getLong("id"));
                }
            }
        }
        return finArBillIds;
    }

    public List<String> getSelector() {
        // Fields loaded for each receipt bill in rec: receivingtype supplies the
        // partial-receivable test, the entry rows feed the upstream lookup, and e_corebillno,
        // e_corebilltype and e_settleorg feed core-bill matching.
        List<String> lst = new ArrayList<>(50);
        lst.add("billno");
        lst.add("biztype");
        lst.add("bizdate");
        lst.add("billstatus");
        lst.add("txt_description");
        lst.add("receivingtype");
        lst.add("payertype");
        lst.add("org");
        lst.add("accountbank");
        lst.add("accountcash");
        lst.add("payeebank");
        lst.add("payer");
        lst.add("payerformid");
        lst.add("payeracctbank");
        lst.add("payeraccformid");
        lst.add("payername");
        lst.add("payeracctbanknum");
        lst.add("payerbankname");
        lst.add("f7_payerbank");
        lst.add("cashier");
        lst.add("payeedate");//到账日期
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("isagent");
        lst.add("accountcash");
        lst.add("actrecamt");
        lst.add("currency");
        lst.add("quotation");
        lst.add("exchangerate");
        lst.add("localamt");
        lst.add("settletype");//结算方式
        lst.add("settletnumber");
        lst.add("bankcheckflag");
        lst.add("entry");
        lst.add("e_actamt");
        lst.add("e_localamt");
        lst.add("e_fundflowitem");
        lst.add("e_remark");
        lst.add("realreccompany");
        lst.add("e_receivableamt");
        lst.add("e_sourcebillentryid");
        lst.add("e_unsettledamt");//未领款
        lst.add("e_settledamt");
        lst.add("e_material");
        lst.add("e_expenseitem");
        lst.add("e_corebilltype");
        lst.add("e_corebillno");
        lst.add("e_corebillentryseq");
        lst.add("e_settleorg");
        lst.add("basecurrency");
        lst.add("e_receivingtype");  //收款类型
        // 扩展字段
        List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys("cas_recbill");
        keys.forEach(v -> lst.add(v.getBillKey()));
        return lst;
    }

    private boolean isBatchExecute() {
        //获取是否批量执行开关
        String isBatchExecutePayOrRec = StdConfig.get("isBatchExecutePayOrRec");
        // An absent setting counts as batch, and only the exact string true also does, so false,
        // TRUE or any other value runs bill by bill.
        return isBatchExecutePayOrRec == null || "true".equals(isBatchExecutePayOrRec);
    }

    /**
     * 作废
     * @param paymentBillPks
     */
    private void invalidLiquidation(List<Long> paymentBillPks) {
        // Finds clearing bills (ar_liquidation) with an entry whose sourcebillid is one of the
        // receipt ids, leaving out those already in status D.
        QFilter filter = new QFilter("entryentity.sourcebillid","in",paymentBillPks);
        filter.and(new QFilter("billstatus","!=", "D"));

        DynamicObjectCollection liquidationbills = QueryServiceHelper.query("ar_liquidation", "id,billstatus", new QFilter[]{filter});
        if(liquidationbills.size() == 0){
            return;
        }

        Set<Object> liquidationIds4Audit = new HashSet<>(liquidationbills.size());
        Set<Object> liquidationIds4submit = new HashSet<>(liquidationbills.size());
        for (DynamicObject liquidationbill : liquidationbills) {
            String billstatus = liquidationbill.getString("billstatus");
            long billId = liquidationbill.getLong("id");
            // Status C bills are unaudited first and status B bills go straight to invalidation;
            // bills in any other status are left as they are.
            if("C".equals(billstatus)) {
                liquidationIds4Audit.add(billId);
            }

            if("B".equals(billstatus)) {
                liquidationIds4submit.add(billId);
            }
        }

        OperationResult result;
        //反审核
        if(liquidationIds4Audit.size() > 0) {
            result = OperationServiceHelper.executeOperate("unaudit", "ar_liquidation",
                    liquidationIds4Audit.toArray(), OperateOption.create());
            OperationHelper.assertResult(result);
            // Bills unaudited successfully join the invalidation set. Example: X in status C and Y
            // in status B give an unaudit of X, then invalidation of X and Y.
            liquidationIds4submit.addAll(result.getSuccessPkIds());
        }

        if(liquidationIds4submit.size() > 0){
            // 作废
            result = OperationServiceHelper.executeOperate("invalid", "ar_liquidation",
                    liquidationIds4submit.toArray(), OperateOption.create());
            OperationHelper.assertResult(result);
        }
    }

}
