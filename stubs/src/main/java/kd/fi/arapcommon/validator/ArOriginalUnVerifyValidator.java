/* Replacement for the shared AR/AP module's unverify check of invoicing write-off records: a record
 * whose written-off bills (entry.billid) an unfinished distributed transaction still holds is refused. */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

public class ArOriginalUnVerifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> billIds = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                billIds.add(String.valueOf(entry.getLong("billid")));
            }
        }
        List<String> locked = TxCheckUtil.getLocked(billIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                if (locked.contains(String.valueOf(entry.getLong("billid")))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("%s：单据%s存在未完成的分布式事务，无法反核销。",
                            "ArOriginalUnVerifyValidator_0", "fi-arapcommon",
                            dataEntity.getDataEntity().getString("billno"), entry.getString("billno")));
                    break;
                }
            }
        }
    }
}
