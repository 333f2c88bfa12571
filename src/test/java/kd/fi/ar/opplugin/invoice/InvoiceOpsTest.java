/*
 * Drives the ar_invoice operations against the invoice cloud started before each test. bill saves
 * a one-entry invoice whose serial number is its bill number plus S, and run executes an operation
 * without options. get and errors flatten stored fields and results into colon-joined strings, and
 * cloud reads the cloud's records for a bill number.
 */
package kd.fi.ar.opplugin.invoice;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.InvoiceCloud;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.business.invoice.SyncInvoiceAction;

public class InvoiceOpsTest {
    static final String T1 = "91440300MA5T000001";
    static final String T2 = "91440300MA5T000002";

    @Before
    public void start() {
        Store.reset();
        InvoiceCloud.start();
    }

    static Object bill(String billNo, String seller, long amount, String type) {
        return save("ar_invoice", "{billno:'" + billNo + "',sellertin:'" + seller
                + "',invoicetype:'" + type + "',serialno:'" + billNo + "S',recamount:" + amount + ",buyer:{name:'B'},entry:"
                + "[{e_discountmode:'NULL',e_quantity:1,e_taxclass:{mergecode:'304',name:'S',vatspecialmanagement:''}}]}").getPkValue();
    }

    /** Sets a field of the stored invoice. */
    static void set(Object id, String field, Object value) {
        DynamicObject invoice = Store.get("ar_invoice", id);
        invoice.set(field, value);
        Store.save(invoice);
    }

    static OperationResult run(String op, Object... ids) {
        return OperationServiceHelper.executeOperate(op, "ar_invoice", ids, null);
    }

    static String get(Object id, String... fields) {
        DynamicObject bill = Store.get("ar_invoice", id);
        return Arrays.stream(fields).map(bill::getString).collect(Collectors.joining(":"));
    }

    /**
     * Gives the success flag, the count of succeeded ids and every error or validation message,
     * e.g. "false:2:..." when two of three passed.
     */
    static String errors(OperationResult result) {
        return result.isSuccess() + ":" + result.getSuccessPkIds().size() + ":"
                + result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(","));
    }

    /**
     * Returns the i-th record of the cloud's data array for the bill; a red-flushed bill has its
     * original at 0 and the red invoice at 1.
     */
    static JSONObject cloud(String billNo, int i) {
        return InvoiceCloud.queryByBillNo(billNo).getJSONArray("data").getJSONObject(i);
    }

    @Test
    public void submitsApplicationsPerSeller() {
        Object s1 = bill("S1", T1, 113, "GE"), s2 = bill("S2", T1, 226, "GE"), s3 = bill("S3", T2, 2000000, "GE");
        // S3 exceeds the limit, so only S1 and S2 succeed. They become 2 locally while S3's status
        // stays empty, and the cloud records S2 as 1.
        assertEquals("false:2:The amount of bill S3 exceeds the limit 1000000.(1779)", errors(run("submitcloud", s1, s2, s3)));
        assertEquals("2:2:", get(s1, "invoicestatus") + ":" + get(s2, "invoicestatus") + ":" + get(s3, "invoicestatus"));
        assertEquals("1", cloud("S2", 0).getString("invoiceStatus"));
    }

    @Test
    public void issuesAndWritesBackNumbers() {
        Object i1 = bill("I1", T1, 113, "GE"), i2 = bill("I2", T2, 2000000, "GE");
        // Over the limit, I2 is refused with a local message and set to 2. I1 is issued and
        // receives the cloud's code, number, PDF link and issue time as bizdate.
        assertEquals("false:1:开票单超过限额，请前往发票云管理界面进行拆票。", errors(run("issue", i1, i2)));
        JSONObject issued = cloud("I1", 0);
        assertEquals("1:" + issued.getString("invoiceCode") + ":" + issued.getString("invoiceNo") + ":" + issued.getString("pdfUrl"),
                get(i1, "invoicestatus", "invoicecode", "invoiceno", "pdfurl"));
        assertEquals(issued.getString("invoiceDate"), String.format("%tF %<tT", Store.get("ar_invoice", i1).getDate("bizdate")));
        assertEquals("2", get(i2, "invoicestatus"));
        // A second issue is refused by the cloud and I1 keeps status 1.
        assertEquals("false:0:Bill I1 has been issued already.(1004)", errors(run("issue", i1)));
        assertEquals("1", get(i1, "invoicestatus"));
    }

    @Test
    public void redFlushesIssuedInvoices() {
        Object w1 = bill("W1", T1, 113, "GE"), w2 = bill("W2", T1, 113, "GE");
        run("issue", w1, w2);
        set(w2, "invoiceno", "00000000");
        // W2's number was overwritten locally, so the cloud cannot find it and only W1 is
        // red-flushed. Its original becomes 3 and a red record with status 0 and -113 is added.
        assertEquals("false:1:Invoice " + get(w2, "invoicecode") + "/00000000 was not found.", errors(run("writeoff", w1, w2)));
        assertEquals("3:0:-113", cloud("W1", 0).getString("invoiceStatus") + ":" + cloud("W1", 1).getString("invoiceStatus")
                + ":" + cloud("W1", 1).getString("totalAmount"));
    }

    @Test
    public void syncsStatusDirectlyAndThroughTheInvoiceApp() {
        run("issue", bill("Q1", T1, 113, "GE"));
        run("submitcloud", bill("Q2", T1, 113, "GE"));
        // Without the property the sync answers from the cloud directly. With
        // invoicecloud.microservice set, the same action returns Q2's status and an errcode for
        // the unknown Q9. Clearing it in finally keeps later tests on the direct path.
        assertEquals("0", JSON.parseObject(new SyncInvoiceAction(T1, "Q1").execute()).getJSONArray("data").getJSONObject(0).getString("invoiceStatus"));
        System.setProperty("invoicecloud.microservice", "true");
        try {
            assertEquals("1", JSON.parseObject(new SyncInvoiceAction(T1, "Q2").execute()).getJSONArray("data").getJSONObject(0).getString("invoiceStatus"));
            assertEquals("0579", JSON.parseObject(new SyncInvoiceAction(T1, "Q9").execute()).getString("errcode"));
        } finally {
            System.clearProperty("invoicecloud.microservice");
        }
    }

    @Test
    public void issuesDigitalInvoicesBySerialNumber() {
        Object e1 = bill("E1", T1, 113, "ELE"), e2 = bill("E2", T2, 113, "ELE");
        set(e2, "redinvoice", true);
        // E2 is a red invoice of the second seller; both get 20-digit numbers, and E1's status,
        // entry result and PDF file name all reflect the issue.
        assertEquals("开票成功。", run("createele", e1, e2).getMessage());
        String e1No = get(e1, "invoiceno");
        assertTrue(e1No.matches("\\d{20}") && get(e2, "invoiceno").matches("\\d{20}"));
        assertEquals("1:1:" + e1No, get(e1, "invoicestatus") + ":" + Store.get("ar_invoice", e1).getDynamicObjectCollection("entry")
                .get(0).getString("e_invresult") + ":" + get(e1, "pdfurl").replaceAll(".*/(\\d+).pdf", "$1"));
        // issued already: the invoice is read back by its serial number
        run("createele", e1);
        assertEquals(e1No, get(e1, "invoiceno"));
        Object e3 = bill("E3", T1, 113, "ELE");
        set(e3, "serialno", "");
        // Without a serial number the operation throws a KDBizException naming the bill instead of
        // returning a result; the AssertionError fails the test if nothing is thrown.
        try {
            run("createele", e3);
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals("E3 序列号为空，请保存单据后重试。", e.getMessage());
        }
    }
}
