/*
 * Validates and prepares adjustment pushes from receivable bills. checkParam first runs the parent
 * checks, then, for whole-bill pushes, requires each param's adjustment arguments, checks their
 * amount signs against the adjustment type, and stores them in pushArgsMap under the source bill
 * id. getPushArgsMap later reads that same instance map through a target bill's sourcebillid, so
 * it sees only what the latest checkParam stored. getPushParam builds a one-item param list from a
 * result map. The two-argument assignBillPush supplies this class's fixed rule id.
 */
package kd.fi.ar.mservice.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

public class FinArAdjustServiceImpl extends PushFinArBillServiceImpl {

    /**
     * Rule id that the two-argument assignBillPush passes to the parent.
     */
    private String adjustRuleId = "646772185041512448";

    /**
     * The adjustment arguments of every param that passes the checks, by its source bill id;
     * refilled by every checkParam call.
     */
    private Map<Long, Map<String, String>> pushArgsMap = new HashMap(8);

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        // The map is cleared only after the parent checks pass. If those checks throw, the entries
        // from the previous call stay in place.
        pushArgsMap.clear();
        // Entry-level pushes collect no arguments, so getPushArgsMap then yields empty maps.
        if (!assignEntry) {
            for (AssignBillPushParam param : paramList) {
                long sourceId = param.getSourBillId();
                Map adjustPushArgsMap = param.getAdjustPushArgsMap();
                if (adjustPushArgsMap == null) {
                    throw new KDBizException(ResManager.loadKDString("源单id为:%s，的应收单下推调整没有下推参数，请检查。", "FinArAdjustServiceImpl_0",
                            "fi-ar-mservice", new Object[]{sourceId}));
                }

                // isCheckAmtRules either throws or returns true, so every param that gets here is
                // kept.
                if (isCheckAmtRules(adjustPushArgsMap)) {
                    // If two params share a source bill id, the later param's arguments replace
                    // the earlier one's.
                    pushArgsMap.put(sourceId, adjustPushArgsMap);
                }
            }
        }
    }

    /**
     * Both amounts are parsed with BigDecimal, so a missing key or a non-numeric value throws
     * before any rule runs. Both amounts being zero is rejected. For buckle and rebate each amount
     * must be zero or negative, so amt -100 with tax 0 passes and amt 50 fails. For overdue each
     * amount must be zero or positive. Any other type only has to avoid the all-zero case.
     */
    public boolean isCheckAmtRules(Map<String, String> adjustPushArgsMap) {
        String adjustType = adjustPushArgsMap.get("adjusttype");
        BigDecimal adjusTtotalAmt = new BigDecimal(adjustPushArgsMap.get("adjusttotalamt"));
        BigDecimal adjusTtotalTaxAmt = new BigDecimal(adjustPushArgsMap.get("adjusttotaltaxamt"));

        //调整总金额和总税额都为空
        if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) == 0 && adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("调整总金额、调整总税额、不可都为空，请修改。", "FinArAdjustServiceImpl_1",
                    "fi-ar-mservice", new Object[0]));
        } else if ("buckle".equals(adjustType)
                || "rebate".equals(adjustType)) {
            // Only a strictly positive value is rejected, so zero is allowed here.
            if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为扣罚款/返利折扣，调整总金额必须为负数。", "FinArAdjustServiceImpl_2",
                        "fi-ar-mservice", new Object[0]));
            } else if (adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为“扣罚款”/“返利折扣”，“调整总税额”必须为负数。", "FinArAdjustServiceImpl_3",
                        "fi-ar-mservice", new Object[0]));
            }
        } else if ("overdue".equals(adjustType)) {
            // Only a strictly negative value is rejected, so zero is allowed here.
            if (adjusTtotalAmt.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为逾期利息，调整总金额必须为正数。", "FinArAdjustServiceImpl_4",
                        "fi-ar-mservice", new Object[0]));
            } else if (adjusTtotalTaxAmt.compareTo(BigDecimal.ZERO) < 0) {
                throw new KDBizException(ResManager.loadKDString("调整类型为逾期利息，调整总税额必须为正数。", "FinArAdjustServiceImpl_5",
                        "fi-ar-mservice", new Object[0]));
            }
        }

        return true;
    }

    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        return super.assignBillPush(sourEntity, paramList, adjustRuleId);
    }

    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        return super.assignBillPush(sourEntity, paramList, ruleId);
    }

    /**
     * Always returns a single-item list. If there is no "resultMap" entry, the param carries no
     * adjustment arguments, and a later whole-bill checkParam rejects it. The three amount and
     * type keys must be present, or toString throws NullPointerException.
     */
    public List<AssignBillPushParam> getPushParam(Map<String, Map<String, Object>> resultMap, Long sourBillId) {
        Map<String, Object> adjustMap = resultMap.get("resultMap");
        List<AssignBillPushParam> pushParamList = new ArrayList(2);
        AssignBillPushParam pushParam = new AssignBillPushParam(sourBillId);
        if (adjustMap != null) {
            Map<String, String> adjustPushArgsMap = new HashMap<>(4);
            adjustPushArgsMap.put("adjusttotalamt", adjustMap.get("adjusttotalamt").toString());
            adjustPushArgsMap.put("adjusttotaltaxamt", adjustMap.get("adjusttotaltaxamt").toString());
            adjustPushArgsMap.put("adjusttype", adjustMap.get("adjusttype").toString());

            Map<String, Object> extFiledsMap = resultMap.get("extFiledsMap");
            if (extFiledsMap != null && extFiledsMap.size() > 0) {
                // Extension fields are copied as strings, and null values are skipped. Because
                // they are put after the three core keys, an extension key with the same name
                // overwrites that key.
                for (Map.Entry<String, Object> entry : extFiledsMap.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    adjustPushArgsMap.put(key, value.toString());
                }
            }
            pushParam.setAdjustPushArgsMap(adjustPushArgsMap);
        }
        pushParamList.add(pushParam);
        return pushParamList;
    }

    /**
     * A bill whose source id was never stored gets a fresh empty map instead of null.
     */
    protected Map<String, String> getPushArgsMap(DynamicObject targetBill) {
        return pushArgsMap.getOrDefault(targetBill.getLong("sourcebillid"), new HashMap<>(1));
    }

}
