/*
 * Drives the services that push receivables out of other bills. These are credit transfer
 * (RecTransferService and the finArTransfer SDK hook), adjustment bills (FinArAdjustServiceImpl),
 * and the pushes and write-offs that ArInitializer hooks reach. seed rebuilds the store before
 * each test with two audited receivables and two business receivables whose bill and row ids are
 * fixed, so tests address them directly. row reads back the first entry row of a pushed or source
 * bill, and tests that use the hooks call Host.boot first so the hooks are bound.
 */
package kd.fi.ar.mservice.api.push;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Host;
import kd.bos.host.Json;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.mservice.RecTransferService;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.sdk.fi.ar.ArInitializer;

public class PushServicesTest {

    /**
     * One push parameter for a source bill, optionally narrowed to one entry row. It is wrapped in
     * an ArrayList because List.of is immutable and callers addAll further parameters.
     */
    static List<AssignBillPushParam> params(long billId, Long entryId) {
        AssignBillPushParam param = new AssignBillPushParam(billId);
        param.setSourBillEntryId(entryId);
        return new ArrayList<>(List.of(param));
    }

    /**
     * Looks in ar_finarbill first and falls back to ar_busbill; an id in neither makes the next
     * line throw a NullPointerException.
     */
    static String row(Object id, String fields) {
        DynamicObject bill = Store.get("ar_finarbill", id);
        bill = bill == null ? Store.get("ar_busbill", id) : bill;
        return values(bill.getDynamicObjectCollection("entry").get(0), fields);
    }

    @Before
    public void reset() {
        seed();
    }

    /** Receivables 1 and 2 (rows 11, 12) and business receivables 31 and 32 (rows 41, 42). */
    static void seed() {
        // The only reset in this class, reached through the @Before method.
        Store.reset();
        for (long id = 1; id <= 2; id++) {
            // Bill 1 has row 11 and bill 2 has row 12, each with amount 100 plus tax 13 = 113,
            // fully unlocked, and one plan row with 113 unplanned-unlocked.
            save("ar_finarbill", "{id:" + id + ",billno:'AR-" + id + "',billstatus:'C',org:{_entity:'bos_org',id:100},"
                    + "currency:{_entity:'bd_currency',id:1,amtprecision:2},basecurrency:{_entity:'bd_currency',id:1,amtprecision:2},"
                    + "exratetable:{_entity:'bd_exratetable',id:3},recamount:113,entry:[{id:" + (10 + id) + ",e_quantity:10,e_amount:100,"
                    + "e_tax:13,e_recamount:113,e_unlockamt:113}],planentity:[{unplanlockamt:113}]}");
            // Business receivables are 30 + id (31, 32) with rows 40 + id (41, 42).
            save("ar_busbill", "{id:" + (30 + id) + ",entry:[{id:" + (40 + id) + ",e_quantity:2,e_recamount:50}]}");
        }
    }

    @Test
    public void transferFormMakesReceivablesAndLocksSources() {
        // The third form row points at entry 99, which neither source has.
        DynamicObject form = Json.toObject("ar_transferofcredit", JSON.parseObject("{org:{_entity:'bos_org',id:100},head_exchangerate:1,"
                + "quotation:'0',entryentity:[{e_srcfinbillid:1,e_srcentryid:11,e_billno:'AR-1',e_quantity:10,e_transamount:100,"
                + "e_transtax:13,e_transrecamount:113},{e_srcfinbillid:2,e_srcentryid:12,e_billno:'AR-2',e_quantity:5,"
                + "e_transamount:50,e_transtax:6.5,e_transrecamount:56.5},{e_srcfinbillid:2,e_srcentryid:99,e_transrecamount:1}]}"));
        RecTransferService service = new RecTransferService();
        // The summed bill adds the two real rows: recamount 113 + 56.5 = 169.5, amount 100 + 50 =
        // 150, tax 13 + 6.5 = 19.5. The entry-99 row adds nothing, and the bill keeps two entry
        // rows.
        DynamicObject bill = service.transferSummly(form);
        assertEquals("169.5 150.0 19.5 169.5 0 1,2 AR-1,AR-2 true", values(bill, "recamount amount tax unsettleamount unverifyamount "
                + "sourcebillid sourcebillno istransfer"));
        // Unit prices are derived per row, e.g. row 2: 50 / 5 = 10 and 56.5 / 5 = 11.3, kept to
        // ten decimals.
        assertEquals("10.0000000000 11.3000000000 2", values(bill.getDynamicObjectCollection("entry").get(1), "e_unitprice e_taxunitprice")
                + " " + bill.getDynamicObjectCollection("entry").size());
        // The dispersed variant gives one bill per source bill, here 2.
        assertEquals(2, service.transferDispersedly(form).size());
        // dispose locks the transferred amounts on the sources: bill 2 locks 56.5 of 113 on its
        // row, leaving 56.5 unlocked, and its plan row records 56.5 locked.
        service.dispose(form, BusinessDataServiceHelper.load(new Object[]{1L, 2L}, new MainEntityType("ar_finarbill")));
        assertEquals("56.5 56.5 56.5", row(2L, "e_lockedamt e_unlockamt") + " "
                + Store.get("ar_finarbill", 2L).getDynamicObjectCollection("planentity").get(0).get("planlockedamt"));
    }

    @Test
    public void transferOfARowWithoutQuantityFromSourcesNumberedAlike() {
        DynamicObject source = Store.get("ar_finarbill", 1L);
        // Renaming AR-1 to AR-21 makes its number start with AR-2, the other source's number; both
        // still appear in sourcebillno.
        source.set("billno", "AR-21");
        Store.save(source);
        DynamicObject form = Json.toObject("ar_transferofcredit", JSON.parseObject("{org:{_entity:'bos_org',id:100},head_exchangerate:1,"
                + "quotation:'0',entryentity:[{e_srcfinbillid:1,e_srcentryid:11,e_billno:'AR-21',e_transamount:100,e_transtax:13,"
                + "e_transrecamount:113},{e_srcfinbillid:2,e_srcentryid:12,e_billno:'AR-2',e_quantity:5,e_transamount:50,"
                + "e_transtax:6.5,e_transrecamount:56.5}]}"));
        // Row one carries no quantity, yet it is still summed into 169.5.
        assertEquals("169.5 AR-21,AR-2", values(new RecTransferService().transferSummly(form), "recamount sourcebillno"));
    }

    @Test
    public void creditTransferThroughTheSdkHook() {
        // Binds the SDK hooks; the ar_init row gives org 100 a current date for the transfer.
        Host.boot();
        save("ar_init", "{org:{_entity:'bos_org',id:100},currentdate:'2024-01-01'}");
        List<AssignBillPushParam> params = params(1L, null);
        params.addAll(params(2L, null));
        params.forEach(param -> param.setTransferType("sum"));
        // Only the first parameter sets asstact, to customer 8, and the summed bill carries it.
        params.get(0).setTarFieldValueMap(Map.of("asstact", save("bd_customer", "{id:8}").getPkValue()));
        List<Object> ids = ArInitializer.finArTransfer.apply("ar_finarbill", params);
        // Both whole bills are summed into 113 + 113 = 226 at status B, and source 1 row is now
        // locked 113 with 0 unlocked.
        assertEquals("8 226 B 113 0", values(Store.get("ar_finarbill", ids.get(0)), "asstact.id recamount billstatus") + " "
                + row(1L, "e_lockedamt e_unlockamt"));
        try {
            // Repeating the transfer over-locks the sources.
            ArInitializer.finArTransfer.apply("ar_finarbill", params);
            fail();
        } catch (KDBizException e) {
            // refused for over-locking after the transfer bill was saved: the rollback takes it and its links back
            assertEquals("转移单的“应收金额”超过了源单的“未锁定金额”，请检查。 3 2", e.getMessage() + " " + Store.all("ar_finarbill").size()
                    + " " + Store.all(Links.ENTITY).size());
        }
        // An unknown transferType on one parameter rejects the whole call.
        params.get(1).setTransferType("x");
        try {
            ArInitializer.finArTransfer.apply("ar_finarbill", params);
            fail();
        } catch (KDBizException e) {
            assertEquals("当前债权转移方式不支持，请重新输入。", e.getMessage());
        }
    }

    @Test
    public void creditTransferByPlanRowsBoundFromJson() {
        // the parameters as a caller's JSON binds them
        Host.boot();
        save("ar_init", "{org:{_entity:'bos_org',id:100},currentdate:'2024-01-01'}");
        // Sets ar_003 to 2 for org 100 in the app parameters before transferring by plan rows.
        save("appparam", "{appid:'/BBRH+122=39',org:100,ar_003:2}");
        long planId = Store.get("ar_finarbill", 1L).getDynamicObjectCollection("planentity").get(0).getLong("id");
        // Binds tarInvEntrys to plan-row fields; p_entryid is the id the store gave bill 1's plan
        // row.
        List<AssignBillPushParam> params = JSON.parseArray("[{sourBillId:1,transferType:'sum',tarInvEntrys:[{p_billid:1,p_billno:'AR-1',"
                + "p_entryid:" + planId + ",p_transpricetaxtotal:113,p_recrate:100}]}]", AssignBillPushParam.class);
        List<Object> ids = ArInitializer.finArTransfer.apply("ar_finarbill", params);
        DynamicObject plan = Store.get("ar_finarbill", ids.get(0)).getDynamicObjectCollection("planentity").get(0);
        // The new plan row gets price-tax 113, rate 100 and source bill 1, and the source plan row
        // is now locked 113.
        assertEquals("113 100 1 113", values(plan, "planpricetax p_recrate p_sourcebillid") + " "
                + Store.get("ar_finarbill", 1L).getDynamicObjectCollection("planentity").get(0).get("planlockedamt"));
    }

    @Test
    public void adjustmentBillsCarryTheAdjustArguments() {
        FinArAdjustServiceImpl service = new FinArAdjustServiceImpl();
        // resultMap carries the adjust totals and type; extFiledsMap carries extra head fields
        // such as remark.
        Map args = JSON.parseObject("{resultMap:{adjusttotalamt:-100,adjusttotaltaxamt:-13,adjusttype:'rebate'},extFiledsMap:{remark:'x'}}");
        List<AssignBillPushParam> params = service.getPushParam(args, 1L);
        params.addAll(service.getPushParam(args, 2L));
        List<Object> ids = service.assignBillPush("ar_finarbill", params);
        // The second bill comes from source 2 and copies the adjust fields, and its row points at
        // source row 12.
        assertEquals("2 rebate -100 -13 x 12", values(Store.get("ar_finarbill", ids.get(1)),
                "sourcebillid adjusttype adjusttotalamt adjusttotaltaxamt remark") + " " + row(ids.get(1), "e_srcentryid"));
        // each bill gets the arguments of its own source bill
        params = service.getPushParam(args, 1L);
        // The second source gets its own arguments without extFiledsMap, so its remark reads null.
        params.addAll(service.getPushParam((Map) JSON.parseObject("{resultMap:{adjusttotalamt:-50,adjusttotaltaxamt:-6.5,adjusttype:'buckle'}}"), 2L));
        ids = service.assignBillPush("ar_finarbill", params);
        assertEquals("rebate -100 x buckle -50 null", values(Store.get("ar_finarbill", ids.get(0)), "adjusttype adjusttotalamt remark") + " "
                + values(Store.get("ar_finarbill", ids.get(1)), "adjusttype adjusttotalamt remark"));
        ((Map) args.get("resultMap")).put("adjusttype", "overdue");
        try {
            new FinArAdjustServiceImpl().assignBillPush("ar_finarbill", service.getPushParam(args, 1L));
            fail();
        } catch (KDBizException e) {
            assertEquals("调整类型为逾期利息，调整总金额必须为正数。", e.getMessage());
        }
    }

    @Test
    public void sdkHooksReachThePushAndWriteOffServices() {
        Host.boot();
        save("sm_salorder", "{id:51,billentry:[{qty:3,amountandtax:90}]}");
        // Business bill 31 is pushed whole and business bill 32 row 42 by entry; each gives a
        // receivable row of 50.
        List<Object> fin = ArInitializer.assignBillPushFinAr.apply("ar_busbill", params(31L, null));
        fin.addAll(ArInitializer.assignBillEntryPushFinAr.apply("ar_busbill", "entry", params(32L, 42L)));
        // Sales order 51 pushes a business receivable of 90, and writing off receivable 1 gives
        // -113.
        List<Object> bus = ArInitializer.assignBillPushBusAr.apply("sm_salorder", params(51L, null));
        List<Object> off = ArInitializer.finArBillWriteOff.apply("ar_finarbill", params(1L, null));
        assertEquals("50 50 90 -113", row(fin.get(0), "e_recamount") + " " + row(fin.get(1), "e_unlockamt") + " "
                + row(bus.get(0), "e_recamount") + " " + row(off.get(0), "e_recamount"));
        // Audits the receivable pushed from row 42, so that row's write-off can proceed: the
        // write-off quantity is -2 and the source row is marked e_iswriteoff.
        save("ar_finarbill", "{id:" + fin.get(1) + ",billstatus:'C'}");
        List<Object> woff = ArInitializer.busArEntryWoff.apply("ar_busbill", "entry", params(32L, 42L));
        assertEquals("-2 true", row(woff.get(0), "e_quantity") + " " + row(32L, "e_iswriteoff"));
        try {
            // The receivable pushed from bill 31 was never audited, so writing off bill 31 is
            // refused.
            ArInitializer.busArBillWoff.apply("ar_busbill", params(31L, null));
            fail();
        } catch (KDBizException e) {
            assertEquals("存在在途的财务应收单，无法冲回。", e.getMessage());
        }
    }
}
