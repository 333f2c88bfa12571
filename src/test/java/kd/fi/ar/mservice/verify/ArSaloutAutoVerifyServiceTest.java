/*
 * Exercises the sales-out auto-verification on an in-memory store. seed builds one sales-out row
 * and three revenue confirmations that share its core order row. The service is invoked through
 * the dispatch helper or directly, and row flattens query results into strings for the assertions.
 * Every test calls seed first, since Store.reset drops whatever the previous test left.
 */
package kd.fi.ar.mservice.verify;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.service.IAutoVerifyService;

public class ArSaloutAutoVerifyServiceTest {
    /**
     * Core-bill reference of the sales-out entry; the confirmations repeat the same order, number
     * and row sequence in their e_corebill fields.
     */
    private static final String CORE = "mainbillentity:'sm_salorder',mainbillnumber:'SO-9',mainbillentryseq:1,";
    private static final String CUR = "{_entity:'bd_currency',id:1,amtprecision:2}";
    private static final String UNIT = "{_entity:'bd_measureunits',id:7,precision:2}";

    /** Sales-out 501 (10 of material 5) and confirmations 901 (4), 902 (3) of its core row, 903 of material 6. */
    static void seed() {
        Store.reset();
        save("bos_org", "{id:100}");
        save("im_saloutbill", "{id:501,billno:'OUT-1',billstatus:'C',settlecurrency:" + CUR + ",currency:" + CUR
            + ",exchangerate:1,customer:{_entity:'bd_customer',id:9},billentry:[{id:5011," + CORE
            + "entrysettleorg:{_entity:'bos_org',id:100},material:{id:11,masterid:{id:5}},qty:10,baseqty:10,"
            + "unverifyqty:10,amount:100,actualprice:10,unit:" + UNIT + ",baseunit:" + UNIT + "}]}");
        // Each triple is bill id, material master id and quantity. The entry id appends 1 to the
        // bill id and the unverified amount appends 0 to the quantity, so 4 becomes 40, which is
        // quantity times the unit price of 10. Only 903 uses material 6 instead of the sales-out's
        // 5.
        int[][] revcfms = {{901, 5, 4}, {902, 5, 3}, {903, 6, 4}};
        for (int[] r : revcfms) {
            save("ar_revcfmbill", "{id:" + r[0] + ",billno:'RC-" + r[0] + "',billstatus:'C',org:{_entity:'bos_org',id:100},"
                + "asstacttype:'bd_customer',asstact:{_entity:'bd_customer',id:9},currency:" + CUR + ",basecurrency:" + CUR
                + ",exchangerate:1,entry:[{id:" + r[0] + "1,e_corebilltype:'sm_salorder',e_corebillno:'SO-9',e_corebillentryseq:1,"
                + "e_material:{_entity:'bd_material',id:" + r[1] + "},e_confirmqty:" + r[2] + ",e_confirmbaseqty:" + r[2]
                + ",e_unverifyqty:" + r[2] + ",e_unitcoefficient:1,e_actunitprice:10,e_unverifyamt:" + r[2] + "0,e_measureunit:"
                + UNIT + ",e_baseunit:" + UNIT + "}]}");
        }
    }

    /**
     * Joins the given fields of every queried row, ordered by id, with spaces. BigDecimal values
     * drop trailing zeros so 40.00 prints as 40, nulls print as null, and no rows give an empty
     * string.
     */
    static String row(String entity, String fields) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "id")) {
            for (String field : fields.split(",")) {
                Object value = row.get(field);
                text.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
            }
        }
        return text.toString().trim();
    }

    @Test
    public void salesOutIsVerifiedWithTheConfirmationsOfItsCoreRow() {
        seed();
        List<?> pks = (List<?>) DispatchServiceHelper.invokeBizService("fi", "ar", "autoverify", "autoVerify",
            new Object[] {901L, 902L, 903L}, false);

        // The sales-out's 10 is consumed by 4 and 3, leaving 3 unverified and 7 verified, and one
        // cal_salwfrecord is expected per record.
        assertEquals(2, pks.size());
        assertEquals("901 4 40 1 arsalout 902 3 30 1 arsalout", row("ar_verifyrecord",
            "entry.e_billid,verifyqty,verifyamount,verifyseq,verifyrelation"));
        assertEquals("3 7", row("im_saloutbill", "billentry.unverifyqty,billentry.verifiedqty"));
        // material 6 is not matched: 903 stays as it was
        assertEquals("verified 0 0 verified 0 0 null 4 40", row("ar_revcfmbill", "verifystatus,e_unverifyqty,e_unverifyamt"));
        assertEquals(pks.size(), QueryServiceHelper.query("cal_salwfrecord", "id", null).size());
    }

    /** The records keep their base currency as an id, which reads as the stored currency. */
    @Test
    public void inventoryCostOfTheRecordsItSaved() {
        seed();
        // Re-saved with a price precision of 4 before any record is created.
        save("bd_currency", "{id:1,amtprecision:2,priceprecision:4}");
        List<?> pks = (List<?>) DispatchServiceHelper.invokeBizService("fi", "ar", "autoverify", "autoVerify", new Object[] {501L}, true);
        // One cost row per record, keyed by writeoffid, with identical 30 and 7.5, so both records
        // expect the same costs despite their quantities of 4 and 3.
        for (Object pk : pks) {
            save("cal_costrecord", "{bizbillid:501,ischargeoff:false,costaccount:{ismainaccount:true},entry:[{writeoffid:" + pk
                + ",unitactualcost:7.5,actualcost:30}]}");
        }
        assertTrue(OperationServiceHelper.executeOperate("getinventorycost", "ar_verifyrecord", pks.toArray(), null).isSuccess());
        assertEquals("30 7.5 30 7.5", row("ar_verifyrecord", "inventorycost,baseactualcost"));
    }

    @Test
    public void unverifyGivesTheQuantitiesBackUnlessARecordHasAVoucher() {
        seed();
        IAutoVerifyService service = new ArSaloutAutoVerifyService();
        service.autoVerify(new Object[] {501L}, true);
        DynamicObject record = Store.all("ar_verifyrecord").get(0);
        // A voucher on just one record must block the whole unverify and leave every quantity
        // untouched, so 3 stays unverified.
        record.set("isvoucher", true);
        Store.save(record);
        try {
            service.unAutoVerify(new Object[] {901L, 902L}, false);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("OUT-1"));
        }
        assertEquals("3", row("im_saloutbill", "billentry.unverifyqty"));

        record.set("isvoucher", false);
        Store.save(record);
        service.unAutoVerify(new Object[] {901L, 902L}, false);
        // With the voucher cleared, both records are deleted and the sales-out returns to 10
        // unverified. The confirmations regain 4/40 and 3/30, while 903 is untouched.
        assertEquals("", row("ar_verifyrecord", "id"));
        assertEquals("10 0", row("im_saloutbill", "billentry.unverifyqty,billentry.verifiedqty"));
        assertEquals("unverify 4 40 unverify 3 30 null 4 40", row("ar_revcfmbill", "verifystatus,e_unverifyqty,e_unverifyamt"));
    }
}
