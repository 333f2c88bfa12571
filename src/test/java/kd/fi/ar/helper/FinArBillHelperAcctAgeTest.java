/*
 * Checks setAcctAgeCalcDate on a financial receivable sourced from an invoice that was itself
 * sourced from an estimated receivable. In an org whose ar_010 parameter is on, the account-age
 * date becomes the estimated bill's business date; otherwise it stays the receivable's own
 * bizdate. The orgParams map passed in is filled with the parameter value found for each org.
 */
package kd.fi.ar.helper;

import static kd.bos.dataentity.entity.DynamicObject.toDate;
import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class FinArBillHelperAcctAgeTest {

    @Test
    public void busBillDateCountsOnlyWithAr010() {
        Store.reset();
        // Only org 1 has ar_010 set; org 2 has no parameter row and is read as false.
        save("appparam", "{appid:'" + SystemParameterHelper.APPID + "',org:1,ar_010:true}");
        save("ar_busbill", "{id:30,bizdate:'2024-02-10'}");
        save("ar_invoice", "{id:20,sourcebilltype:'ar_busbill',sourcebillid:30}");
        Map<Long, Boolean> orgParams = new HashMap<>();
        // Org 1 expects 2024-02-10 from the estimated bill, and org 2 expects its own 2024-03-01.
        for (long org = 1; org <= 2; org++) {
            DynamicObject bill = save("ar_finarbill", "{org:{id:" + org + "},bizdate:'2024-03-01',sourcebilltype:'ar_invoice',sourcebillid:20}");
            FinArBillHelper.setAcctAgeCalcDate(bill, orgParams);
            assertEquals(toDate(org == 1 ? "2024-02-10" : "2024-03-01"), bill.getDate("acctagecalcdate"));
        }
        // One entry per org looked up, holding the value that decided its date.
        assertEquals(Map.of(1L, true, 2L, false), orgParams);
    }
}
