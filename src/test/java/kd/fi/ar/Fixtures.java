package kd.fi.ar;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Fixtures {

    /** Saves an object of the entity written as JSON (single quotes) and gives it. */
    public static DynamicObject save(String entity, String json) {
        DynamicObject obj = Json.toObject(entity, JSON.parseObject(json));
        Store.save(obj);
        return obj;
    }

    /** Runs the bound operation: the ids it carried out, then its errors as "id: message". */
    public static String run(String op, String entity, Object... ids) {
        var result = OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
        return result.getSuccessPkIds() + " " + result.getAllErrorOrValidateInfo();
    }

    /** The object's values of the fields (space-separated; "ref.field" reads a reference's field), joined by spaces. */
    public static String values(DynamicObject obj, String fields) {
        return Arrays.stream(fields.split(" ")).map(field -> String.valueOf(obj.get(field))).collect(Collectors.joining(" "));
    }
}
