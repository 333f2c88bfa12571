package kd.fi.ar.formplugin;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.host.PlainModel;
import kd.bos.host.PlainView;
import kd.bos.host.Store;
import kd.fi.ar.formplugin.listener.ArApHyperLinkClickListener;
import kd.fi.ar.util.InvoiceUtils;

public class ArApHyperLinkClickListenerTest {

    @Test
    public void entryInvoiceNumbersPopUp() {
        Store.reset();
        Date now = new Date();
        InvoiceUtils.handleInvoiceNo(Set.of(), List.of(new Object[]{1L, "N1", "C", 9L, 21L, 1L, "ar_finarbill", now},
                new Object[]{2L, "N2", "C", 9L, 21L, 1L, "ar_finarbill", now}));
        PlainView view = new PlainView();
        ArApHyperLinkClickListener listener = new ArApHyperLinkClickListener(
                new PlainModel(save("ar_finarbill", "{'entry':[{'id':21},{'id':22}]}")), view);
        listener.hyperLinkClick(new HyperLinkClickEvent(view, "invoiceno", 1));
        listener.hyperLinkClick(new HyperLinkClickEvent(view, "billno", 0));
        listener.hyperLinkClick(new HyperLinkClickEvent(view, "invoiceno", 0));
        assertEquals(1, view.getShownForms().size());
        assertEquals("invoicenobill_form", view.getShownForms().get(0).getFormId());
        assertEquals(Set.of("N1", "N2"), view.getShownForms().get(0).getCustomParams().get("invoiceData"));
    }
}
