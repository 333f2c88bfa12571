/*
 * Handles hyperlink clicks on a form's entry grid. A click on the invoice-number column looks up
 * invoice numbers for the clicked row's entry id and shows them in a modal form, through the view
 * passed to the constructor. Clicks on other columns do nothing.
 */
package kd.fi.ar.formplugin.listener;

import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ar.util.InvoiceUtils;

public class ArApHyperLinkClickListener implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ArApHyperLinkClickListener.class);
    private final IDataModel model;
    private final IFormView formView;
    /**
     * The switch uses this as a case label, so it must stay a constant string equal to the grid
     * column's key.
     */
    private final String ENTRY_INVOICENO = "invoiceno";

    public ArApHyperLinkClickListener(IDataModel model, IFormView formView) {
        this.model = model;
        this.formView = formView;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            case ENTRY_INVOICENO:
                invoiceNoClick(hyperLinkClickEvent);
                break;
            default:
        }
    }

    private void invoiceNoClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Reads the id of the entry row that was clicked; the cast expects the id to be stored as
        // a Long.
        Long entryId = (Long) model.getValue("entry.id", rowIndex);
        logger.info("entryId:{}, entryRowIndex:{}", entryId, rowIndex);
        //发票号弹窗
        Set<String> invoiceNoSet = InvoiceUtils.queryInvoiceData(null, entryId);
        // When the entry has no invoice numbers, no form opens and only a log line is written.
        if (invoiceNoSet == null || invoiceNoSet.isEmpty()) {
            logger.info("invoiceData empty");
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("invoicenobill_form");
        // The opened form receives the set of invoice numbers under the key invoiceData.
        showParameter.setCustomParam("invoiceData", invoiceNoSet);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.formView.showForm(showParameter);
    }
}
