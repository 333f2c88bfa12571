/* Stand-in of the invoice app's (imc, sim) issued-invoice lookup: the ids of the invoices that the
 * invoice cloud (kd.bos.host.InvoiceCloud) holds under the given (code, number) pairs. */
package kd.bos.host.apps;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.host.InvoiceCloud;

public class IssuedInvoiceQueryServiceImpl {

    public List<Long> queryInvoicePk(List<Pair<String, String>> codeAndNumbers) {
        return InvoiceCloud.findIds(codeAndNumbers);
    }
}
