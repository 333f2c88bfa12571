/*
 * Tests three form-plugin behaviours against the in-memory Store, which each test empties first:
 * the consistency check that compares settlement amounts with the settlement status,
 * invoice-number hyperlinks that pop up a modal list, and "view verification" clicks that open
 * record lists in a new tab. Bills are seeded as single-quoted JSON through Fixtures.save. UI
 * steps are passed to Runner.run as JSON, and its result is serialised back, so each assertion
 * compares one whole JSON string of shown forms, messages and operations.
 */
package kd.fi.ar.formplugin;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.fi.ar.formplugin.check.FinArErrorDataCheck;
import kd.fi.ar.util.InvoiceUtils;

public class FormPluginTest {

    /**
     * Builds one receivable with header recamount 100 and unsettleamount 100 whatever settled is,
     * one entry row of quantity 1 with the given verified quantity, and one plan row; settled plus
     * unsettled therefore equals 100 only when settled is 0.
     */
    static void bill(long id, String status, int settled, int qty) {
        save("ar_finarbill", "{'id':" + id + ",'settlestatus':'" + status + "','recamount':100,'settleamount':" + settled
                + ",'unsettleamount':100,'entry':[{'seq':1,'e_recamount':100,'e_unsettleamt':100,'e_unlockamt':100,"
                + "'e_quantity':1,'e_verifiedqty':" + qty + "}],'planentity':[{'seq':1,'planpricetax':100,"
                + "'unplansettleamt':100,'unplanlockamt':100}]}");
    }

    @Test
    public void settledAmountsMustAgreeWithStatus() {
        Store.reset();
        // Bill 1 is consistent: unsettled, nothing settled, verified quantity 1 against quantity
        // 1.
        bill(1, "unsettle", 0, 1);
        // Bill 2 is partly settled with 10, and 10 + 100 = 110 differs from the receivable of 100.
        bill(2, "partsettle", 10, 1);
        // Bill 3 has verified quantity 2 on a row of quantity 1.
        bill(3, "unsettle", 0, 2);
        StringBuilder failed = new StringBuilder();
        // The expected text names only bills 2 and 3, in that order, so a consistent bill adds no
        // result.
        new FinArErrorDataCheck().check(new Object[]{1L, 2L, 3L})
                .forEach(r -> failed.append(r.getBillId()).append(' ').append(r.getMessage()).append('\n'));
        assertEquals("2 结算状态为部分结算时，已结算金额 + 未结算金额≠应收金额。\n3 物料行第1行，“已核销数量”大于“数量”。\n", failed.toString());
    }

    /**
     * The step is written in the relaxed JSON that fastjson parses, and the result is
     * re-serialised so it can be compared as text.
     */
    static String run(String step) {
        return JSON.toJSONString(Runner.run(JSON.parseObject(step)));
    }

    /**
     * Builds the expected Runner output with no operations; every single quote becomes a double
     * quote, including any inside form or message text.
     */
    static String shown(String forms, String messages) {
        return ("{'forms':[" + forms + "],'messages':[" + messages + "],'operations':[]}").replace('\'', '"');
    }

    @Test
    public void entryInvoiceNumbersPopUp() {
        Store.reset();
        // Both tuples carry 21, the id given to the first entry row below, so that row's link
        // lists both numbers.
        InvoiceUtils.handleInvoiceNo(Set.of(), List.of(new Object[]{1L, "N1", "C", 9L, 21L, 1L, "ar_finarbill", null},
                new Object[]{2L, "N2", "C", 9L, 21L, 1L, "ar_finarbill", null}));
        save("ar_finarbill", "{'id':1,'entry':[{'id':21},{'id':22}]}");
        String popUp = "{'formId':'invoicenobill_form','showType':'Modal','customParams':{'invoiceData':['N1','N2']}}";
        // Only the invoice-number click on row 0 (entry id 21) opens the pop-up; row 1 (id 22) has
        // no numbers, and the bill-number link shows nothing.
        assertEquals(shown(popUp, ""), run("{step:'form',entity:'ar_finarbill',id:1,listener:'kd.fi.ar.formplugin.listener."
                + "ArApHyperLinkClickListener',events:[{hyperlink:'invoiceno',row:1},{hyperlink:'billno',row:0},{hyperlink:'invoiceno',row:0}]}"));
        // Of the three list clicks, exactly two open the same pop-up.
        assertEquals(shown(popUp + "," + popUp, ""), run("{step:'list',list:'ar_finarbill',helper:'kd.fi.ar.util.InvoiceUtils',"
                + "events:[{hyperlink:'invoiceno',row:1},{hyperlink:'invoiceno',row:1,head:true},{hyperlink:'invoiceno',row:0}]}"));
    }

    @Test
    public void verifyRecordsOfBillsOpenAsList() {
        Store.reset();
        // Verify record 51 belongs to confirmation bill 1.
        save("ar_verifyrecord", "{'id':51,'billid':1,'billtype':'ar_revcfmbill'}");
        // Two original write-off records, each with an entry row for bill 1 and bill 2
        // respectively.
        save("ar_originalwfrecord", "{'id':61,'entry':[{'billid':1}]}");
        save("ar_originalwfrecord", "{'id':62,'entry':[{'billid':2}]}");
        save("ar_revcfmbill", "{'id':1}");
        String helper = "helper:'kd.fi.ar.helper.ViewverHelper',events:[{click:'viewver'}";
        // From confirmation bill 1, the list of verify records opens filtered to record 51.
        assertEquals(shown("{'showType':'MainNewTabPage','customParams':{'billId':1,'entity':'ar_finarbill'},'billFormId':'ar_verifyrecord',"
                + "'filter':'(id in [51])'}", ""), run("{step:'form',entity:'ar_revcfmbill',id:1," + helper + "]}"));
        // With two rows selected, the first click is refused with a single-row message, the
        // original write-off click opens records 61 and 62 (one per selected bill), and the
        // sales-out click reports that no verification records exist.
        assertEquals(shown("{'showType':'MainNewTabPage','customParams':{'isView':true},'billFormId':'ar_originalwfrecord',"
                + "'filter':'(id in [61, 62])'}", "'请选择单条数据联查。','暂无核销记录。'"),
                run("{step:'list',list:'ar_finarbill',select:[1,2]," + helper + ",{click:'viewvr_oriwf'},{click:'viewvr_saloutwf'}]}"));
    }
}
