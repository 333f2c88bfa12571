/* Replacement for the shared AR/AP module's scene-test loading of the settle records (ar_settlerecord)
 * between main bills and payments, or paid bills when isPaid. */
package kd.fi.arapcommon.unittest.framework.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SettleRecordTestHelper {

    public static DynamicObject[] loadData(Long[] mainIds, Long[] asstIds, boolean isPaid) {
        return BusinessDataServiceHelper.load("ar_settlerecord", "id", new QFilter[]{new QFilter("mainbillid", "in", mainIds),
                new QFilter("entry.billid", "in", asstIds), new QFilter("entry.e_billentity", "=", asstEntity(isPaid))});
    }

    public static String asstEntity(boolean isPaid) {
        return isPaid ? "ap_paidbill" : "cas_paybill";
    }
}
