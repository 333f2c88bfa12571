/* Replacement for the shared AR/AP module's check of a revenue verify record (ar_revcrm_verifyrecord)
 * before its bills are unaudited. */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArRevUnVerifyValidatorHelper {

    /**
     * True when the record may be undone: it has no voucher, no row of it was red-flushed
     * (e_hadwrittenoff) or made by red-flushing (e_iswrittenoff), and no revenue-confirmation
     * adjustment bill it made (entry.revbillid) has a voucher.
     */
    public static boolean unVerifyValidator(DynamicObject record) {
        if (record.getBoolean("isvoucher")) {
            return false;
        }
        List<Long> revBillIds = new ArrayList<>();
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            if (row.getBoolean("e_hadwrittenoff") || row.getBoolean("e_iswrittenoff")) {
                return false;
            }
            if (row.getLong("revbillid") != 0L) {
                revBillIds.add(row.getLong("revbillid"));
            }
        }
        return revBillIds.isEmpty() || !QueryServiceHelper.exists("ar_revcfmbill",
                new QFilter[]{new QFilter("id", "in", revBillIds), new QFilter("isvoucher", "=", Boolean.TRUE)});
    }
}
