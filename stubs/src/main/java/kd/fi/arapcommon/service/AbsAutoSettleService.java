/* Replacement for the shared AR/AP module's automatic settle service: what settles a bill on its
 * own when it is saved or audited, as the main side or as the assistant side, with the settle
 * locks of the bills taken first. */
package kd.fi.arapcommon.service;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbsAutoSettleService {

    public abstract void autoSettle(DynamicObject obj, boolean isMain);

    public abstract void batchAutoSettle(DynamicObject[] objs, boolean isMain);

    /** Settles bills given by ids; only services that settle so say how. */
    public void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme) {
        throw new UnsupportedOperationException(getClass().getName() + " settles no bills by ids");
    }

    /** Undoes the settlements of main bills; nothing unless the service says so. */
    protected void unSettle4Main(DynamicObject[] objs) {
    }

    public abstract AbstractSettleTemplate getSettleService(String settleRelation);

    /** Takes the settle locks of both sides' bills; fails at once when another settlement holds one. */
    protected void addSettleLock(DynamicObject[] mains, DynamicObject[] assts) {
        if (mains.length == 0 || assts.length == 0) {
            return;
        }
        CommonSettleServiceHelper.settleAddMutexCtrl(ids(mains), mains[0].getDataEntityType().getName(),
                ids(assts), assts[0].getDataEntityType().getName(), false);
    }

    private static Set<Long> ids(DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }
}
