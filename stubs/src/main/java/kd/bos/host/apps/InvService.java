/* Stand-in for the inventory app's service (scmc/im InvService): writes verified quantities onto the
 * rows of the sales outbound bills (im_saloutbill billentry: verifiedqty, unverifyqty, verifiedbaseqty,
 * unverifybaseqty) as receivables are verified against them or unverified. */
package kd.bos.host.apps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InvService {

    public void ARVerify(List<Map<String, Object>> disposeList) {
        dispose(disposeList, BigDecimal.ONE);
    }

    public void ARUnVerify(List<Map<String, Object>> disposeList) {
        dispose(disposeList, BigDecimal.ONE.negate());
    }

    private void dispose(List<Map<String, Object>> disposeList, BigDecimal sign) {
        for (Map<String, Object> row : disposeList) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.get("pk"), (String) row.get("entity"));
            if (bill == null) {
                throw new IllegalArgumentException("no " + row.get("entity") + " " + row.get("pk"));
            }
            BigDecimal qty = DynamicObject.toBigDecimal(row.get("verifyqty")).multiply(sign);
            BigDecimal baseQty = DynamicObject.toBigDecimal(row.get("verifybaseqty")).multiply(sign);
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (entry.getPkValue().equals(row.get("entrypk"))) {
                    entry.set("verifiedqty", entry.getBigDecimal("verifiedqty").add(qty));
                    entry.set("unverifyqty", entry.getBigDecimal("unverifyqty").subtract(qty));
                    entry.set("verifiedbaseqty", entry.getBigDecimal("verifiedbaseqty").add(baseQty));
                    entry.set("unverifybaseqty", entry.getBigDecimal("unverifybaseqty").subtract(baseQty));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
}
