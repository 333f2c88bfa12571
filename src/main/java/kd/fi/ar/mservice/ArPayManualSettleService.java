/*
 * Runs a manual write-off of receivable bills against payment-side bills, using the amounts and
 * exchange rates entered on the selected rows. manualSettle collects the selected bill and entry
 * ids and splits the asst rows into a cas_paybill group and a group for every other bill type. It
 * reloads each group by id, and processMain and processAsst then rewrite the reloaded entries in
 * place. The pay and other-type arrays are merged, and together with the main bills they become
 * BillSettleVO lists under a manual SettleSchemeVO, which go to the held ArPaySettleService. The
 * processing has to run after the reload and before the conversion, because the conversion takes
 * the arrays that processing modifies.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 付款核销手工核销BOS
 */
public class ArPayManualSettleService implements IManualSettleService {

    /**
     * manualSettle compares each asst row's asst_billtype with this name, and whole-bill
     * processing compares each reloaded bill's entity name with it. A row of any other type goes
     * to the paid group.
     */
    public static final String ASST_PAYBILL = "cas_paybill"; // 付款单

    // 付款结算BOS
    private ArPaySettleService service;

    /**
     * Builds its own ArPaySettleService, which makes the final settle call.
     */
    public ArPayManualSettleService(){
        this.service = new ArPaySettleService();
    }

    /**
     * Lets a caller supply the ArPaySettleService that manualSettle delegates to.
     */
    public ArPayManualSettleService(ArPaySettleService service){
        this.service = service;
    }

    /**
     * 填写核销金额手工核销
     */
    @Override
    public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {

        // Bill ids drive the reload and entry ids drive entry selection. Sets keep one id each
        // when several selected rows share a bill.
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
            mainEntryIdSet.add(main.getLong("entryid"));
        }

        Set<Long> payBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> payEntryIdSet = new HashSet<>(asstRows.length);
        Set<Long> paidBillIdSet = new HashSet<>(asstRows.length);
        Set<Long> paidEntryIdSet = new HashSet<>(asstRows.length);
        // Routing depends only on asst_billtype. A row whose type equals cas_paybill goes to the
        // pay sets, and anything else, including a null type, goes to the paid sets.
        for (DynamicObject asst : asstRows) {
            String entityName = asst.getString("asst_billtype");
            if (ASST_PAYBILL.equals(entityName)) {
                payBillIdSet.add(asst.getLong("asst_id"));
                payEntryIdSet.add(asst.getLong("asst_entryid"));
            } else {
                paidBillIdSet.add(asst.getLong("asst_id"));
                paidEntryIdSet.add(asst.getLong("asst_entryid"));
            }
        }

        // 根据ID重新加载单据
        DynamicObject[] mainArr = reloadMainArr(mainBillIdSet);
        // The rows passed in are read only for ids, entered amounts and exchange rates. Amounts of
        // the entries come from the reloaded bills.
        DynamicObject[] payArr = reloadPayArr(payBillIdSet);
        DynamicObject[] paidArr = reloadPaidArr(paidBillIdSet);

        // 预占金额处理
        processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
        // Both asst groups are checked against the full asstRows. An entry is changed only when a
        // row's asst_id matches its bill id, and in per-entry mode its asst_entryid must also
        // match the entry id.
        processAsst(payArr, asstRows, payEntryIdSet, manualParam);
        processAsst(paidArr, asstRows, paidEntryIdSet, manualParam);

        // 合并重新加载的付款单和已付单
        DynamicObject[] payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);

        // 参数配置
        SettleSchemeVO scheme = new SettleSchemeVO();
        // Marks the run as a manual write-off and copies the currency, entry-level and date
        // options from the request.
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
        scheme.setSettleDate(manualParam.getSettleDate());

        // 转化BillSettleVO
        List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
        // Pay and other-type bills are converted together, after their entry amounts were
        // rewritten.
        List<BillSettleVO> asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);

        // 进行结算
        this.service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
    }

    /**根据条件进行预占处理**/
    private void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet, ManualSettleParam param) {

        // Writes into each reloaded bill's entries the amount to settle. Whole-bill mode spreads
        // each row's curSettleAmt over all entries of its bill in order. Per-entry mode keeps only
        // the selected entries, caps each entered amount at the entry's stored amount and removes
        // every other entry. The entry collection, unlocked-amount field and amount field all come
        // from keys chosen by settleEntryParam.
        int settleEntryParam = param.getSettleEntryParam();

        if (param.isTotal()) { // 整单手工核销

            // Each row starts its own running amount, so two rows of the same bill each walk that
            // bill's entries again.
            for (DynamicObject main : mainRows) {
                // 界面录入的预占金额
                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                // 方便处理同一个单据的多条分录与点选的分录不一致的情况
                long id = main.getLong("id");

                for (DynamicObject mainObj : mainArr) {
                    // 查询单据加载
                    if (id == mainObj.getLong("id")) {
                        // The entered exchange rate replaces the stored one on the reloaded bill.
                        mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                        // 遍历分录
                        DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                        Iterator<DynamicObject> iterator = entrys.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject entry = iterator.next();
                            BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam)); // 未锁金额
                            // 判断是否加载查询后，其他单据锁定金额变化的情况
                            if (entryUnLockAmt.compareTo(BigDecimal.ZERO) > 0) {
                                // 该分录下无可核销金额，移除该行
                                iterator.remove();
                                continue;
                            } else if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) { // 预占金额大于等于未锁金额
                                // Entries that reach here have an unlocked amount of zero or
                                // below. Example: entered -150 over unlocked amounts -100 and -80
                                // sets -100 and leaves -50, then sets -50 and leaves 0. Any later
                                // entry then gets 0.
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
            // Per-entry mode. The index runs from the end, so removing an entry does not shift
            // entries that are still to be visited.
            for (DynamicObject mainObj : mainArr) {

                long id = mainObj.getLong("id");
                DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
                // 倒序遍历，通过remove()方法进行行删除
                for (int i = entrys.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entrys.get(i);
                    long entryId = entry.getLong("id");
                    // Read before any write, so the cap uses the entry's stored amount.
                    BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam)); // 该分录的核销金额

                    if (mainEntryIdSet.contains(entryId)) {
                        for (DynamicObject main : mainRows) {
                            // Every matching row writes the entry, so if several rows match the
                            // same entry, the last one wins.
                            if (id == main.getLong("id") && entryId == main.getLong("entryid")) { // id相等且分录ID相等，则为
                                // 点选行-赋值
                                mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
                                BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
                                // Magnitudes are compared, and the chosen value keeps its own
                                // sign. Example: an entry amount of 100 with 30 entered sets 30,
                                // while 150 entered sets 100, so the settled amount never exceeds
                                // the entry.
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

        // Applies the same two modes to payment-side bills, always on the "entry" collection,
        // whose e_unsettledamt is overwritten with the amount to settle. In whole-bill mode,
        // entries below zero are removed, and cas_paybill entries failing the org and payment-type
        // check are zeroed.
        if (param.isTotal()) { // 整单手工核销

            for (DynamicObject asst : asstRows) {
                // 界面录入的预占金额
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
                // 方便处理同一个单据的多条分录与点选的分录不一致的情况
                long id = asst.getLong("asst_id");

                for (DynamicObject asstObj : asstArr) {
                    // 查询单据加载
                    if (id == asstObj.getLong("id")) {
                        asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                        // 遍历分录
                        DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = entrys.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject entry = iterator.next();
                            BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt"); // 分录未核销金额
                            // 判断是否加载查询后，其他单据锁定金额变化的情况
                            if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) < 0) {
                                // 该分录下无可核销金额，移除该行
                                iterator.remove();
                                continue;
                                // 付款单分录可核销过滤
                            } else if (ASST_PAYBILL.equals(asstObj.getDataEntityType().getName())
                                    && (!param.getOrgPk().equals(entry.get("settleorg.id"))
                                    || ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype"))
                                    || !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment"))) {
                                // A cas_paybill entry is zeroed rather than removed when its
                                // settleorg differs from the request org, or when its payment type
                                // is absent or not marked ispartpayment. The continue leaves the
                                // running amount intact for the following entries.
                                entry.set("e_unsettledamt", BigDecimal.ZERO);
                                continue;
                            } else if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) { // 预占金额大于等于分录未核销金额
                                // The entry keeps its full unsettled amount and only the running
                                // amount shrinks. Example: entered 150 over 100 and 80 leaves the
                                // first entry at 100, sets the second to 50 and sets any later one
                                // to 0.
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
     * Loads the main bills with a single filter, id in the given set. Because the method is
     * protected, a subclass can override how they are loaded.
     */
    protected DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
        // 查询条件
        QFilter[] filter = new QFilter[] { new QFilter("id", "in", mainBillIdSet) };
        // 查询单据
        DynamicObject[] mainObjs = FinArBillHandleHelper.load(filter);

        return mainObjs;
    }

}
