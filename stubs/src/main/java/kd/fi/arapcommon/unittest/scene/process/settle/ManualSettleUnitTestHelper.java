/* Replacement for the shared AR/AP module's scene-test helper of manual settlements: the rows a
 * user picks on the manual settle form, main rows (id, entryid, curSettleAmt, exchangerate, the
 * billtype of a receivable or a payable) and assistant rows (asst_billtype: a payment, or a paid
 * bill when isPaid; asst_id, asst_entryid, asst_cursettleamt, asst_exchangerate), whole bills
 * (entry id 0) or rows; and the ids of the settle records made. */
package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

public class ManualSettleUnitTestHelper {

    public static DynamicObject[] buildMainRowsByTotal(DynamicObject bill, BigDecimal settleAmt, boolean isAr) {
        return buildMainRowsByEntry(bill, null, settleAmt, isAr);
    }

    public static DynamicObject[] buildMainRowsByEntry(DynamicObject bill, DynamicObject entry, BigDecimal settleAmt, boolean isAr) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("ar_manualsettle_main");
        row.set("billtype", isAr ? "ar_finarbill" : "ap_finapbill");
        row.set("id", bill.getLong("id"));
        row.set("entryid", entry == null ? 0L : entry.getLong("id"));
        row.set("curSettleAmt", settleAmt);
        row.set("exchangerate", bill.getBigDecimal("exchangerate"));
        return new DynamicObject[]{row};
    }

    public static DynamicObject[] buildAsstRowsByTotal(DynamicObject bill, BigDecimal settleAmt, boolean isPaid) {
        return buildAsstRowsByTotal(Collections.singletonList(new BillRowVO(bill, settleAmt)), isPaid);
    }

    public static DynamicObject[] buildAsstRowsByTotal(List<BillRowVO> bills, boolean isPaid) {
        return buildAsstRowsByEntry(bills, isPaid);
    }

    public static DynamicObject[] buildAsstRowsByEntry(List<? extends BillRowVO> picks, boolean isPaid) {
        List<DynamicObject> rows = new ArrayList<>(picks.size());
        for (BillRowVO pick : picks) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("ar_manualsettle_asst");
            row.set("asst_billtype", SettleRecordTestHelper.asstEntity(isPaid));
            row.set("asst_id", pick.getBill().getLong("id"));
            row.set("asst_entryid", pick instanceof EntryRowVO ? ((EntryRowVO) pick).getEntry().getLong("id") : 0L);
            row.set("asst_cursettleamt", pick.getSettleAmt());
            row.set("asst_exchangerate", pick.getBill().getBigDecimal("exchangerate"));
            rows.add(row);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static Set<Long> getSettleRecordIds(Long[] mainIds, Long[] asstIds, boolean isPaid) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject record : SettleRecordTestHelper.loadData(mainIds, asstIds, isPaid)) {
            ids.add(record.getLong("id"));
        }
        return ids;
    }
}
