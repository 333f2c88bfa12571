/*
 * Calls the RecBillListener business service through DispatchServiceHelper and through the
 * runner's service step. It checks how confirming receipts settles receivables and writes
 * journals, how cancelling undoes that and voids clearing bills, and how pay-bill saves and
 * deletes write locks back to their source receivable. seed makes receivables 1 and 2 (rows 11,
 * 21) and partial receipts 3 and 4 that name AR-1 and AR-2 as core bill. It also makes receipt 5
 * without those fields, and links AR-1 to receipt 3.
 */
package kd.fi.ar.mservice.settle;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.mservice.settle.SettleServicesTest.*;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Links;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;

public class RecBillListenerTest {
    /**
     * Every receipt row starts with 100 unsettled and 100 receivable.
     */
    private static final String REC = "e_unsettledamt:100,e_receivableamt:100";

    @Before
    public void seed() {
        Store.reset(); // org 1 never saved ar_013: it reads as its default
        for (int id = 1; id <= 2; id++) {
            save("ar_finarbill", "{id:" + id + ",billno:'AR-" + id + "',org:{id:1},billstatus:'C',entry:[{id:" + id + "1,e_recamount:100,e_unsettleamt:100,e_unlockamt:100}]}");
            // Used twice: as the head receivingtype and, prefixed with e_, as the row's
            // e_receivingtype.
            String part = "receivingtype:{ispartreceivable:true},";
            save("cas_recbill", "{id:" + (id + 2) + ",org:{id:1}," + part + "entry:[{" + REC + ",e_" + part
                + "e_settleorg:{id:1},e_corebilltype:'ar_finarbill',e_corebillno:'AR-" + id + "'}]}");
        }
        save("cas_recbill", "{id:5,entry:[{" + REC + "}]}");
        Links.add("ar_finarbill", 1, 11, "cas_recbill", 3, 12);
    }

    static void call(String method, Object arg) {
        DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener", method, arg);
    }

    /** AR-1 by its link to receipt 3, AR-2 by the core bill of receipt 4; 5 is not partial. */
    @Test
    public void confirmSettlesAndJournals() {
        call("rec", List.of(3L, 4L, 5L));
        // Both receivables drop to 0, receipts 3 and 4 to 0 while 5 stays 100, and two journals
        // are written.
        assertEquals("0 0|0 0 100|2", left("ar_finarbill", "entry.e_unsettleamt") + "|" + left("cas_recbill", "entry.e_unsettledamt")
            + "|" + Store.all("ar_journal").size());
    }

    @Test
    public void cancelUndoesAndVoidsClearing() {
        call("rec", List.of(3L, 4L));
        // An audited clearing bill made from receipt 3.
        save("ar_liquidation", "{id:9,billstatus:'C',entryentity:[{sourcebillid:3}]}");
        call("cancelRec", List.of(3L));
        // Cancelling receipt 3 restores AR-1 and receipt 3 to 100, leaves one journal, and moves
        // clearing 9 to status D.
        assertEquals("100 0|100 0 100|1|D", left("ar_finarbill", "entry.e_unsettleamt") + "|" + left("cas_recbill", "entry.e_unsettledamt")
            + "|" + Store.all("ar_journal").size() + "|" + Store.get("ar_liquidation", 9).get("billstatus"));
    }

    /** The runner's service step: small ids reach cancelRec as Longs, a pay bill written as JSON execute as a filled cas_paybill. */
    @Test
    public void serviceStepConvertsJsonArguments() {
        call("rec", List.of(3L));
        // [[3]] is one argument, a list holding 3.
        step("cancelRec", "[[3]]");
        // The info map carries _entity, so it is built as a cas_paybill and locks 30 on AR-1.
        step("execute", "[[{operate:'save',targetpk:6,info:{_entity:'cas_paybill',sourcebillid:1,entry:[{e_payableamt:30}]}}]]");
        // AR-1 is back to 100 after the cancel, and AR-2 was never confirmed here.
        assertEquals("100 100|30 0", left("ar_finarbill", "entry.e_unsettleamt") + "|" + left("ar_finarbill", "entry.e_lockedamt"));
    }

    static void step(String method, String args) {
        Runner.run(JSON.parseObject("{step:'service',cloud:'fi',app:'ar',service:'RecBillListener',method:'" + method + "',args:" + args + "}"));
    }

    @Test
    public void payBillWriteBack() {
        save("cas_paybill", "{id:6,sourcebillid:1,entry:[{e_payableamt:30}]}");
        save("cas_paybill", "{id:7,sourcebillid:1,entry:[{e_payableamt:20}]}");
        // Saving pay bill 6 puts 50 locked on AR-1, the 30 and 20 of both pay bills from it.
        call("execute", List.of(Map.of("operate", "save", "targetpk", 6L, "info", Store.get("cas_paybill", 6))));
        String saved = left("ar_finarbill", "entry.e_lockedamt");
        call("execute", List.of(Map.of("operate", "delete", "targetpk", 6L)));
        // After deleting 6, only bill 7's 20 stays locked.
        assertEquals("50 0|20 0", saved + "|" + left("ar_finarbill", "entry.e_lockedamt"));
    }
}
