/*
 * Checks one receivable bill of entity ar_finarbill for settlement amounts that disagree across
 * its header, its material rows (entry) and its plan rows (planentity). dataCheck first runs
 * FinArQtyAndAmtDataCheck and, only if that passes, picks one of three checks by the header
 * settlestatus. Each of the three applies a header rule, then walks the material rows and then the
 * plan rows. For each row it runs the shared bound check and a status-specific row rule, and it
 * sums settled and unsettled amounts as it goes. It then compares the four sums to the header
 * totals. The first broken rule ends the check with a DataCheckResult holding a localized message,
 * and a bill that passes every rule gets the no-argument DataCheckResult.
 */
package kd.fi.ar.formplugin.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

/**
 * ar_finarbill应收账单--应收数据异常检查
 */
public class FinArErrorDataCheck extends AbstractDataCheck {

    /**
     * Names the bill entity whose records this check examines; the field paths in listSelector are
     * relative to it.
     */
    @Override
    public String getEntityName() {
        return "ar_finarbill";
    }

    /**
     * Field paths to load for each bill. Every path read through getString, getBigDecimal, getInt
     * or getDynamicObjectCollection in this class appears here, so a new field read in a check
     * must also be added here.
     */
    @Override
    public List<String> listSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("recamount");
        selector.add("settleamount");
        selector.add("unsettleamount");
        selector.add("settlestatus");

        // Plan-row fields; dotted paths under planentity become the rows of
        // bill.getDynamicObjectCollection("planentity").
        selector.add("planentity.id");
        selector.add("planentity.seq");
        selector.add("planentity.plansettledamt");
        selector.add("planentity.planpricetax");
        selector.add("planentity.unplansettleamt");
        selector.add("planentity.planlockedamt");
        selector.add("planentity.unplanlockamt");

        // Material-row fields, read back as the rows of the "entry" collection; quantity and
        // verification fields are listed alongside the settlement amounts.
        selector.add("entry.id");
        selector.add("entry.seq");
        selector.add("entry.e_recamount");
        selector.add("entry.e_settledamt");
        selector.add("entry.e_unsettleamt");
        selector.add("entry.e_lockedamt");
        selector.add("entry.e_unlockamt");
        selector.add("entry.e_verifiedqty");
        selector.add("entry.e_verifiedamt");
        selector.add("entry.e_amount");
        selector.add("entry.e_quantity");
        return selector;
    }

    /**
     * Adds no conditions of its own: the query filter is exactly what the inherited getBaseFilter
     * builds.
     */
    @Override
    public QFilter getExtendQFilter() {
        return getBaseFilter();
    }

    /**
     * Declares this check non-batch; bills are examined one at a time through
     * dataCheck(DynamicObject).
     */
    @Override
    public boolean isBatch() {
    	return false;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        return null;
    }

    /**
     * Two stages, in order: quantity/amount rules from FinArQtyAndAmtDataCheck, then settlement
     * rules chosen by status. A bill that fails the first stage never reaches the status checks,
     * so only one failure message is reported per bill.
     */
    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {

        // 先做数量与金额检查，通过后再按结算状态检查
        FinArQtyAndAmtDataCheck finArQtyAndAmtDataCheck = new FinArQtyAndAmtDataCheck();
        // The helper's result is reused unchanged when it fails, so its message reaches the caller
        // as is.
        DataCheckResult returnResult = finArQtyAndAmtDataCheck.returnResult(bill);
        if (returnResult.isSuccess()){
            String settleStatus = bill.getString("settlestatus");  // 结算状态
            DataCheckResult dataCheckResult;
            // Status codes map as unsettle → checkUnsettle, partsettle → checkPartSettle, settled
            // → checkSettled.
            switch (settleStatus){
                case "unsettle":
                    dataCheckResult = checkUnsettle(bill);
                    break;
                case "partsettle":
                    dataCheckResult =  checkPartSettle(bill);
                    break;
                case "settled":
                    dataCheckResult = checkSettled(bill);
                    break;
                // Any other status code skips the settlement rules and gets the same no-argument
                // result the three checks return when every rule passes.
                default:
                    dataCheckResult = new DataCheckResult();
            }
            return dataCheckResult;
        }else {
            return returnResult;
        }
    }

    /**
     * 未结算检查
     */
    public DataCheckResult checkUnsettle(DynamicObject bill) {
        // Rule for an unsettled bill: nothing settled at header or row level, and each unsettled
        // amount equals its receivable amount. For example, header recamount 100 needs
        // settleamount 0 and unsettleamount 100.
        BigDecimal recAmount = bill.getBigDecimal("recamount");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");	// 已结算金额
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount"); // 未结算金额
        // All amount comparisons use compareTo rather than equals, so values differing only in
        // scale (100 vs 100.00) count as equal.
        String msg;
        // 结算状态为未结算时，已结算金额等于0 ，未结算金额 等于 应收金额
        if (settleAmount.compareTo(BigDecimal.ZERO) != 0 || unSettleAmount.compareTo(recAmount) != 0) {
            msg = ResManager.loadKDString("结算状态为未结算时，“已结算金额”不等于0，或者“未结算金额”不等于“应收金额”。",
                    "FinArErrorDataCheck_0", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }
        // 物料行、计划行：【已结算金额】= 0 ；【未结算金额】=【应收金额】

        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;	// 已结算金额（物料行）
        // Running totals, compared to the header only after both row loops complete, so a per-row
        // failure is always reported before a total mismatch.
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;	// 未结算金额（物料行）

        BigDecimal planSettleAmtSum = BigDecimal.ZERO; // 已结算金额（计划行）
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO; // 未结算金额（计划行）

        // With no material rows the entry sums stay zero, so the later unsettled-total check
        // passes only when the header unsettled amount is zero.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_recamount");
            BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("e_unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("e_lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("e_unlockamt");

            // The bound check runs before the status rule, so a row whose amounts exceed its
            // receivable amount reports that message instead of the status message.
            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            if (!(Boolean) entryMap.get("isTrue")) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            // Worked case: e_recamount 40 with e_settledamt 0 and e_unsettleamt 40 passes, while
            // e_unsettleamt 30 fails here with this row's seq in the message.
            if (e_settledamt.compareTo(BigDecimal.ZERO) != 0 || e_unsettleamt.compareTo(e_recamount) != 0) {
                msg = ResManager.loadKDString("结算状态为未结算时，物料行第%s行，“已结算金额”不等于0，或者“未结算金额”不等于“应收金额”。",
                        "FinArErrorDataCheck_1", "fi-ar-formplugin",  e_seq);
                return new DataCheckResult(msg);
            }
           // Only rows that passed both checks are added, since any failure returns first.
           entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
           entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);
        }

        // Plan rows get the same two-stage check, with planpricetax as each row's receivable
        // amount.
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject plan : plans) {
            BigDecimal amount = plan.getBigDecimal("planpricetax");				// 应收金额
            BigDecimal settleAmt = plan.getBigDecimal("plansettledamt");		// 已结算金额
            BigDecimal unSettleAmt = plan.getBigDecimal("unplansettleamt"); 	// 未结算金额
            BigDecimal lockedAmt = plan.getBigDecimal("planlockedamt");			// 已锁定金额
            BigDecimal unLockedAmt = plan.getBigDecimal("unplanlockamt");		// 未锁定金额
            int seq = plan.getInt("seq");
            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            if (!(Boolean) planMap.get("isTrue")) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            if (settleAmt.compareTo(BigDecimal.ZERO) != 0 || unSettleAmt.compareTo(amount) != 0) {
                msg = ResManager.loadKDString("结算状态为未结算时，计划行第%s行，“已结算金额”不等于0，或者“未结算金额”不等于应收金额。",
                        "FinArErrorDataCheck_3", "fi-ar-formplugin",  seq);
                return new DataCheckResult(msg);
            }
            planSettleAmtSum = planSettleAmtSum.add(settleAmt);
            planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);
        }

        // Both the material rows and the plan rows must each add up to the header totals on their
        // own. For example, header settled 0 and unsettled 100 with material rows 60 + 40 and plan
        // rows 50 + 50 passes all four checks.
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("物料行“已结算金额”合计不等于表头“已结算金额”。",
                    "FinArErrorDataCheck_4", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("物料行“未结算金额”合计不等于表头“未结算金额”。",
                    "FinArErrorDataCheck_5", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("计划行“已结算金额”合计不等于表头“已结算金额”。",
                    "FinArErrorDataCheck_6", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("计划行“未结算金额”合计不等于表头“未结算金额”。",
                    "FinArErrorDataCheck_7", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }
      // Every header, row and total rule passed.
      return new DataCheckResult();
    }

    /**
     * 部分结算检查
     */
    public DataCheckResult checkPartSettle(DynamicObject bill) {

        // Rule for a part-settled bill: at every level settled + unsettled must equal the
        // receivable amount. Neither part has to be nonzero, so a fully settled or fully unsettled
        // row still passes here.
        BigDecimal recAmount = bill.getBigDecimal("recamount");
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");

        // Worked case: recamount 100, settleamount 30, unsettleamount 70 gives 30 + 70 = 100 and
        // passes; settleamount 30 with unsettleamount 60 fails.
        String msg;
        // 结算状态为部分结算时，已结算金额 + 未结算金额 = 应收金额
        if (settleAmount.add(unSettleAmount).compareTo(recAmount) != 0) {
            msg = ResManager.loadKDString("结算状态为部分结算时，已结算金额 + 未结算金额≠应收金额。",
                    "FinArErrorDataCheck_8", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;	// 已结算金额（物料行）
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;	// 未结算金额（物料行）

        BigDecimal planSettleAmtSum = BigDecimal.ZERO; // 已结算金额（计划行）
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO; // 未结算金额（计划行）

        // Each row must balance on its own, so rows of 40 = 10 + 30 and 60 = 20 + 40 pass and add
        // up to header totals of 30 settled and 70 unsettled.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_recamount");		// 应收金额
            BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");		// 已结算金额
            BigDecimal e_unsettleamt = entry.getBigDecimal("e_unsettleamt");	// 未结算金额
            BigDecimal e_lockedamt = entry.getBigDecimal("e_lockedamt");		// 已锁定金额
            BigDecimal e_unlockamt = entry.getBigDecimal("e_unlockamt");		// 未锁定金额

            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            if (!(Boolean) entryMap.get("isTrue")) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            // Checked after the bound check, so settled and unsettled are each already known to be
            // no larger in absolute value than e_recamount.
            if (e_settledamt.add(e_unsettleamt).compareTo(e_recamount) != 0) {
                msg = ResManager.loadKDString("结算状态为部分结算时，物料行第%s行，已结算金额 + 未结算金额≠应收金额。",
                        "FinArErrorDataCheck_9", "fi-ar-formplugin",  e_seq);
                return new DataCheckResult(msg);
            }
            entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
            entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);
        }

        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject plan : plans) {
            BigDecimal amount = plan.getBigDecimal("planpricetax");			// 应收金额
            BigDecimal settleAmt = plan.getBigDecimal("plansettledamt");	// 已结算金额
            BigDecimal unSettleAmt = plan.getBigDecimal("unplansettleamt"); // 未结算金额
            BigDecimal lockedAmt = plan.getBigDecimal("planlockedamt");		// 已锁定金额
            BigDecimal unLockedAmt = plan.getBigDecimal("unplanlockamt");	// 未锁定金额
            int seq = plan.getInt("seq");

            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            if (!(Boolean) planMap.get("isTrue")) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            // Plan rows get the same balance rule, against planpricetax.
            if (settleAmt.add(unSettleAmt).compareTo(amount) != 0) {
                msg = ResManager.loadKDString("结算状态 为部分结算时，已结算金额 + 未结算金额≠应收金额。",
                        "FinArErrorDataCheck_10", "fi-ar-formplugin",  seq);
                return new DataCheckResult(msg);
            }
            planSettleAmtSum = planSettleAmtSum.add(settleAmt);
            planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);
        }


        // The four total checks run in the same order as in checkUnsettle: material settled,
        // material unsettled, plan settled, plan unsettled. The first mismatch is the one
        // reported.
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("物料行“已结算金额”合计不等于表头“已结算金额”。",
                    "FinArErrorDataCheck_11", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("物料行“未结算金额”合计不等于表头“未结算金额”。",
                    "FinArErrorDataCheck_12", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("计划行“已结算金额”合计不等于表头“已结算金额”。",
                    "FinArErrorDataCheck_13", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("计划行“未结算金额”合计不等于表头“未结算金额”。",
                    "FinArErrorDataCheck_14", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        // Header, rows and totals all balance.
        return new DataCheckResult();
    }

    /**
     * 已结算检查
     */
    public DataCheckResult checkSettled(DynamicObject bill) {
        // 结算状态为全部结算时，未结算金额 = 0 ； 已结算金额 = 应收金额
        // 物料行：【已结算金额】= 【应收金额】；【未结算金额】= 0
        // 计划行：【已结算金额】= 【应收金额】；【未结算金额】= 0
        BigDecimal recAmount = bill.getBigDecimal("recamount");
        // Rule for a fully settled bill: unsettled is zero and settled equals the receivable
        // amount, at header and at every row. For example, recamount 100 needs settleamount 100
        // and unsettleamount 0.
        BigDecimal settleAmount = bill.getBigDecimal("settleamount");
        BigDecimal unSettleAmount = bill.getBigDecimal("unsettleamount");

        String msg;
        // The header is checked before any row, so a header mismatch is reported even when rows
        // are also wrong.
        if (unSettleAmount.compareTo(BigDecimal.ZERO) != 0 || settleAmount.compareTo(recAmount) != 0) {
            msg = ResManager.loadKDString("结算状态为全部结算时，“未结算金额”不等于0，或者“已结算金额”不等于“应收金额”。",
                    "FinArErrorDataCheck_15", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        BigDecimal entrySettleAmtSum = BigDecimal.ZERO;	// 已结算金额（物料行）
        BigDecimal entryUnSettleAmtSum = BigDecimal.ZERO;	// 未结算金额（物料行）

        BigDecimal planSettleAmtSum = BigDecimal.ZERO; // 已结算金额（计划行）
        BigDecimal planUnSettleAmtSum = BigDecimal.ZERO; // 未结算金额（计划行）

        // With no material rows the settled sum stays zero, so the later settled-total check
        // passes only when settleamount is zero.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            int e_seq = entry.getInt("seq");
            BigDecimal e_recamount = entry.getBigDecimal("e_recamount");
            BigDecimal e_settledamt = entry.getBigDecimal("e_settledamt");
            BigDecimal e_unsettleamt = entry.getBigDecimal("e_unsettleamt");
            BigDecimal e_lockedamt = entry.getBigDecimal("e_lockedamt");
            BigDecimal e_unlockamt = entry.getBigDecimal("e_unlockamt");

            Map<String, Object> entryMap = entryComonCheck(e_seq, e_recamount, e_settledamt, e_unsettleamt, e_lockedamt, e_unlockamt);
            if (!(Boolean) entryMap.get("isTrue")) {
                return new DataCheckResult(entryMap.get("msg").toString());
            }

            // Worked case: e_recamount 40 passes only with e_settledamt 40 and e_unsettleamt 0.
            if (e_unsettleamt.compareTo(BigDecimal.ZERO) != 0 || e_settledamt.compareTo(e_recamount) != 0) {
                msg = ResManager.loadKDString("结算状态为全部结算时，物料行第%s行，“未结算金额”不等于0，或者“已结算金额”不等于“应收金额”。",
                        "FinArErrorDataCheck_16", "fi-ar-formplugin",  e_seq);
                return new DataCheckResult(msg);
            }
            entrySettleAmtSum = entrySettleAmtSum.add(e_settledamt);
            entryUnSettleAmtSum = entryUnSettleAmtSum.add(e_unsettleamt);
        }

        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        for (DynamicObject plan : plans) {
            BigDecimal amount = plan.getBigDecimal("planpricetax");
            BigDecimal settleAmt = plan.getBigDecimal("plansettledamt");
            BigDecimal unSettleAmt = plan.getBigDecimal("unplansettleamt");
            BigDecimal lockedAmt = plan.getBigDecimal("planlockedamt");
            BigDecimal unLockedAmt = plan.getBigDecimal("unplanlockamt");
            int seq = plan.getInt("seq");

            Map<String, Object> planMap = planComonCheck(seq, amount, settleAmt, unSettleAmt, lockedAmt, unLockedAmt);
            if (!(Boolean) planMap.get("isTrue")) {
                return new DataCheckResult(planMap.get("msg").toString());
            }

            // Plan rows follow the same rule, with planpricetax as the receivable amount.
            if (unSettleAmt.compareTo(BigDecimal.ZERO) != 0 || settleAmt.compareTo(amount) != 0) {
                msg = ResManager.loadKDString("结算状态为全部结算时，计划行第%s行，“未结算金额”不等于0，或者“已结算金额”不等于“应收金额”。",
                        "FinArErrorDataCheck_17", "fi-ar-formplugin",  seq);
                return new DataCheckResult(msg);
            }
            planSettleAmtSum = planSettleAmtSum.add(settleAmt);
            planUnSettleAmtSum = planUnSettleAmtSum.add(unSettleAmt);
        }

        // Row sums must still match the header even when every row passed, for example header
        // settled 100 against material rows settled 40 + 50 = 90 fails here.
        if (entrySettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("物料行“已结算金额”合计不等于表头“已结算金额”。",
                    "FinArErrorDataCheck_18", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (entryUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("物料行“未结算金额”合计不等于表头“未结算金额”。",
                    "FinArErrorDataCheck_19", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (planSettleAmtSum.compareTo(settleAmount) != 0) {
            msg = ResManager.loadKDString("计划行“已结算金额”合计不等于表头“已结算金额”。",
                    "FinArErrorDataCheck_20", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }

        if (planUnSettleAmtSum.compareTo(unSettleAmount) != 0) {
            msg = ResManager.loadKDString("计划行“未结算金额”合计不等于表头“未结算金额”。",
                    "FinArErrorDataCheck_21", "fi-ar-formplugin");
            return new DataCheckResult(msg);
        }
      return new DataCheckResult();
    }

    /**
     * 物料行 通用检查
     * @param seq               物料行 行号
     * @param amount            应收金额
     * @param settleAmt         已结算金额
     * @param unSettleAmt       未结算金额
     * @param lockedAmt         已锁定金额
     * @param unLockedAmt       未锁定金额
     */
    public Map<String, Object> entryComonCheck (int seq, BigDecimal amount, BigDecimal settleAmt,
                                                BigDecimal unSettleAmt,BigDecimal lockedAmt,BigDecimal unLockedAmt) {
        // The result map always holds "isTrue". It holds "msg" only when isTrue is false, and
        // callers read msg only in that case.
        Map<String,Object> map = new HashMap<>(2);
        Boolean isTrue = Boolean.TRUE;
        Boolean isFalse = Boolean.FALSE;
        String msg;
        // Starts as passing; each failing check overwrites the flag, adds the message and returns,
        // so at most one message is produced.
        map.put("isTrue",isTrue);
        // 数值绝对值比较 (不考虑正负)
        if(settleAmt.abs().compareTo(amount.abs()) > 0) {
            // Magnitudes are compared, so a negative bill is bounded too: amount -100 with settled
            // -30 passes (30 ≤ 100), settled -120 fails. Equal magnitudes pass, because only a
            // strictly larger value fails.
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("物料行第%s行，“已结算金额”大于“应收金额”。",
                    "FinArErrorDataCheck_22", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        // Same magnitude bound for the unsettled amount; it is checked only after the settled
        // amount passed.
        if(unSettleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("物料行第%s行，“未结算金额”大于“应收金额”。",
                    "FinArErrorDataCheck_23", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        // Locked and unlocked amounts are bounded by the receivable amount here and nowhere else
        // in this class; no rule relates them to each other or to the settled amounts.
        if(lockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("物料行第%s行，“已锁定金额”大于“应收金额”。",
                    "FinArErrorDataCheck_24", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        if(unLockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("物料行第%s行，“未锁定金额”大于“应收金额”。",
                    "FinArErrorDataCheck_25", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        // All four amounts are within the receivable amount's magnitude; the map holds only isTrue
        // = true.
        return map;
    }


    /**
     * 计划行 通用检查
     * @param seq               计划行 行号
     * @param amount            应收金额
     * @param settleAmt         已结算金额
     * @param unSettleAmt       未结算金额
     * @param lockedAmt         已锁定金额
     * @param unLockedAmt       未锁定金额
     */
    public Map<String, Object> planComonCheck (int seq, BigDecimal amount, BigDecimal settleAmt,
                                               BigDecimal unSettleAmt,BigDecimal lockedAmt,BigDecimal unLockedAmt) {
        // Same four magnitude bounds, in the same order, as entryComonCheck, but with plan-row
        // messages. Callers read "isTrue" and, only when it is false, "msg".
        Map<String,Object> map = new HashMap<>(2);
        Boolean isTrue = Boolean.TRUE;
        Boolean isFalse = Boolean.FALSE;
        String msg;
        map.put("isTrue",isTrue);
        // 数值绝对值比较 (不考虑正负)
        if(settleAmt.abs().compareTo(amount.abs()) > 0) {
            // For example planpricetax 50 with plansettledamt 60 fails here; with plansettledamt
            // 50 it passes because equal magnitudes are allowed.
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("计划行第%s行，“已结算金额”大于“应收金额”。",
                    "FinArErrorDataCheck_26", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        if(unSettleAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("计划行第%s行，“未结算金额”大于“应收金额”。",
                    "FinArErrorDataCheck_27", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        if(lockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("计划行第%s行，“已锁定金额”大于“应收金额”。",
                    "FinArErrorDataCheck_28", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        if(unLockedAmt.abs().compareTo(amount.abs()) > 0) {
            map.put("isTrue",isFalse);
            msg = ResManager.loadKDString("计划行第%s行，“未锁定金额”大于“应收金额”。",
                    "FinArErrorDataCheck_29", "fi-ar-formplugin",  seq);
            map.put("msg",msg);
            return map;
        }

        // Reached only when settled, unsettled, locked and unlocked amounts all stay within the
        // magnitude of the plan row's receivable amount.
        return map;
    }
}
