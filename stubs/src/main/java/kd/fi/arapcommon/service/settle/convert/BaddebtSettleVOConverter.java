/* Replacement for the shared AR/AP module's converter of bad-debt loss bills (ar_baddebtlossbill) to
 * settle rows: their plan rows (planentry, p_unsettleamt) when the scheme settles by plan (2), their
 * detail rows (entry, e_unsettleamt) otherwise; a loss is owed by the customer, as a receivable. */
package kd.fi.arapcommon.service.settle.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class BaddebtSettleVOConverter {

    public static List<BillSettleVO> convert2VO(DynamicObject[] bills, SettleSchemeVO scheme) {
        boolean plan = scheme.getSettleEntryParam() == 2;
        return CommonSettleServiceHelper.getListVO(bills, plan ? "planentry" : "entry", plan ? "p_unsettleamt" : "e_unsettleamt", plan ? 2 : 1, 1);
    }
}
