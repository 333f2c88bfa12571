/* Replacement for the shared AR/AP module's open settle service: a settlement asked for by another
 * app. Bills not assigned (NoAssignSettleParam) settle whatever they have left, along links or core
 * bills when asked; assigned ones (AssignSettleParam) settle the amounts named for them. The bills'
 * settle locks are taken first (waiting when asked); what each side's bills are and how they are
 * loaded, cut to the named amounts and made rows is left to the subclass. */
package kd.fi.arapcommon.api.settle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleService implements ISettleService {

    @Override
    public void settle(BaseSettleParam param) {
        if (param.getAsstEntity() == null) {
            param.setAsstEntity(getAsstEntity());
        }
        int settleModel = getSettleModel(getMainEntity(), param.getOrgId());
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(param.getSettleType()));
        scheme.setSettleEntryParam(settleModel);
        Set<Long> mainIds;
        Set<Long> asstIds;
        boolean lockWait = false;
        if (param instanceof AssignSettleParam) {
            mainIds = ids(((AssignSettleParam) param).getMainDetails());
            asstIds = ids(((AssignSettleParam) param).getAsstDetails());
        } else {
            NoAssignSettleParam noAssign = (NoAssignSettleParam) param;
            mainIds = noAssign.getMainBillIds();
            asstIds = noAssign.getAsstBillIds();
            lockWait = noAssign.isLockWait();
            scheme.setOnlyByBotp(noAssign.isOnlyByBotp());
            scheme.setOnlyByCoreBill(noAssign.isOnlyByCoreBill());
            scheme.setConfirmLogo(noAssign.isConfirmLogo());
        }
        CommonSettleServiceHelper.settleAddMutexCtrl(mainIds, getMainEntity(), asstIds, param.getAsstEntity(), lockWait);
        try {
            DynamicObject[] mains = getMainBills(param, mainIds);
            DynamicObject[] assts = getAsstBills(param, asstIds);
            if (param instanceof AssignSettleParam) {
                AssignSettleParam assign = (AssignSettleParam) param;
                processMainBillByDetailParam(assign, mains, assign.getMainDetails(), settleModel);
                processAsstBillByDetailParam(assign, assts, assign.getAsstDetails(), settleModel);
            }
            getService().settleByVO(getMainSettleVOList(mains, scheme), getAsstSettleVOList(assts, scheme), scheme, param.getSettleType());
        } finally {
            CommonSettleServiceHelper.settleReleaseMutexCtrl();
        }
    }

    private static Set<Long> ids(List<SettleDetailParam> details) {
        Set<Long> ids = new HashSet<>();
        details.forEach(detail -> ids.add(detail.getBillId()));
        return ids;
    }

    protected abstract String getMainEntity();

    protected abstract String getAsstEntity();

    protected abstract DynamicObject[] getMainBills(BaseSettleParam param, Set<Long> billIds);

    protected abstract DynamicObject[] getAsstBills(BaseSettleParam param, Set<Long> billIds);

    /** Cuts each main bill's rows to the amounts named for it (settleModel 2: its plan rows). */
    protected abstract void processMainBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract void processAsstBillByDetailParam(AssignSettleParam assignSettleParam, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract AbstractSettleTemplate getService();

    /** The org's settle model: 1 by detail rows, 2 by plan rows. */
    protected abstract int getSettleModel(String entity, long orgId);
}
