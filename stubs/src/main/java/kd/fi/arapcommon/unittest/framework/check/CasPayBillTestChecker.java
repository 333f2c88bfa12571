/* Replacement for the shared AR/AP module's scene-test checks of payments: a row's amounts (locked,
 * unlocked, settled and its local, unsettled and its local), and a bill not settled at all or
 * settled in full. */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class CasPayBillTestChecker {
    private static final String[] ROW = {"e_lockedamt", "e_unlockamt", "e_settledamt", "e_settledlocalamt", "e_unsettledamt", "e_unsettledlocalamt"};

    public static void validateCasPayBillLockAndSettleAmt(DynamicObject entry, BigDecimal locked, BigDecimal unlocked, BigDecimal settled,
                                                          BigDecimal settledLocal, BigDecimal unsettled, BigDecimal unsettledLocal) {
        FinArBillTestChecker.validateAmounts(entry, ROW, locked, unlocked, settled, settledLocal, unsettled, unsettledLocal);
    }

    public static void validateInitialCasPayBill(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            BigDecimal amt = entry.getBigDecimal("e_payableamt");
            BigDecimal zero = BigDecimal.ZERO;
            validateCasPayBillLockAndSettleAmt(entry, zero, amt, zero, zero, amt, FinArBillTestChecker.local(bill, amt));
        }
    }

    public static void validateFinishCasPayBill(DynamicObject bill) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            BigDecimal amt = entry.getBigDecimal("e_payableamt");
            BigDecimal zero = BigDecimal.ZERO;
            validateCasPayBillLockAndSettleAmt(entry, amt, zero, amt, FinArBillTestChecker.local(bill, amt), zero, zero);
        }
    }
}
