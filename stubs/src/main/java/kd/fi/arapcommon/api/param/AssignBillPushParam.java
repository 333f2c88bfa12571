/* Replacement for the shared AR/AP module's parameter of a push from one source bill or entry. */
package kd.fi.arapcommon.api.param;

import java.util.List;
import java.util.Map;

public class AssignBillPushParam {
    private Long sourBillId;
    private Long sourBillEntryId;
    private String transferType;
    private Map<String, Object> tarFieldValueMap;
    private List<Map<String, Object>> tarInvEntrys;
    private Map<String, String> adjustPushArgsMap;

    public AssignBillPushParam(Long sourBillId) {
        this.sourBillId = sourBillId;
    }

    public Long getSourBillId() {
        return sourBillId;
    }

    public Long getSourBillEntryId() {
        return sourBillEntryId;
    }

    public void setSourBillEntryId(Long sourBillEntryId) {
        this.sourBillEntryId = sourBillEntryId;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public Map<String, Object> getTarFieldValueMap() {
        return tarFieldValueMap;
    }

    public void setTarFieldValueMap(Map<String, Object> tarFieldValueMap) {
        this.tarFieldValueMap = tarFieldValueMap;
    }

    public List<Map<String, Object>> getTarInvEntrys() {
        return tarInvEntrys;
    }

    public void setTarInvEntrys(List<Map<String, Object>> tarInvEntrys) {
        this.tarInvEntrys = tarInvEntrys;
    }

    public Map<String, String> getAdjustPushArgsMap() {
        return adjustPushArgsMap;
    }

    public void setAdjustPushArgsMap(Map<String, String> adjustPushArgsMap) {
        this.adjustPushArgsMap = adjustPushArgsMap;
    }
}
