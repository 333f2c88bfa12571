/* Replacement for the shared AR/AP module's sync of AR data to supply-chain bills: adds each revenue
 * confirmation parameter (see ArApProcessParamsHelper) to the AR-confirmed quantity, base quantity and
 * amount (arconfirmqty, arconfirmbaseqty, arconfirmamt) of its core bill's entry row in the store; a
 * core bill not in the store is passed over. */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

public class Settle4ScmcHelper {

    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            DynamicObject bill = Store.get((String) param.get("billentity"), param.get("billid"));
            if (bill == null) {
                continue;
            }
            for (Object value : bill.getValues().values()) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        if (row.getLong("id") == (Long) param.get("entryid")) {
                            add(row, "arconfirmqty", param.get("qty"));
                            add(row, "arconfirmbaseqty", param.get("baseqty"));
                            add(row, "arconfirmamt", param.get("amount"));
                        }
                    }
                }
            }
            Store.save(bill);
        }
    }

    private static void add(DynamicObject row, String field, Object value) {
        row.set(field, row.getBigDecimal(field).add((BigDecimal) value));
    }
}
