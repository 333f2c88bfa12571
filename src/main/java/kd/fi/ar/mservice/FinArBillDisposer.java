package kd.fi.ar.mservice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the locked amounts of an AR finance bill (an AR refund) in step with the payment bills made
 * from it (sourcebillid): what the unpaid ones are to pay (e_payableamt) is locked on the bill's
 * rows in order, on top of what is settled.
 */
public class FinArBillDisposer {

    /** The payment bill, in the status given, is counted with the others made from the same bill. */
    public void dispose(DynamicObject payBill, BillStatus status) {
        relock(payBill.getLong("sourcebillid"), payBill.getLong("id"),
                status == BillStatus.D ? BigDecimal.ZERO : payable(payBill));
    }

    /** The payment bill is deleted: what it was to pay is no longer locked. */
    public void dispose4Delete(DynamicObject payBill) {
        relock(payBill.getLong("sourcebillid"), payBill.getLong("id"), BigDecimal.ZERO);
    }

    private void relock(long arBillId, long payBillId, BigDecimal pending) {
        DynamicObject arBill = BusinessDataServiceHelper.loadSingle(arBillId, "ar_finarbill");
        if (arBill == null) {
            return;
        }
        for (DynamicObject other : BusinessDataServiceHelper.load("cas_paybill", "id,entry.e_payableamt", new QFilter[]{
                new QFilter("sourcebillid", "=", arBillId), new QFilter("id", "!=", payBillId), new QFilter("billstatus", "!=", "D")})) {
            pending = pending.add(payable(other));
        }
        for (DynamicObject row : arBill.getDynamicObjectCollection("entry")) {
            BigDecimal settled = row.getBigDecimal("e_settledamt");
            BigDecimal open = row.getBigDecimal("e_recamount").subtract(settled);
            BigDecimal cur = pending.min(open.abs());
            pending = pending.subtract(cur);
            row.set("e_lockedamt", settled.add(open.signum() < 0 ? cur.negate() : cur));
            row.set("e_unlockamt", row.getBigDecimal("e_recamount").subtract(row.getBigDecimal("e_lockedamt")));
        }
        SaveServiceHelper.save(new DynamicObject[]{arBill});
    }

    private static BigDecimal payable(DynamicObject payBill) {
        BigDecimal payable = BigDecimal.ZERO;
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            payable = payable.add(row.getBigDecimal("e_payableamt"));
        }
        return payable;
    }
}
