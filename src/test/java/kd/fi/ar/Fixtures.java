package kd.fi.ar;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Json;
import kd.bos.host.Store;

public class Fixtures {

    /** Saves an object of the entity written as JSON (single quotes) and gives it. */
    public static DynamicObject save(String entity, String json) {
        DynamicObject obj = Json.toObject(entity, JSON.parseObject(json));
        Store.save(obj);
        return obj;
    }
}
