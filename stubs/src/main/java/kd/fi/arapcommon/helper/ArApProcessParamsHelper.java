/* Replacement for the shared AR/AP module's builder of the parameters that sync revenue confirmations
 * to their core bills (sales orders): one map per confirmation entry row that names a core bill, with
 * its confirmed quantity, base quantity (quantity times e_unitcoefficient, when set) and amount, taken
 * back (negative) when the confirmation is undone (isAudit false). */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApProcessParamsHelper {

    public static void processRevcfmToSmParams(List<Map<String, Object>> params, DynamicObject[] bills, boolean isAudit) {
        BigDecimal sign = isAudit ? BigDecimal.ONE : BigDecimal.ONE.negate();
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (entry.getLong("e_corebillid") == 0L) {
                    continue;
                }
                BigDecimal qty = entry.getBigDecimal("e_confirmqty").multiply(sign);
                BigDecimal rate = entry.getBigDecimal("e_unitcoefficient");
                Map<String, Object> param = new HashMap<>();
                param.put("billentity", entry.getString("e_corebilltype"));
                param.put("billid", entry.getLong("e_corebillid"));
                param.put("entryid", entry.getLong("e_corebillentryid"));
                param.put("qty", qty);
                param.put("baseqty", rate.signum() == 0 ? qty : qty.multiply(rate));
                param.put("amount", entry.getBigDecimal("e_confirmamt").multiply(sign));
                params.add(param);
            }
        }
    }
}
