/*
 * Runs a manual write-off of receivable bills against receipt bills and other receipt-side bills,
 * with an optional first pass that offsets bills against each other on the same side. manualSettle
 * groups the selected ids by asst_billtype and reads the ar_016 parameter for the request org,
 * which steers how receivables load. It then reloads every group and builds VO lists from a
 * bizdate-sorted merge of the receipt side. When the offset pass runs, all bills are reloaded
 * afterwards. processMain and processAsst then rewrite entry amounts in place, and the VOs are
 * rebuilt and handed to the held ArReceiveSettleService. Single-settle requests stop after the
 * offset pass.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 收款核销手工核销-BOS
 */
public class ArRecManualSettleService implements IManualSettleService {

    /**
     * manualSettle compares each asst row's asst_billtype with this name, and whole-bill
     * processAsst compares each reloaded bill's entity name with it.
     */
    public static final String ASST_RECBILL = "cas_recbill"; // 收款单
    /**
     * Routing in manualSettle tests only for ASST_RECBILL, so rows of this type land in the
     * non-receipt group with any other type.
     */
    public static final String ASST_RECEIVEDBILL = "ar_receivedbill"; // 已收单

    // 收款结算BOS
    private ArReceiveSettleService service;

    /**
     * Builds its own ArReceiveSettleService, which makes the final settle call.
     */
    public ArRecManualSettleService() {
        this.service = new ArReceiveSettleService();
    }

    /**
     * Lets a caller supply the ArReceiveSettleService used for the final settle.
     */
    public ArRecManualSettleService(ArReceiveSettleService service) {
        this.service = service;
    }

    /**
     * 填写核销金额手工核销
     */
    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {

        // Bill ids drive the reloads, and entry ids pick entries in per-entry mode. Sets hold each
        // id once.
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }

        Set<Long> recBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> recEntryIdSet = new HashSet<>(asstRows.length);
        Set<Long> recedBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> recedEntryIdSet = new HashSet<>(asstRows.length);
        // A row whose type equals cas_recbill goes to the rec sets, and anything else, including a
        // null type, goes to the reced sets.
        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            if (ASST_RECBILL.equals(entityName)) {
                recBillIdSet.add(asst.getLong("asst_id"));
                recEntryIdSet.add(asst.getLong("asst_entryid"));
            } else {
                recedBillIdSet.add(asst.getLong("asst_id"));
                recedEntryIdSet.add(asst.getLong("asst_entryid"));
            }
        }

        // The cast requires getOrgPk to hold a Long. The same org value also selects the ar_016
        // parameter and is compared with each receipt entry's e_settleorg.id in processAsst.
        Long orgPk = (Long) manualParam.getOrgPk();
        // 读取应收系统参数，决定加载应收单时的提交状态
        boolean submitSettle = SystemParameterHelper.getARBooleanParam(orgPk, "ar_016");

        // Built before any loading, because the offset pass and the final settle both use this one
        // scheme.
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());

        // 根据ID重新加载单据
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet, submitSettle);
        DynamicObject[] recArr = reloadRecArr(recBillIdSet);
        DynamicObject[] recedArr = reloadRecedArr(recedBillIdSet);

        // 合并重新加载的收款单和已收单
        DynamicObject[] recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
        // 对资金单据按照单据日期由小到大排序
        Arrays.sort(recMergeArr, new Comparator<DynamicObject>() {
            // Orders the merged receipt-side bills by bizdate, earliest first. The same ordering
            // is applied again after processing.
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
            }
        });

        // These lists feed only the offset pass. The main settle rebuilds them from the processed
        // arrays.
        List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
        List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

        // Single-settle mode returns right after the offset pass, so no receivable is written off
        // against a receipt-side bill here.
        if (manualParam.isSingleSettle()) { // 单笔结算
            // 仅进行正负单据自身核销
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }
        // 优先进行正负单据自身核销（异币种核销时不进行）
        if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
            // 标记为自身核销
            scheme.setSettleSelf(true);
            // Runs when the request asks for offsetting first or uses whole-bill mode, but never
            // for a different-currency write-off.
            settleSelfFirst(mainListVO, asstListVO, scheme);
            // 自身核销完成后重新加载数据
            mainArr = reloadMainArr(mainBillIdSet, submitSettle);
            recArr = reloadRecArr(recBillIdSet);
            recedArr = reloadRecedArr(recedBillIdSet);
        }

        // 应收单预占处理
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
        // 收款单/已收单预占处理
        processAsst(recArr, asstRows, recEntryIdSet, manualParam);
        // Both groups are checked against the full asstRows. An entry changes only when a row's
        // ids match its bill, and in per-entry mode its entry too.
        processAsst(recedArr, asstRows, recedEntryIdSet, manualParam);

        // 合并处理完成的收款单和已收单
        recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
        // Re-merged because processAsst changed recArr and recedArr, and the earlier merge may
        // hold bills loaded before the offset pass.
        Arrays.sort(recMergeArr, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
            }
        });
        mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
        asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

        // Sends the rebuilt lists through the receive settle service as a manual settle, with the
        // self-settle flag already cleared.
        this.service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**
     * Splits each VO list with getPositiveList and getNegativeList and offsets the two parts only
     * when both are non-empty. Receivables go through ArSelfSettleService and receipt-side bills
     * through RecSelfSettleService. The caller sets the scheme's self-settle flag, and this method
     * clears it at the end, so the later main settle in manualSettle runs without it.
     */
    private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
        // 应收单正负自身核销
        if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
            // A new service instance is used per call, and it runs as a manual settle type.
            ArSelfSettleService arSelf = new ArSelfSettleService();
            arSelf.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
        // 收款单据正负自身核销
        if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
            RecSelfSettleService recSelf = new RecSelfSettleService();
            recSelf.settleByVO(asstPositiveList, asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        // 重置自身核销标识
        scheme.setSettleSelf(false);
    }

    /**根据条件进行预占处理**/
    protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {

        // Writes into each reloaded receivable's entries the amount to settle, using keys chosen
        // by settleEntryParam. Whole-bill mode spreads each row's curSettleAmt over the bill's
        // entries, unless the amount equals the bill's unsettleamount. Per-entry mode caps each
        // selected entry and removes the rest. Because the method is protected, a subclass can
        // override it.
        int settleEntryParam = param.getSettleEntryParam();

        if (param.isTotal()) { // 整单手工核销

            for (DynamicObject main : mainRows) {
                // 界面录入的预占金额
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                // 方便处理同一个单据的多条分录与点选的分录不一致的情况
                long id = main.getLong("id");

                for (DynamicObject mainObj : mainArr) {
                    // 查询单据加载
                    if (id == mainObj.getLong("id")) {
                        // 界面录入金额为单据未核销金额时，直接跳出不拆分
                        if (curSettleAmt.compareTo(mainObj.getBigDecimal("unsettleamount")) == 0) {
                            // The break leaves the loop over reloaded bills for this row, so the
                            // bill keeps its stored entry amounts and rate. compareTo treats
                            // 500.00 and 500 as equal. Example: unsettleamount 500 with 500
                            // entered skips the split, while 300 entered spreads 300 over the
                            // entries.
                            break;
                        }
                        // 使用界面录入的汇率
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                        // 遍历分录
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam)); // 未锁金额
                            // Example: entered 150 over unlocked amounts 100 and 80 sets 100 and
                            // leaves 50, then sets 50 and leaves 0. Later entries get 0, because 0
                            // is below any non-zero amount.
                            if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) { // 预占金额大于等于未锁金额
                                entry.set(getArEntryAmtKey(settleEntryParam), entryUnLockAmt);
                                curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
                            } else { // 剩余预占全部对应该分录
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        } else {
            // Per-entry mode. The index runs from the end, so removals do not shift entries still
            // to be visited.
            for (DynamicObject mainObj : mainArr) {

                // 考虑同一个单据，不同的分录的情况，所以单据id和分录id都要判断
                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                // 倒序遍历，通过remove()方法进行行删除
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // Read before any write, so the cap uses the stored entry amount.
                    BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam)); // 该分录的核销金额

                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject main : mainRows) {
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) { // id相等且分录ID相等，则为
                                // 点选行-赋值
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                                // Magnitudes are compared, and the chosen value keeps its sign.
                                // Example: an entry of 100 with 30 entered sets 30, while 150
                                // entered sets 100. If several rows match one entry, the last
                                // write wins.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                // a.compareTo(b): a>b 返回1
                                // a.compareTo(b): a<b 返回-1
                                curSettleAmt = comparevalue >= 0 ? (curSettleAmt) : unSettleAmt;// 分录金额大于等于预占金额，取预占金额
                                entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);

                            }
                        }
                    } else {
                        // 非点选行-移除
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**根据条件进行预占处理**/
    private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {

        // Applies the same two modes to receipt-side bills on the "entry" collection, overwriting
        // e_unsettledamt with the amount to settle. Unlike the main side, whole-bill mode neither
        // skips on a full amount nor removes entries.
        if (param.isTotal()) { // 整单手工核销

            for (DynamicObject asst : asstRows) {
                // 界面录入的预占金额
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                // 方便处理同一个单据的多条分录与点选的分录不一致的情况
                long id = asst.getLong("asst_id");

                for (DynamicObject asstObj : asstArr) {
                    // 查询单据加载
                    if (id == asstObj.getLong("id")) {
                        // 使用界面录入的汇率
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        // 遍历分录
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                        for (DynamicObject entry : entrys) {
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt"); // 分录未核销金额
                            // 收款单分录可核销过滤
                            if (ASST_RECBILL.equals(asstObj.getDataEntityType().getName())
                                    && (!param.getOrgPk().equals(entry.get("e_settleorg.id"))
                                    || ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype"))
                                    || !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
                                // A cas_recbill entry is zeroed when its e_settleorg differs from
                                // the request org, or when its receiving type is absent or not
                                // marked ispartreceivable. The continue keeps the running amount
                                // for the next entries.
                                entry.set("e_unsettledamt", BigDecimal.ZERO);
                                continue;
                            } else if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) { // 预占金额大于等于分录未核销金额
                                // The entry keeps its full unsettled amount. Example: entered 150
                                // over 100 and 80 leaves 100, sets 50, and sets any later entry to
                                // 0.
                                curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                            } else { // 剩余预占全部对应该分录
                                entry.set("e_unsettledamt", curSettleAmt);
                                curSettleAmt = BigDecimal.ZERO;
                            }
                        }
                    }
                }
            }
        } else {
            // Per-entry mode works the same way as in processMain, on e_unsettledamt.
            for (DynamicObject asstObj : asstArr) {

                long id = asstObj.getLong("id");
                DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                // 倒序遍历，通过remove()方法进行行删除
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt"); // 该分录的核销金额

                    if (asstEntryIdSet.contains(entryId)) {
                        for (DynamicObject asst : asstRows) {
                            if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) { // id相等且分录ID相等，则为
                                // 点选行-赋值
                                asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                                // The smaller magnitude wins. Example: unsettled -60 with -100
                                // entered sets -60.
                                int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                                // a.compareTo(b): a>b 返回1
                                // a.compareTo(b): a<b 返回-1
                                curSettleAmt = comparevalue >= 0 ? (curSettleAmt) : unSettleAmt;// 分录金额大于等于预占金额，取预占金额
                                entry.set("e_unsettledamt", curSettleAmt);

                            }
                        }
                    } else {
                        // 非点选行-移除
                        entrys.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Loads receivables with a single filter, id in the given set, and passes no submit-state
     * flag.
     */
    protected DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
        // 查询条件
        QFilter[] filter = new QFilter[] { new QFilter("id", "in", mainBillIdSet) };
        // 查询单据
        DynamicObject[] mainObjs = FinArBillHandleHelper.load(filter);

        return mainObjs;
    }

    /**
     * Uses the same id filter and passes the ar_016 value on to the load helper, which decides
     * which submit states are loaded.
     */
    private DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet, boolean submitSettle) {
        // 查询条件
        QFilter[] filter = new QFilter[] { new QFilter("id", "in", mainBillIdSet) };
        // 查询单据
        DynamicObject[] mainObjs = FinArBillHandleHelper.load(filter, submitSettle);

        return mainObjs;
    }

}
