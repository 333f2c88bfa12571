/* Replacement for the shared AR/AP module's operation plug-in that undoes settlements: on settle
 * records (ar_settlerecord.unsettle) it undoes the records; on an operation that takes back what a
 * bill settled (ar_finarbill.unaudit, cas_paybill.cancelpay) it undoes that bill's share of every
 * settle record naming it. It runs after the operation's own effect. */
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

public class UnSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if (bills.length == 0) {
            return;
        }
        String entity = bills[0].getDataEntityType().getName();
        if ("ar_settlerecord".equals(entity)) {
            CommonSettleServiceHelper.unSettle(bills);
        } else {
            CommonSettleServiceHelper.unSettleByBill(entity, ArApHelper.getPks(bills));
        }
    }
}
