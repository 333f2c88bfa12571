/* Replacement for the shared AR/AP module's helper that runs operation "valid" on bills. */
package kd.fi.arapcommon.service.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ValidOperationServiceHelper {

    /** Runs "valid" on the bills; a failure becomes a KDBizException with the operation's message. */
    public static void valid(String entity, Object[] pkIds) {
        OperationResult result = OperationServiceHelper.executeOperate("valid", entity, pkIds, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("反审核失败, %s", "ValidOperationServiceHelper_0",
                    "fi-arapcommon", result.getMessage()));
        }
    }
}
