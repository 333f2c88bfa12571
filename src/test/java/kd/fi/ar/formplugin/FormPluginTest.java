package kd.fi.ar.formplugin;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.host.PlainModel;
import kd.bos.host.PlainView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.fi.ar.formplugin.check.FinArErrorDataCheck;
import kd.fi.ar.formplugin.listener.ArApHyperLinkClickListener;
import kd.fi.ar.helper.ViewverHelper;
import kd.fi.ar.util.InvoiceUtils;

public class FormPluginTest {

    static void bill(long id, String status, int settled, int qty) {
        save("ar_finarbill", "{'id':" + id + ",'settlestatus':'" + status + "','recamount':100,'settleamount':" + settled
                + ",'unsettleamount':100,'entry':[{'seq':1,'e_recamount':100,'e_unsettleamt':100,'e_unlockamt':100,"
                + "'e_quantity':1,'e_verifiedqty':" + qty + "}],'planentity':[{'seq':1,'planpricetax':100,"
                + "'unplansettleamt':100,'unplanlockamt':100}]}");
    }

    @Test
    public void settledAmountsMustAgreeWithStatus() {
        Store.reset();
        bill(1, "unsettle", 0, 1);
        bill(2, "partsettle", 10, 1);
        bill(3, "unsettle", 0, 2);
        StringBuilder failed = new StringBuilder();
        new FinArErrorDataCheck().check(new Object[]{1L, 2L, 3L})
                .forEach(r -> failed.append(r.getBillId()).append(' ').append(r.getMessage()).append('\n'));
        assertEquals("2 结算状态为部分结算时，已结算金额 + 未结算金额≠应收金额。\n3 物料行第1行，“已核销数量”大于“数量”。\n", failed.toString());
    }

    @Test
    public void entryInvoiceNumbersPopUp() {
        Store.reset();
        InvoiceUtils.handleInvoiceNo(Set.of(), List.of(new Object[]{1L, "N1", "C", 9L, 21L, 1L, "ar_finarbill", null},
                new Object[]{2L, "N2", "C", 9L, 21L, 1L, "ar_finarbill", null}));
        PlainView view = new PlainView();
        ArApHyperLinkClickListener listener = new ArApHyperLinkClickListener(
                new PlainModel(save("ar_finarbill", "{'entry':[{'id':21},{'id':22}]}")), view);
        listener.hyperLinkClick(new HyperLinkClickEvent(view, "invoiceno", 1));
        listener.hyperLinkClick(new HyperLinkClickEvent(view, "billno", 0));
        listener.hyperLinkClick(new HyperLinkClickEvent(view, "invoiceno", 0));
        assertEquals(1, view.getShownForms().size());
        var form = view.getShownForms().get(0);
        assertEquals("invoicenobill_form", form.getFormId());
        assertEquals(Set.of("N1", "N2"), form.getCustomParams().get("invoiceData"));
    }

    static String shown(ListView view, int i) {
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(i);
        return list.getBillFormId() + " " + list.getListFilterParameter().getFilter() + " " + list.getCustomParams();
    }

    @Test
    public void verifyRecordsOfBillsOpenAsList() {
        Store.reset();
        save("ar_verifyrecord", "{'id':51,'billid':1,'billtype':'ar_revcfmbill'}");
        save("ar_originalwfrecord", "{'id':61,'entry':[{'billid':1}]}");
        save("ar_originalwfrecord", "{'id':62,'entry':[{'billid':2}]}");
        ListView view = new ListView("ar_finarbill");
        ViewverHelper.itemClick(new ItemClickEvent("viewver", ""), new PlainModel(save("ar_revcfmbill", "{'id':1}")), view, false);
        view.select(1L);
        view.select(2L);
        for (String key : new String[]{"viewver", "viewvr_oriwf", "viewvr_saloutwf"}) {
            ViewverHelper.itemClick(new ItemClickEvent(key, ""), null, view, true);
        }
        assertEquals("ar_verifyrecord (id in [51]) {billId=1, entity=ar_finarbill}", shown(view, 0));
        assertEquals("ar_originalwfrecord (id in [61, 62]) {isView=true}", shown(view, 1));
        assertEquals("[请选择单条数据联查。, 暂无核销记录。]", view.getMessages().toString());
    }
}
