/* Replacement for the shared AR/AP module's initialisation operation (finish: ar_init.submit,
 * reverse: ar_init.anticloseinit): of the init objects it is given, it carries out only those of
 * the pks its option names (variable pks, comma-joined), sets their isfinishinit to the option's
 * isFinish, saves them and gives the result message. */
package kd.fi.arapcommon.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InitializeOp extends ArapBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean isFinish = Boolean.parseBoolean(operateOption.getVariables().get("isFinish"));
        List<String> pks = Arrays.asList(operateOption.getVariables().get("pks").split(","));
        e.setDataEntities(Arrays.stream(e.getDataEntities()).filter(init -> pks.contains(String.valueOf(init.getPkValue())))
                .toArray(DynamicObject[]::new));
        for (DynamicObject init : e.getDataEntities()) {
            init.set("isfinishinit", isFinish);
        }
        SaveServiceHelper.save(e.getDataEntities());
        operationResult.setMessage(isFinish ? ResManager.loadKDString("结束初始化成功。", "InitializeOp_0", "fi-arapcommon")
                : ResManager.loadKDString("反结束初始化成功。", "InitializeOp_1", "fi-arapcommon"));
    }
}
