/*
 * Settles bad-debt loss bills (ar_baddebtlossbill) as the main side against receipt bills
 * (cas_recbill) as the assistant side, by filling the hooks of AbstractSettleService. Each hook
 * hands loading, per-detail processing and settlement value-object building to
 * BaddebtLossSettleHelper for the main side or RecBillHandlerHelper for the assistant side. The
 * matching routine is a new BaddebtRecoverySettleService. The settle model comes from the AR
 * settle parameter of the organization.
 */
package kd.fi.ar.mservice.api.settle;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.ar.mservice.BaddebtRecoverySettleService;
import kd.fi.ar.mservice.helper.BaddebtLossSettleHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.AbstractSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description 坏账收回结算接口实现
 */
public class BaddebtRecoverySettleServiceImpl extends AbstractSettleService {

    @Override
    protected String getMainEntity() {
        return "ar_baddebtlossbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_recbill";
    }

    @Override
    protected DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds) {
        // Ids that match no bill do not appear in the result.
        QFilter filter = new QFilter("id", "in", billIds);
        return BaddebtLossSettleHelper.load(new QFilter[]{filter});
    }

    @Override
    protected DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds) {
        QFilter filter = new QFilter("id", "in", billIds);
        // The entity name comes from the param, not from this class's getAsstEntity.
        return RecBillHandlerHelper.load(param.getAsstEntity(), new QFilter[]{filter});
    }

    @Override
    protected void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        // The main-side helper receives the settle model.
        BaddebtLossSettleHelper.processBillByDetailParam(assignSettleParam, bills, detailParamList, settleModel);
    }

    @Override
    protected void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel) {
        // The settle model is not passed to the receipt-side helper.
        RecBillHandlerHelper.processBillByDetailParam(assignSettleParam, bills, detailParamList);
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return BaddebtLossSettleHelper.getMainListVO(bills,scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        // The scheme is used only for the main side and ignored here.
        return RecBillHandlerHelper.getAsstListVO(bills);
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new BaddebtRecoverySettleService();
    }

    @Override
    protected int getSettleModel(String entity, long orgId) {
        // The entity argument is ignored, so the model depends only on the organization.
        return ArApHelper.getArSettleParam(orgId);
    }
}
