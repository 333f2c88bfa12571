/* Replacement for the shared AR/AP module's handling of payments (cas_paybill) and paid bills
 * (ap_paidbill) in settlements: loading them and their rows (entry, e_unsettledamt) as settle rows
 * that, paid to the customer, raise what the customer owes; their settled amounts are written back
 * by CommonSettleServiceHelper. */
package kd.fi.arapcommon.service.helper;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayBillHandleHelper {

    public static DynamicObject[] load(String entity, Set<Long> ids) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("id", "in", ids)}, "bizdate");
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return CommonSettleServiceHelper.getListVO(assts, 1);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.disposeByAsstBill(entryList, scheme);
    }
}
