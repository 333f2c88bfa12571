/* Stand-in for the supply-chain common app's charge-against service (mpscmm/mscommon
 * ChargeAgainstRecordImpl): charges off write-off records when the bill they belong to is reversed. Each
 * record is marked ischargeoff and gets a red record (srcrecordid = the record) on the reversing bill,
 * found through caBillIdMapping, with the inventory cost negated. */
package kd.bos.host.apps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChargeAgainstRecordImpl {

    public void chargeAgainstRecord(Map<Object, Object> params) {
        String entity = (String) params.get("recordType");
        Map<?, ?> billIdMapping = (Map<?, ?>) params.get("caBillIdMapping");
        for (Object pk : (List<?>) params.get("recordPk")) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (record == null || record.getBoolean("ischargeoff")) {
                throw new IllegalStateException(entity + " " + pk + " is missing or already charged off");
            }
            DynamicObject red = BusinessDataServiceHelper.newDynamicObject(entity);
            for (String field : new String[]{"org", "billid", "billentryid", "billtype", "billno", "producttype"}) {
                red.set(field, record.get(field));
            }
            red.set("srcrecordid", pk);
            red.set("ischargeoff", Boolean.TRUE);
            red.set("bookdate", params.get("caDate"));
            red.set("bizdate", params.get("bizDate"));
            red.set("remark", params.get("remark"));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                DynamicObject redEntry = red.getDynamicObjectCollection("entry").addNew();
                Object billId = entry.get("e_billid");
                redEntry.set("e_billid", billIdMapping.containsKey(billId) ? billIdMapping.get(billId) : billId);
                redEntry.set("e_billtype", params.get("caBillType"));
                redEntry.set("e_inventorycost", entry.getBigDecimal("e_inventorycost").negate());
            }
            record.set("ischargeoff", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{record, red});
        }
    }
}
