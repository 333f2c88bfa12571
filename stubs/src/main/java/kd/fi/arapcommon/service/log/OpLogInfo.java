/* Replacement for the shared AR/AP module's operation-log record, as OpLogServiceHelper.addLog(OpLogInfo)
 * stores it: the bill, the operation, its description, whether the bill is read afresh. The log takes
 * the bill's entity, the current user and time itself, so those setters keep nothing. */
package kd.fi.arapcommon.service.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class OpLogInfo {
    private DynamicObject obj;
    private String opName;
    private Object opDescription;
    private boolean needReload;

    public OpLogInfo setObj(DynamicObject obj) {
        this.obj = obj;
        return this;
    }

    public OpLogInfo setOpName(String opName) {
        this.opName = opName;
        return this;
    }

    public OpLogInfo setOpDescription(Object opDescription) {
        this.opDescription = opDescription;
        return this;
    }

    public OpLogInfo setNeedReload(boolean needReload) {
        this.needReload = needReload;
        return this;
    }

    public OpLogInfo setClientIP(String clientIP) {
        return this;
    }

    public OpLogInfo setOpTime(Date opTime) {
        return this;
    }

    public OpLogInfo setEntity(String entity) {
        return this;
    }

    public OpLogInfo setSaveJson(boolean saveJson) {
        return this;
    }

    public OpLogInfo setUserID(long userID) {
        return this;
    }

    public OpLogInfo setIgnoreLogParam(boolean ignoreLogParam) {
        return this;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public String getOpName() {
        return opName;
    }

    public Object getOpDescription() {
        return opDescription;
    }

    public boolean isNeedReload() {
        return needReload;
    }
}
