/* Replacement for the shared AR/AP module's voucher write-back: when the host makes or deletes
 * vouchers for bills, it marks each bill as having a voucher (isvoucher) or not, and saves it. */
package kd.fi.arapcommon.writeback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractDapVoucherWriteBack {

    public void writeBack(VoucherOperation op, String billEntityNo, Map<Long, Voucher> vchMap) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(vchMap.keySet().toArray(), new MainEntityType(billEntityNo));
        for (DynamicObject bill : bills) {
            bill.set("isvoucher", op == VoucherOperation.Create);
        }
        SaveServiceHelper.save(bills);
    }
}
