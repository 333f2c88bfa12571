/*
 * Validates verify records before their inventory cost is fetched. A first pass flags records that
 * already have a voucher or whose verifyrelation is salself or arfinself. A second pass groups
 * every record id by its main bill id, with one billdate per main bill, for a single batch call to
 * VerifyServiceHelper. A third pass flags each non-kit record for which that call returned no
 * cost. Records flagged in the first pass still go through the cost check, so one record can get
 * several messages.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;

/**
 * 获取成本按钮校验
 */
public class VerifyInventoryCostValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            boolean voucher = entity.getBoolean("isvoucher");
            // The checks are independent ifs rather than else-ifs, so a vouchered salself record
            // gets two messages.
            if (voucher) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("核销记录已生成凭证，无法获取成本。", "VerifyInventoryCostValidator_0",
                                "fi-ar-opplugin"));
            }
            String verifyRelation = entity.getString("verifyrelation");
            if ("salself".equals(verifyRelation)){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("核销关系为出库红冲的核销记录，不允许获取成本。", "VerifyInventoryCostValidator_1",
                                "fi-ar-opplugin"));
            }
            if ("arfinself".equals(verifyRelation)){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("核销关系为收入确认红冲的核销记录，不允许获取成本。", "VerifyInventoryCostValidator_2",
                                "fi-ar-opplugin"));
            }
        }

        Map<Long, List<Long>> mainId2VrIdMap = new HashMap<>(16);
        Map<Long, Date> mainBizDateMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long id = data.getLong("id");

            Long mainBillId = data.getLong("billid");
            // When several records share a main bill, the billdate of the last one read is kept.
            mainBizDateMap.put(mainBillId, data.getDate("billdate"));
            List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
            if (verifyRds == null) {
                verifyRds = new ArrayList<>(16);
                verifyRds.add(id);
                mainId2VrIdMap.put(mainBillId, verifyRds);
            } else {
                verifyRds.add(id);
            }
        }
        //获取存货成本
        Map<Long, BigDecimal> costMap = VerifyServiceHelper.getBaseUnitActualCostByBatch(mainId2VrIdMap, mainBizDateMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            long verifyRecordId = entity.getLong("id");
            // containsProperty guards entity types without a producttype field; kit parent records
            // skip the missing-cost check.
            if (entity.containsProperty("producttype") && "kitparent".equals(entity.getString("producttype"))) {
                //套件不校验是否获取成本
                continue;
            }
            BigDecimal inventoryCost = costMap.get(verifyRecordId);
            // Only a null cost produces the message asking the user to run outbound costing first;
            // a zero cost is present and passes.
            if (inventoryCost == null) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("请进行出库核算后再尝试获取成本。", "VerifyInventoryCostValidator_3",
                                "fi-ar-opplugin"));
            }
        }
    }
}
