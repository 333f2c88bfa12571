/*
 * Tests the AR settlement services: manual receipt settlement, automatic settlement matched by
 * core bill or by link, and self offsets. It also covers the relation-keyed factory, settlement
 * from clearing bills, helper lookups, and the SDK settle hooks. The static helpers seed bills of
 * one shape and read back what each bill has left and which settle records were written. The other
 * settle tests import those helpers statically, and the store is emptied before each test here.
 */
package kd.fi.ar.mservice.settle;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.*;
import kd.fi.ar.mservice.appstart.ArAppStarter;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.fi.ar.ArInitializer;

public class SettleServicesTest {

    @Before
    public void reset() {
        Store.reset();
    }

    /** A bill of the entity, org 1, with one row (id ten times the bill's) holding amt left in the field. */
    static DynamicObject bill(String entity, long id, String field, int amt, String more) {
        // The row id is id followed by 0 (bill 2 has row 20). The head unsettleamount, the named
        // row field and e_unlockamt all start at amt, and more is spliced into the row.
        return save(entity, "{id:" + id + ",billno:'B" + id + "',org:{id:1},billstatus:'C',bizdate:'2024-01-0" + id % 9
                + "',unsettleamount:" + amt + ",entry:[{id:" + id + "0," + field + ":" + amt + ",e_unlockamt:" + amt + more + "}]}");
    }

    static DynamicObject ar(long id, int amt, String more) {
        // Receivable rows keep their balance in e_unsettleamt, cash bills in e_unsettledamt.
        return bill("ar_finarbill", id, "e_unsettleamt", amt, more);
    }

    static DynamicObject cash(String entity, long id, int amt, String more) {
        return bill(entity, id, "e_unsettledamt", amt, more);
    }

    /** What each bill of the entity has left, in id order. */
    static String left(String entity, String field) {
        StringBuilder text = new StringBuilder();
        // Ordered by id, so positions match bill ids. stripTrailingZeros prints 70.00 as 70, and
        // values are space-joined.
        for (DynamicObject row : QueryServiceHelper.query(entity, field, null, "id")) {
            text.append(row.getBigDecimal(field).stripTrailingZeros().toPlainString()).append(' ');
        }
        return text.toString().trim();
    }

    static String records() {
        StringBuilder text = new StringBuilder();
        for (DynamicObject record : Store.all("ar_settlerecord")) {
            // Each record prints as relation:amount, with the amount truncated to an int.
            text.append(record.getString("settlerelation")).append(':').append(record.getBigDecimal("totalsettleamt").intValue()).append(' ');
        }
        return text.toString().trim();
    }

    static DynamicObject[] rows(String... json) {
        DynamicObject[] rows = new DynamicObject[json.length];
        for (int i = 0; i < json.length; i++) {
            // Unsaved row objects, standing for the grid rows the manual service receives.
            rows[i] = kd.bos.host.Json.toObject("row", com.alibaba.fastjson.JSON.parseObject(json[i]));
        }
        return rows;
    }

    /**
     * Returns the message of a RuntimeException, or null when the run completes.
     */
    static String error(Runnable run) {
        try {
            run.run();
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    @Test
    public void manualReceiptSettlementOffsetsSelfFirstAndLeavesOtherOrgsRows() {
        ar(1, 100, "");
        ar(2, -30, "");
        String recType = ",e_settleorg:{id:1},e_receivingtype:{ispartreceivable:true}";
        cash("cas_recbill", 3, 100, recType);
        // Receipt 4 is settled by org 2, so the org-1 settlement leaves it alone.
        cash("cas_recbill", 4, 50, recType.replace("{id:1}", "{id:2}"));
        ManualSettleParam param = new ManualSettleParam();
        param.setOrgPk(1L);
        param.setSingleSettle(true);
        String asst = "{asst_billtype:'cas_recbill',asst_id:3,asst_cursettleamt:60,asst_exchangerate:1}";
        // With single settle, only the receivables offset each other: 30 of bill 1 against -30 of
        // bill 2, giving 70 and 0. Receipt 3 is untouched, and only arself:30 is recorded from
        // this call.
        new ArRecManualSettleService().manualSettle(rows("{id:1,curSettleAmt:30}", "{id:2,curSettleAmt:-30}"), rows(asst), param);
        assertEquals("70 0", left("ar_finarbill", "entry.e_unsettleamt"));
        param.setSingleSettle(false);
        param.setTotal(true);
        // In total mode bill 1 settles 60 against receipt 3: 70 becomes 10 and receipt 3 goes 100
        // to 40, while receipt 4 keeps 50.
        new ArRecManualSettleService().manualSettle(rows("{id:1,curSettleAmt:60,exchangerate:1}"),
                rows(asst, asst.replace("3", "4").replace("60", "50")), param);
        assertEquals("10 0", left("ar_finarbill", "entry.e_unsettleamt"));
        assertEquals("40 50", left("cas_recbill", "entry.e_unsettledamt"));
        assertEquals("arself:30 recsettle:60", records());
    }

    @Test
    public void autoSettlementMatchesReceiptsByCoreBillOrByLink() {
        ar(1, 100, ",e_corebillno:'SO-1',e_corebillentryseq:'1'");
        cash("cas_recbill", 3, 100, ",e_corebillno:'SO-1'");
        cash("cas_recbill", 4, 100, ",e_corebillno:'SO-2'");
        // Starting from the receivable, receipt 3 matches core bill SO-1 and receipt 4 (SO-2) does
        // not.
        new ArReceiveAutoSettleService().autoSettle(Store.get("ar_finarbill", 1L), true);
        assertEquals("0", left("ar_finarbill", "entry.e_unsettleamt"));
        assertEquals("0 100", left("cas_recbill", "entry.e_unsettledamt"));
        ar(2, 100, "");
        cash("cas_recbill", 5, 100, "");
        Links.add("ar_finarbill", 2, 20, "cas_recbill", 5, 50);
        // Starting from receipt 5, the link finds receivable 2, and both drop to 0.
        new ArReceiveAutoSettleService().autoSettle(Store.get("cas_recbill", 5L), false);
        assertEquals("0 0", left("ar_finarbill", "entry.e_unsettleamt"));
        assertEquals("0 100 0", left("cas_recbill", "entry.e_unsettledamt"));
        assertEquals("recsettle:100 recsettle:100", records());
    }

    @Test
    public void selfOffsetsSettlePositiveAgainstNegative() {
        ar(1, 100, "");
        ar(2, -30, "");
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        // The factory's arself service offsets 100 against -30, leaving 70 and 0.
        SettleServiceFactory.getService("arself").settle(new DynamicObject[]{Store.get("ar_finarbill", 1L)},
                new DynamicObject[]{Store.get("ar_finarbill", 2L)}, scheme, "auto");
        cash("cas_recbill", 3, 100, "");
        cash("cas_recbill", 4, -40, "");
        // Receipt 100 against -40 leaves 60 and 0.
        new RecSelfSettleService().autoSettle(new DynamicObject[]{Store.get("cas_recbill", 3L)}, new DynamicObject[]{Store.get("cas_recbill", 4L)});
        assertEquals("70 0", left("ar_finarbill", "entry.e_unsettleamt"));
        assertEquals("60 0", left("cas_recbill", "entry.e_unsettledamt"));
        assertEquals("arself:30 recself:40", records());
    }

    @Test
    public void factoryGivesAdaptersThatSettleByRelation() {
        ar(1, -100, "");
        cash("cas_paybill", 2, 100, "");
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        SettleServiceFactory.getService("arpaymentsettle").settle(new DynamicObject[]{Store.get("ar_finarbill", 1L)},
                new DynamicObject[]{Store.get("cas_paybill", 2L)}, scheme, "auto");
        assertEquals("0", left("ar_finarbill", "entry.e_unsettleamt"));
        assertEquals("0", left("cas_paybill", "entry.e_unsettledamt"));
        assertEquals("arpaysettle:-100", records());
        assertTrue(SettleServiceFactory.getService("recsettle") instanceof ArReceiveSettleService);
        assertTrue(SettleServiceFactory.getManualService("arpaysettle") instanceof ArPayManualSettleService);
        // The unknown key is put in front of the error text.
        assertEquals("nosuch对应的服务实现未找到。", error(() -> SettleServiceFactory.getService("nosuch")));
    }

    @Test
    public void clearingBillsSettleTheBillsTheyWereMadeFrom() {
        ar(1, 100, "");
        cash("ar_receivedbill", 2, 80, "");
        DynamicObject liq = save("ar_liquidation", "{id:7,billno:'L7',entryentity:[{id:70,sourcebillid:1,unsettleamt:100}]}");
        DynamicObject clearing = save("ar_liquidation", "{id:8,billno:'L8',sourcebilltype:'ar_receivedbill',entryentity:[{id:80,sourcebillid:2,unsettleamt:80}]}");
        // Liquidation 7 settles receivable 1 and clearing 8 settles received bill 2, each through
        // its sourcebillid.
        new LiquidationAutoSettleService().batchAutoSettle(new DynamicObject[]{liq}, false);
        new RecClearingAutoSettleService().autoSettle(clearing, false);
        assertEquals("0", left("ar_finarbill", "entry.e_unsettleamt"));
        assertEquals("0", left("ar_receivedbill", "entry.e_unsettledamt"));
        assertEquals("0 0", left("ar_liquidation", "entryentity.unsettleamt"));
        assertEquals("arliqsettle:100 recclearing:80", records());
        assertEquals("单据（编号：L7）已经生成未清项清理单，不能发起结算。",
                error(() -> new LiquidationAutoSettleService().batchAutoSettle(new DynamicObject[]{liq}, true)));
        clearing.set("sourcebilltype", "xx");
        // With sourcebilltype xx, the clearing bill no longer leads to a receipt, so settling
        // fails.
        assertEquals("数据错误，找不到未清项清理单与收款单或期初预收单的关联关系。", error(() -> new RecClearingAutoSettleService().autoSettle(clearing, false)));
    }

    @Test
    public void lookupsByCoreBillAndRelation() {
        List<DynamicObject> ars = List.of(ar(1, 100, ",e_corebillno:'SO-1',e_corebillentryseq:'1'"));
        cash("ar_receivedbill", 2, 50, ",e_corebillno:'SO-1'");
        // With no parameters the map is keyed 1; with ar_003 set to 2 for org 1 the key is 2, and
        // both list received bill 2.
        assertEquals("{1=[2]}", SettleServiceHelper.getRecedBillIdsByCoreBill(ars, new HashMap<>()).toString());
        Map<Long, Map<String, Object>> params = Map.of(1L, Map.of("ar_003", "2"));
        assertEquals("{2=[2]}", SettleServiceHelper.getRecedBillIdsByCoreBill(ars, params).toString());
        // recself names cas_recbill for both sides, and null gives an empty list.
        assertEquals("[cas_recbill, cas_recbill]", SettleServiceHelper.getEntityByRelation("recself").toString());
        assertEquals("[]", SettleServiceHelper.getEntityByRelation(null).toString());
    }

    @Test
    public void sdkHooksReachTheSettleServices() {
        // Starting the app binds the hooks without a full host boot.
        new ArAppStarter().start();
        ar(1, 100, "");
        cash("cas_recbill", 3, 100, "");
        // Receivable 1 and receipt 3 settle 100 each to 0.
        ArInitializer.arRecNoAssignSettle.accept(noAssign(1, 3));
        ar(2, 100, "");
        save("ap_finapbill", "{id:9,billno:'AP9',detailentry:[{id:90,unsettleamt:60,unlockamt:60}]}");
        AssignSettleParam assign = new AssignSettleParam(1L, "manual");
        assign.setSettleDetailType("byentry");
        assign.setMainDetails(List.of(new SettleDetailParam(2, 20, new BigDecimal(500))));
        assign.setAsstDetails(List.of(new SettleDetailParam(9, 90, new BigDecimal(60))));
        // 500 exceeds B2's 100 unsettled on row 20, so this is refused; the retry with 60 leaves
        // B2 at 40 and AP9 at 0.
        assertEquals("单据“B2”的允许结算金额小于指定的结算金额，请检查。", error(() -> ArInitializer.arApAssignSettle.accept(assign)));
        assign.setMainDetails(List.of(new SettleDetailParam(2, 20, new BigDecimal(60))));
        ArInitializer.arApAssignSettle.accept(assign);
        cash("cas_recbill", 4, 50, "");
        cash("cas_paybill", 6, 50, "");
        // Receipt 4 and pay bill 6 settle 50 each.
        ArInitializer.recPayNoAssignSettle.accept(noAssign(4, 6));
        cash("cas_recbill", 5, -30, "");
        cash("cas_recbill", 7, 30, "");
        // Receipt 7's 30 offsets receipt 5's -30.
        ArInitializer.recSelfNoAssignSettle.accept(noAssign(7, 5));
        // the assigned self-settle hook settles the amounts named: 30 of B2 against B8's -30
        ar(8, -30, "");
        AssignSettleParam self = new AssignSettleParam(1L, "manual");
        self.setSettleDetailType(SettleDetailTypeEnum.BYHEAD.getValue());
        self.setMainDetails(List.of(new SettleDetailParam(2, 0, new BigDecimal(30))));
        self.setAsstDetails(List.of(new SettleDetailParam(8, 0, new BigDecimal(-30))));
        ArInitializer.arSelfAssignSettle.accept(self);
        // Bills 1, 2 and 8: B2 goes 40 - 30 = 10 and B8 -30 to 0.
        assertEquals("0 10 0", left("ar_finarbill", "entry.e_unsettleamt"));
        assertEquals("0 0 0 0", left("cas_recbill", "entry.e_unsettledamt"));
        assertEquals("0", left("ap_finapbill", "detailentry.unsettleamt"));
        assertEquals("recsettle:100 arapsettle:60 recpaysettle:50 recself:30 arself:30", records());
    }

    static NoAssignSettleParam noAssign(long mainId, long asstId) {
        // An automatic no-assign parameter for org 1 with one main and one assistant bill id.
        NoAssignSettleParam param = new NoAssignSettleParam(1L, "auto");
        param.setMainBillIds(Set.of(mainId));
        param.setAsstBillIds(Set.of(asstId));
        return param;
    }
}
