/* Replacement for the shared AR/AP module's operation log: one stored "oplog" object per bill, with
 * the operation's name, the bill, the logged content as JSON, the user and the time. With
 * needReload the bill is read afresh from the store for its number. */
package kd.fi.arapcommon.service.helper;

import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.log.OpLogInfo;

public class OpLogServiceHelper {
    public static final String ENTITY = "oplog";

    public static void addLog(String opName, Object content, DynamicObject[] bills, boolean needReload) {
        String json = JSON.toJSONString(content);
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            DynamicObject source = needReload ? BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity) : bill;
            DynamicObject log = newLog(opName, entity, (source == null ? bill : source).getString("billno"), json);
            log.set("billid", bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    /** A new (unsaved) operation log of the bill, by the current user now. */
    public static DynamicObject newLog(String opName, String entity, String billNo, String content) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        log.set("opname", opName);
        log.set("entity", entity);
        log.set("billno", billNo);
        log.set("content", content);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        return log;
    }

    public static void addLog(OpLogInfo info) {
        addLog(info.getOpName(), info.getOpDescription(), new DynamicObject[]{info.getObj()}, info.isNeedReload());
    }
}
