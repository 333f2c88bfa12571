/* Replacement for the shared AR/AP module's handling of receipts (cas_recbill) and advance receipts
 * (ar_receivedbill) in settlements: loading them and their rows (entry, e_unsettledamt) as settle
 * rows that lower what the customer owes; their settled amounts are written back by
 * CommonSettleServiceHelper. */
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class RecBillHandlerHelper {

    public static DynamicObject[] load(String entity, QFilter[] filter) {
        return BusinessDataServiceHelper.load(entity, "id", filter, "bizdate");
    }

    public static DynamicObject[] loadRec(QFilter[] filter) {
        return load("cas_recbill", filter);
    }

    public static DynamicObject[] loadReced(QFilter[] filter) {
        return load("ar_receivedbill", filter);
    }

    /** The receipts and advance receipts of the ids. */
    public static DynamicObject[] loadRecById(List<Object> ids) {
        QFilter[] filter = new QFilter[]{new QFilter("id", "in", ids)};
        DynamicObject[] recs = loadRec(filter);
        DynamicObject[] receds = loadReced(filter);
        DynamicObject[] all = new DynamicObject[recs.length + receds.length];
        System.arraycopy(recs, 0, all, 0, recs.length);
        System.arraycopy(receds, 0, all, recs.length, receds.length);
        return all;
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return CommonSettleServiceHelper.getListVO(assts, -1);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.disposeByAsstBill(entryList, scheme);
    }

    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details) {
        CommonSettleServiceHelper.processBillByDetailParam(param, bills, details);
    }
}
