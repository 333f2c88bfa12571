/* Replacement for the shared AR/AP module's error codes of the open APIs: a code and the start of the
 * message that the failing API gives. */
package kd.fi.arapcommon.ct.api;

import kd.bos.dataentity.resource.ResManager;

public enum ApiErrorCode {
    AR_WRITEOFF_002("AR_WRITEOFF_002", "财务应收单冲销失败：", "ApiErrorCode_0"),
    AR_UNWRITEOFF_003("AR_UNWRITEOFF_003", "财务应收单冲销单反审核失败：", "ApiErrorCode_1"),
    AR_ARINITSETTING_001("AR_ARINITSETTING_001", "应收初始化设置失败：", "ApiErrorCode_2");

    private final String code;
    private final String errorMsg;
    private final String resourceId;

    ApiErrorCode(String code, String errorMsg, String resourceId) {
        this.code = code;
        this.errorMsg = errorMsg;
        this.resourceId = resourceId;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMsg() {
        return ResManager.loadKDString(errorMsg, resourceId, "fi-arapcommon");
    }
}
