/*
 * Checks writeOffCheck in its two forms: a model with an item-click event, and a bill entity with
 * an operation event. A bill linked downstream to an invoice whose own source fields are empty
 * counts as designated by that invoice. The write-off click and the write-off operation are
 * cancelled and each adds one message, while a non-write-off click is left alone.
 */
package kd.fi.ar.helper;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.host.Links;
import kd.bos.host.PlainModel;
import kd.bos.host.PlainView;
import kd.bos.host.Store;

public class FinArBillHelperWriteOffCheckTest {

    @Test
    public void billDesignatedByAnInvoiceIsNotWrittenOff() {
        Store.reset();
        DynamicObject bill = save("ar_finarbill", "{id:1,billno:'AR-001'}");
        // The invoice's empty source fields make it a plain designation rather than a bill sourced
        // from the receivable.
        save("ar_invoice", "{id:40,sourcebillid:'',sourcebilltype:''}");
        // Links entry row 0 of bill 1 to row 0 of invoice 40.
        Links.add("ar_finarbill", 1, 0, "ar_invoice", 40, 0);
        PlainView view = new PlainView();
        BeforeItemClickEvent audit = new BeforeItemClickEvent("bar_audit", "audit");
        BeforeItemClickEvent click = new BeforeItemClickEvent("bar_writeoff", "writeoff");
        BeforeDoOperationEventArgs op = new BeforeDoOperationEventArgs(new AbstractOperate("writeoff") { });
        // The audit item is not a write-off, so it is neither cancelled nor given a message.
        FinArBillHelper.writeOffCheck(new PlainModel(bill), view, audit);
        FinArBillHelper.writeOffCheck(new PlainModel(bill), view, click);
        FinArBillHelper.writeOffCheck(bill, view, op);

        assertFalse(audit.isCancel());
        assertTrue(click.isCancel() && op.isCancel());
        String message = "AR-001已被开票单指定，请先取消指定再冲销。";
        // One identical message per cancelled event, each prefixed with the bill number.
        assertEquals(List.of(message, message), view.getMessages());
    }
}
