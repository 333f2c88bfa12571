/* Replacement for the shared AR/AP module's scene-test checks of settle records between main bills
 * and payments (or paid bills): a record's amount, none left, and the records agreeing with what
 * each bill says it has settled. The stand-in keeps no settlement journal of its own, so the
 * records are what the bills are checked against. */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

public class SettleRecordTestChecker {

    public static void checkSettleAmt(DynamicObject settleRecord, BigDecimal settleAmt) {
        FinArBillTestChecker.validateAmounts(settleRecord, new String[]{"totalsettleamt"}, settleAmt);
    }

    public static void checkNotExist(Long[] mainIds, Long[] asstIds, boolean isPaid) {
        KDAssert.assertEquals(true, SettleRecordTestHelper.loadData(mainIds, asstIds, isPaid).length == 0);
    }

    /** Each main bill's settled amount is its records' total, each assistant bill's the sum of its record rows. */
    public static void checkSettleAmtAndJournal(Long[] mainIds, Long[] asstIds, boolean isPaid) {
        DynamicObject[] records = SettleRecordTestHelper.loadData(mainIds, asstIds, isPaid);
        for (Long mainId : mainIds) {
            DynamicObject main = BusinessDataServiceHelper.loadSingle(mainId, "ar_finarbill");
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject record : records) {
                total = record.getLong("mainbillid") == mainId ? total.add(record.getBigDecimal("totalsettleamt")) : total;
            }
            FinArBillTestChecker.validateAmounts(main, new String[]{"settleamount"}, total);
        }
        for (Long asstId : asstIds) {
            DynamicObject asst = BusinessDataServiceHelper.loadSingle(asstId, SettleRecordTestHelper.asstEntity(isPaid));
            BigDecimal settled = BigDecimal.ZERO;
            for (DynamicObject row : asst.getDynamicObjectCollection("entry")) {
                settled = settled.add(row.getBigDecimal("e_settledamt"));
            }
            for (DynamicObject record : records) {
                for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                    settled = row.getLong("billid") == asstId ? settled.subtract(row.getBigDecimal("settleamt")) : settled;
                }
            }
            KDAssert.assertEquals("settled of " + asstId + " less its record rows", 0, settled.signum());
        }
    }
}
