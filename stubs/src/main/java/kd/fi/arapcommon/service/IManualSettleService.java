/* Replacement for the shared AR/AP module's manual settle service: a settlement of rows a user
 * picked, for the amounts typed; with the keys of the receivable rows at each entry level
 * (1 detail rows, 2 plan rows), the loading of the counterpart bills and the split of rows by sign. */
package kd.fi.arapcommon.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;

public interface IManualSettleService {

    void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param);

    default String getArEntryKey(int settleEntryParam) {
        return settleEntryParam == 2 ? "planentity" : "entry";
    }

    default String getArEntryUnLockKey(int settleEntryParam) {
        return settleEntryParam == 2 ? "unplanlockamt" : "e_unlockamt";
    }

    /** The amount a settlement takes from each row. */
    default String getArEntryAmtKey(int settleEntryParam) {
        return settleEntryParam == 2 ? "unplansettleamt" : "e_unsettleamt";
    }

    default DynamicObject[] reloadPayArr(Set<Long> ids) {
        return PayBillHandleHelper.load("cas_paybill", ids);
    }

    default DynamicObject[] reloadPaidArr(Set<Long> ids) {
        return PayBillHandleHelper.load("ap_paidbill", ids);
    }

    default DynamicObject[] reloadRecArr(Set<Long> ids) {
        return RecBillHandlerHelper.loadRec(new QFilter[]{new QFilter("id", "in", ids)});
    }

    default DynamicObject[] reloadRecedArr(Set<Long> ids) {
        return RecBillHandlerHelper.loadReced(new QFilter[]{new QFilter("id", "in", ids)});
    }

    default List<BillSettleVO> getPositiveList(List<BillSettleVO> list) {
        return list.stream().filter(vo -> vo.getEntryUnSettleAmt().signum() > 0).collect(Collectors.toList());
    }

    default List<BillSettleVO> getNegativeList(List<BillSettleVO> list) {
        return list.stream().filter(vo -> vo.getEntryUnSettleAmt().signum() < 0).collect(Collectors.toList());
    }
}
