package kd.fi.ar.validator;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Seeds the store from lenient JSON arrays and runs bound operations. */
class Fx {

    @SuppressWarnings("unchecked")
    static void save(String entity, String json) {
        for (Object obj : JSON.parseArray(json)) {
            Store.save(Json.toObject(entity, (Map<String, Object>) obj));
        }
    }

    /** The ids the operation carried out, then its errors as "id: message". */
    static String run(String op, String entity, Object... ids) {
        var result = OperationServiceHelper.executeOperate(op, entity, ids, OperateOption.create());
        return result.getSuccessPkIds() + " " + result.getAllErrorOrValidateInfo();
    }
}
