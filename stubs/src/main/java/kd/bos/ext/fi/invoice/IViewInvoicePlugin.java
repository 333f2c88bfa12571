/* Platform-extension stand-in: a plug-in another app calls to view the invoices of bills, given
 * the bill ids per entity. */
package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

public interface IViewInvoicePlugin {

    List<InvoiceResult> view(Map<String, List<Long>> billMap);
}
