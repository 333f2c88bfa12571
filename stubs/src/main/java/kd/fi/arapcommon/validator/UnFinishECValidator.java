/* Replacement for the shared AR/AP module's validator that refuses bills which an unfinished
 * distributed transaction still holds (see the host's TxCheckUtil). */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

public class UnFinishECValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> keys = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            keys.add(String.valueOf(dataEntity.getBillPkId()));
            keys.add(getEntityKey() + "#" + dataEntity.getBillPkId());
        }
        List<String> locked = TxCheckUtil.getLocked(keys);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (locked.contains(String.valueOf(dataEntity.getBillPkId()))
                    || locked.contains(getEntityKey() + "#" + dataEntity.getBillPkId())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("%s：存在未完成的分布式事务，请稍后再试。",
                        "UnFinishECValidator_0", "fi-arapcommon", dataEntity.getBillNo()));
            }
        }
    }
}
