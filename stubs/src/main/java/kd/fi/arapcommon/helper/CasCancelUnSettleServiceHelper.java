/* Replacement for the shared AR/AP module's undo of settlements when cash management cancels
 * receipts: every settlement naming the receipts (cas_recbill) is undone on both sides. */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

public class CasCancelUnSettleServiceHelper {

    public static void cancelRec(List<Long> recBillIds) {
        CommonSettleServiceHelper.unSettleByBill("cas_recbill", new ArrayList<>(recBillIds));
    }
}
