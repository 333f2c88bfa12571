/*
 * Runs the execute services that match sales orders to receipt entries, and that undo the match,
 * by sending JSON strings and parsing the replies. Before each test, org 100 is marked as having
 * finished initialisation. Receipt 1 gets entry 11 of 100 (700 local at rate 7, all unsettled),
 * and receipt 2 gets entry 21 of 50 with no local amount. A partial match splits an entry; a full
 * match stamps it in place. A repeated uniqueId returns the stored reply, and unmatch is refused
 * once an entry is partly settled.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SalOrderMatchArReceiveServiceTest {
    private static final String ORG = "{org:{id:100},";

    @Before
    public void seed() {
        Store.reset();
        save("ar_init", ORG + "isfinishinit:true}");
        save("ar_receivedbill", ORG + "id:1,billstatus:'C',exchangerate:7,entry:[{id:11,e_amount:100,e_localamount:700,e_unsettledamt:100}]}");
        save("ar_receivedbill", ORG + "id:2,billstatus:'C',entry:[{id:21,e_amount:50,e_unsettledamt:50}]}");
    }

    static JSONObject call(String service, String json) {
        // The service takes and returns JSON text; the reply is parsed so success, message and
        // data can be read.
        return JSON.parseObject((String) DispatchServiceHelper.invokeBizService("fi", "ar", service, "execute", json));
    }

    /**
     * Sends one 'match' request; the uniqueId is what lets a repeat return the earlier result.
     */
    static JSONObject match(String id, String details) {
        return call("SalOrderMatchArReceiveService", "{operate:'match',uniqueId:'" + id + "',details:[" + details + "]}");
    }

    static String detail(long bill, long entry, int amt) {
        return "{billId:" + bill + ",billEntryId:" + entry + ",matchAmt:" + amt + ",sourceBillNo:'SO-1'}";
    }

    /**
     * Reloads the receipt through loadSingle, so each read sees what the services last saved; row
     * indexes the entry collection in its stored order.
     */
    static DynamicObject entry(long bill, int row) {
        return BusinessDataServiceHelper.loadSingle(bill, "ar_receivedbill").getDynamicObjectCollection("entry").get(row);
    }

    /**
     * Joins amount, local amount, unsettled amount, sales order number and match flag; a missing
     * value prints as "null".
     */
    static String amounts(DynamicObject e) {
        return e.get("e_amount") + " " + e.get("e_localamount") + " " + e.get("e_unsettledamt") + " " + e.get("e_corebillno") + " " + e.getBoolean("ismatchcorebill");
    }

    @Test
    public void matchSplitsAndStamps() {
        // Matches 40 of entry 11 and all 50 of entry 21.
        JSONObject result = match("U1", detail(1, 11, 40) + "," + detail(2, 21, 50));
        assertTrue(result.toJSONString(), result.getBooleanValue("success"));
        // Entry 11 is split: the old row keeps 60 (420.00 local at rate 7) unmatched, and a new
        // row holds 40 (280.00) stamped SO-1. Entry 21 matched in full is stamped in place, and
        // its local amount stays null.
        assertEquals("60 420.00 60 null false|40 280.00 40 SO-1 true|50 null 50 SO-1 true", amounts(entry(1, 0)) + "|" + amounts(entry(1, 1))
            + "|" + amounts(entry(2, 0)));
        // The reply carries the id of the new row made by the split.
        assertEquals(entry(1, 1).get("id"), result.getJSONArray("data").getJSONObject(0).getLong("newBillEntryId"));
        // the same uniqueId gives the stored result and changes nothing
        assertEquals(result.get("data"), match("U1", detail(1, 11, 40)).get("data"));
        // The repeat made no second split; bill 1 still has two rows.
        assertEquals(2, ((DynamicObject) entry(1, 0).getParent()).getDynamicObjectCollection("entry").size());
        // 120 exceeds what entry 11 has left, so the rule that unsettled ≥ match > 0 is reported.
        result = match("U2", detail(1, 11, 120));
        assertTrue(result.getString("message"), result.getString("message").contains("明细未结算金额≥匹配金额>0。"));
    }

    @Test
    public void validationCountsEveryStagedAmountAndRefusesZero() {
        // %s takes the request suffix and then the details.
        String validate = "{operate:'matchvalidate',uniqueId:'V%s',details:[%s]}";
        // Two validations of 40 each fit into 100, but a third would make 120, so earlier
        // validations count even though nothing was matched.
        assertTrue(call("SalOrderMatchArReceiveService", String.format(validate, 1, detail(1, 11, 40))).getBooleanValue("success"));
        assertTrue(call("SalOrderMatchArReceiveService", String.format(validate, 2, detail(1, 11, 40))).getBooleanValue("success"));
        assertFalse(call("SalOrderMatchArReceiveService", String.format(validate, 3, detail(1, 11, 40))).getBooleanValue("success"));
        // A match amount of 0 is refused.
        assertFalse(call("SalOrderMatchArReceiveService", String.format(validate, 4, detail(2, 21, 0))).getBooleanValue("success"));
    }

    @Test
    public void unmatchClearsCoreBill() {
        // Unmatch names only the bill and entry ids.
        String unmatch = "{operate:'unmatch',details:[{billId:2,billEntryId:21}]}";
        match("U1", detail(2, 21, 50));
        assertTrue(call("SalOrderUnMatchArReceiveService", unmatch).getBooleanValue("success"));
        // Amounts are untouched; the order number becomes an empty string (hence two spaces) and
        // the flag false.
        assertEquals("50 null 50  false", amounts(entry(2, 0)));
        // matched again, then partly settled: no unmatch
        match("U2", detail(2, 21, 50));
        DynamicObject e = entry(2, 0);
        // Settles 10 of the entry and saves the whole receipt, since the entry is stored as part
        // of its parent bill.
        e.set("e_settledamt", 10);
        Store.save((DynamicObject) e.getParent());
        // A partly settled entry cannot be unmatched, and its SO-1 stamp stays.
        assertTrue(call("SalOrderUnMatchArReceiveService", unmatch).getString("message").contains("明细未结算。"));
        assertEquals("SO-1", entry(2, 0).get("e_corebillno"));
    }
}
