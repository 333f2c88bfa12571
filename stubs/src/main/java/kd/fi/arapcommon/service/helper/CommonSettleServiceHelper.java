/* Replacement for the shared AR/AP module's settlement service helper: the switch by which every
 * settlement record must be red-flushed before its bill may be unaudited (the setting
 * "isRedAllSettleRecord", see StdConfig); the settle mutex of bills held for a transaction. */
package kd.fi.arapcommon.service.helper;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.util.StdConfig;

public class CommonSettleServiceHelper {

    public static boolean isRedAllSettleRecord() {
        return "true".equals(StdConfig.get("isRedAllSettleRecord"));
    }

    /**
     * Takes the settle mutex of each bill of the entity until the thread's current transaction ends
     * (without one, the bills are only checked). A bill held by another settlement fails at once,
     * or after waiting up to 30 seconds when isWait.
     */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean isWait) {
        TXHandle tx = TXHandle.current();
        for (Long billId : billIds) {
            DLock lock = DLock.create("settle/" + entity + "/" + billId);
            if (!lock.tryLock(isWait ? 30000L : 0L)) {
                throw new KDBizException(ResManager.loadKDString("单据正在结算，请稍后再试。",
                        "CommonSettleServiceHelper_0", "fi-arapcommon", new Object[0]));
            }
            if (tx == null) {
                lock.unlock();
            } else {
                tx.whenEnded(lock::unlock);
            }
        }
    }
}
