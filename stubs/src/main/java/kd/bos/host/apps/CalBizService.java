/* Stand-in for the cost accounting app's service (fi/cal CalBizService): on "SALEWRITEOFF" it takes the
 * receivable verify records into its sales write-off records (entity cal_salwfrecord, same ids), whose
 * inventory cost it fills in later. */
package kd.bos.host.apps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalBizService {

    public void doService(String type, Object param, DynamicObject[] verifyRecords) {
        if (!"SALEWRITEOFF".equals(type)) {
            throw new IllegalArgumentException("no cost accounting service " + type);
        }
        for (DynamicObject record : verifyRecords) {
            DynamicObject wf = BusinessDataServiceHelper.newDynamicObject("cal_salwfrecord");
            for (String field : new String[]{"id", "org", "billid", "billentryid", "billtype", "billno", "verifyqty"}) {
                wf.set(field, record.get(field));
            }
            wf.set("billdate", record.get("createtime"));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                DynamicObject wfEntry = wf.getDynamicObjectCollection("entry").addNew();
                for (String field : new String[]{"e_billid", "e_billentryid", "e_billno", "e_billtype"}) {
                    wfEntry.set(field, entry.get(field));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{wf});
        }
    }
}
