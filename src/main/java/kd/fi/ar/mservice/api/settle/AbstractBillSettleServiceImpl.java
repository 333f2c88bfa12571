/*
 * Adapts the shared settle template to this app's bills. Main and assistant bills are loaded by
 * id. A helper picked from the bills' entity cuts them to the settle details, and a second entity
 * switch turns them into settle rows. The settle model comes from the org's AR settle parameter.
 * Subclasses supply the main entity, the assistant entity and the settle service.
 */
package kd.fi.ar.mservice.api.settle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * The open settle services of this app on AR finance bills, receipts, payments and AP bills: each
 * side's bills loaded by id from its entity, cut to the named amounts and made settle rows by the
 * helper of that kind of bill; the settle model is the org's AR parameter. The subclass names the
 * two entities and the settle service.
 */
public abstract class AbstractBillSettleServiceImpl extends AbstractSettleService {

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds) {
        return load(getMainEntity(), billIds);
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds) {
        // The assistant entity is read from the request parameter, not from getAsstEntity, so each
        // request chooses which entity the assistant ids load from.
        return load(param.getAsstEntity(), billIds);
    }

    private static DynamicObject[] load(String entity, Set<Long> billIds) {
        return BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(entity));
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        process(assignSettleParam, bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        process(assignSettleParam, bills, detailParamList, settleModel);
    }

    private static void process(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details, int settleModel) {
        // The first bill's entity decides for the whole array. AR finance bills go to their own
        // helper, the only one given settleModel. Any other entity, and an empty array, go to the
        // common helper; for example, receipts ignore settleModel.
        if (bills.length > 0 && "ar_finarbill".equals(bills[0].getDataEntityType().getName())) {
            FinArBillHandleHelper.processBillByDetailParam(param, bills, details, settleModel);
        } else {
            CommonSettleServiceHelper.processBillByDetailParam(param, bills, details);
        }
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return rows(bills, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return rows(bills, scheme);
    }

    private static List<BillSettleVO> rows(DynamicObject[] bills, SettleSchemeVO scheme) {
        // An empty array maps to the empty case and returns a new empty list before any helper
        // runs; otherwise the first bill's entity name picks the row builder for all bills.
        String entity = bills.length == 0 ? "" : bills[0].getDataEntityType().getName();
        switch (entity) {
            case "":
                return new ArrayList<>();
            case "ar_finarbill":
                return FinArBillHandleHelper.getMainListVO(bills, scheme);
            case "cas_recbill":
            case "ar_receivedbill":
                return RecBillHandlerHelper.getAsstListVO(bills);
            case "ap_finapbill":
                return CommonSettleServiceHelper.getListVO(bills, -1);
            default:
                // Any entity not listed above, such as cas_paybill, falls to the payment helper.
                return PayBillHandleHelper.getAsstListVO(bills);
        }
    }

    @Override
    protected int getSettleModel(String entity, long orgId) {
        // The entity argument is not used; the model always comes from the org's AR settle
        // parameter.
        return ArApHelper.getArSettleParam(orgId);
    }
}
