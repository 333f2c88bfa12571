/* Host stand-in: an error of an operation about one bill: a code (the validator or the service
 * that gave it) and the bill's primary key; its level is not kept, as nothing reads it. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private final String errorCode;
    private final Object pkValue;
    private String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
