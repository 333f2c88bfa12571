/* Replacement for the shared AR/AP module's check that no unfinished distributed transaction still
 * holds a bill of the operation (ECServiceHelper). */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

public class UnFinishECValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            ids.add(data.getBillPkId().toString());
        }
        Set<String> unfinished = ECServiceHelper.loadAllUnfinishedTxAndVerifyBillId(getEntityKey(), ids);
        for (ExtendedDataEntity data : dataEntities) {
            String id = data.getBillPkId().toString();
            if (unfinished.contains(id) || unfinished.contains(getEntityKey() + "#" + id)) {
                addErrorMessage(data, ResManager.loadKDString("单据%s存在未完成的分布式事务，不能操作，请在“分布式管理>分布式事务>事务查询”菜单查看相关信息。",
                        "UnFinishECValidator_0", "fi-arapcommon", data.getBillNo()));
            }
        }
    }
}
