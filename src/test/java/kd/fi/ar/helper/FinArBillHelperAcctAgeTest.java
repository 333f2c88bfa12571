package kd.fi.ar.helper;

import static kd.bos.dataentity.entity.DynamicObject.toDate;
import static kd.fi.ar.helper.RevcfmWriteOffVerifyTest.save;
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
        save("appparam", "appid", SystemParameterHelper.APPID, "org", 1L, "ar_010", true);
        save("ar_busbill", "id", 30L, "bizdate", toDate("2024-02-10"));
        save("ar_invoice", "id", 20L, "sourcebilltype", "ar_busbill", "sourcebillid", 30L);
        Map<Long, Boolean> orgParams = new HashMap<>();
        for (long org = 1; org <= 2; org++) {
            DynamicObject bill = save("ar_finarbill", "org", save("bos_org", "id", org), "bizdate", toDate("2024-03-01"),
                    "sourcebilltype", "ar_invoice", "sourcebillid", 20L);
            FinArBillHelper.setAcctAgeCalcDate(bill, orgParams);
            assertEquals(toDate(org == 1 ? "2024-02-10" : "2024-03-01"), bill.getDate("acctagecalcdate"));
        }
        assertEquals(Map.of(1L, true, 2L, false), orgParams);
    }
}
