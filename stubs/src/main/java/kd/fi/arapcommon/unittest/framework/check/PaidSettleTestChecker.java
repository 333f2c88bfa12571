/* Replacement for the shared AR/AP module's scene-test check of a paid bill's row: settled and unsettled. */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class PaidSettleTestChecker {

    public static void checkEntry(DynamicObject entry, BigDecimal settled, BigDecimal unsettled) {
        FinArBillTestChecker.validateAmounts(entry, new String[]{"e_settledamt", "e_unsettledamt"}, settled, unsettled);
    }
}
