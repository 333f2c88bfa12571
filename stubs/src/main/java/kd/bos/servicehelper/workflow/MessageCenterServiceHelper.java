/* Host stand-in: the message center. Each message sent is stored as a "message" object (its fields as
 * MessageInfo gives them, the receivers as a JSON list); the reply tells whether all were kept and their ids. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static final String ENTITY = "message";

    public static Map<String, Object> batchSendMessages(List<MessageInfo> messages) {
        List<Object> ids = new ArrayList<>();
        for (MessageInfo message : messages) {
            DynamicObject stored = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            JSONObject fields = (JSONObject) JSON.toJSON(message);
            fields.forEach((field, value) -> stored.set(field.toLowerCase(), value instanceof List ? JSON.toJSONString(value) : value));
            SaveServiceHelper.save(new DynamicObject[]{stored});
            ids.add(stored.getPkValue());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", ids);
        return result;
    }
}
