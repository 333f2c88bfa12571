/* Replacement for the shared AR/AP module's scene-test checks of receivables: settle status, head,
 * detail-row and plan-row amounts (locked, unlocked, settled and its local, unsettled and its
 * local), and a bill not settled at all or settled in full. */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import org.junit.Assert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unittest.framework.KDAssert;

public class FinArBillTestChecker {
    private static final String[] DETAIL = {"e_lockedamt", "e_unlockamt", "e_settledamt", "e_settledlocalamt", "e_unsettleamt", "e_unsettlelocalamt"};
    private static final String[] PLAN = {"planlockedamt", "unplanlockamt", "plansettledamt", "plansettledlocamt", "unplansettleamt", "unplansettlelocamt"};
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    public static void validateHeadSettleStatus(DynamicObject bill, String settleStatus) {
        KDAssert.assertEquals("settlestatus", settleStatus, bill.getString("settlestatus"));
    }

    public static void validateHeadSettleAmt(DynamicObject bill, BigDecimal settled, BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        validateAmounts(bill, new String[]{"settleamount", "settlelocalamt", "unsettleamount", "unsettlelocalamt"}, settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validateDetailLockAndSettleAmt(DynamicObject entry, BigDecimal locked, BigDecimal unlocked, BigDecimal settled,
                                                      BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        validateAmounts(entry, DETAIL, locked, unlocked, settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validatePlanLockAndSettleAmt(DynamicObject plan, BigDecimal locked, BigDecimal unlocked, BigDecimal settled,
                                                    BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        validateAmounts(plan, PLAN, locked, unlocked, settled, settledLocal, unsettled, unsettledLocal);
    }

    /** Nothing settled or locked: every row and the head still hold their whole amount unsettled. */
    public static void validateInitialBill(DynamicObject bill) {
        validateHeadSettleStatus(bill, "unsettle");
        BigDecimal amt = bill.getBigDecimal("recamount");
        validateHeadSettleAmt(bill, ZERO, ZERO, amt, local(bill, amt));
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            BigDecimal rowAmt = entry.getBigDecimal("e_recamount");
            validateDetailLockAndSettleAmt(entry, ZERO, rowAmt, ZERO, ZERO, rowAmt, local(bill, rowAmt));
        }
        for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
            BigDecimal rowAmt = plan.getBigDecimal("planpricetax");
            validatePlanLockAndSettleAmt(plan, ZERO, rowAmt, ZERO, ZERO, rowAmt, local(bill, rowAmt));
        }
    }

    /** Settled and locked in full; the plan rows too when withPlan, the local amounts too when withLocal. */
    public static void validateFinishBill(DynamicObject bill, boolean withPlan, boolean withLocal) {
        validateHeadSettleStatus(bill, "settled");
        BigDecimal amt = bill.getBigDecimal("recamount");
        validateHeadSettleAmt(bill, amt, withLocal ? local(bill, amt) : null, ZERO, withLocal ? ZERO : null);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            BigDecimal rowAmt = entry.getBigDecimal("e_recamount");
            validateDetailLockAndSettleAmt(entry, rowAmt, ZERO, rowAmt, withLocal ? local(bill, rowAmt) : null, ZERO, withLocal ? ZERO : null);
        }
        for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
            BigDecimal rowAmt = plan.getBigDecimal("planpricetax");
            if (withPlan) {
                validatePlanLockAndSettleAmt(plan, rowAmt, ZERO, rowAmt, withLocal ? local(bill, rowAmt) : null, ZERO, withLocal ? ZERO : null);
            }
        }
    }

    static BigDecimal local(DynamicObject bill, BigDecimal amt) {
        return amt.multiply(bill.getBigDecimal("exchangerate"));
    }

    /** Each field of the object holds the amount expected in the same place (compared by value; null: not checked). */
    public static void validateAmounts(DynamicObject obj, String[] fields, BigDecimal... expected) {
        for (int i = 0; i < fields.length; i++) {
            BigDecimal actual = obj.getBigDecimal(fields[i]);
            if (expected[i] != null && actual.compareTo(expected[i]) != 0) {
                Assert.fail(fields[i] + " expected " + expected[i] + " but was " + actual);
            }
        }
    }
}
