/*
 * Builds one viewing result for each receivable financial bill whose ids arrive under the
 * "ar_finarbill" key; the map's other keys are ignored. view returns an empty list for an empty
 * map and otherwise hands the map and result list to viewFinInvoice. That method reads each bill's
 * invoice numbers and codes, pairs codes with numbers, and asks the "imc"/"sim" query service for
 * matching invoice keys. Each bill with keys gets a modal lookup list of those invoices; a bill
 * with no keys gets a failure message.
 */
package kd.fi.ar.business.invoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class GlInvoiceViewImpl implements IViewInvoicePlugin {

    protected final static Log logger = LogFactory.getLog(GlInvoiceViewImpl.class);

    /**
     * 查看单据关联的发票。
     *
     * @param billMap 单据实体标识到单据ID列表的映射
     */
    @Override
    public List<InvoiceResult> view(Map<String, List<Long>> billMap) {
        // The list is returned rather than null when the map is empty or has no "ar_finarbill"
        // entry.
        List<InvoiceResult> results = new ArrayList<>(8);
        if (ObjectUtils.isEmpty(billMap)) {
            return results;
        }
        logger.info("GlInvoiceViewImpl view billMap  : " + billMap);

        viewFinInvoice(billMap, results);

        return results;
    }

    private void viewFinInvoice(Map<String, List<Long>> billMap, List<InvoiceResult> results) {
        // A missing key leaves results empty, so callers get an empty list, not an error.
        List<Long> finArBillList = billMap.get("ar_finarbill");
        if (finArBillList == null) {
            return;
        }
        DynamicObjectCollection finArBillColl = QueryServiceHelper.query(
                "ar_finarbill",
                "id,invoiceno,invoicecode",
                new QFilter[]{new QFilter("id", "in", finArBillList)});
        for (DynamicObject finArBill : finArBillColl) {
            List<String> invoiceNoList = new ArrayList<>(finArBillColl.size());
            List<String> invoiceEleNoList = new ArrayList<>(finArBillColl.size());
            List<String> invoiceCodeList = new ArrayList<>(finArBillColl.size());
            // Numbers are stored as one string joined by comma plus space, so "A, B" splits into
            // "A" and "B".
            String[] finInvoiceNoList = finArBill.getString("invoiceno").split(", ");
            for (String invoiceNo : finInvoiceNoList) {
                // Electronic invoices are looked up by number alone, so they are kept apart from
                // the numbers that need a code.
                if (InvoiceHelper.isEleByInvNo(invoiceNo)) {
                    invoiceEleNoList.add(invoiceNo);
                } else {
                    invoiceNoList.add(invoiceNo);
                }
            }
            // Codes are matched to the non-electronic numbers by position. For invoiceno "A, E1,
            // B" with E1 electronic and invoicecode "c1, c2", the pairs become ("", E1), (c1, A),
            // (c2, B).
            String[] finInvoiceCodeList = finArBill.getString("invoicecode").split(", ");
            invoiceCodeList.addAll(Arrays.asList(finInvoiceCodeList));
            logger.info("GlInvoiceViewImpl viewFinInvoice invoiceNoList info : {"+invoiceNoList.toString()+"} invoiceNoList size is "+invoiceNoList.size());
            logger.info("GlInvoiceViewImpl viewFinInvoice invoiceCodeList info : {"+invoiceCodeList.toString()+"} invoiceCodeList size is "+invoiceCodeList.size());
            logger.info("GlInvoiceViewImpl viewFinInvoice invoiceEleNoList info : {"+invoiceEleNoList.toString()+"} invoiceEleNoList size is "+invoiceEleNoList.size());
            List<Pair<String, String>> invoiceCodeNoPair = new ArrayList<>(10);
            for (String invEleNo : invoiceEleNoList) {
                // An electronic invoice is sent with an empty code and is placed before the coded
                // pairs.
                invoiceCodeNoPair.add(Pair.of("", invEleNo));
            }
            logger.info("GlInvoiceViewImpl viewFinInvoice invoiceCodeNoPair info : {"+invoiceCodeNoPair.toString()+"} invoiceCodeNoPair size is "+invoiceCodeNoPair.size());
            for (int i = 0; i < invoiceNoList.size(); i++) {
                invoiceCodeNoPair.add(Pair.of(invoiceCodeList.get(i), invoiceNoList.get(i)));
            }

            // A bill with nothing to look up is skipped without any result entry, so results can
            // hold fewer entries than there are bills.
            if (invoiceCodeNoPair.size() == 0) {
                continue;
            }

            // The service receives the whole pair list as its single argument and returns invoice
            // primary keys; the cast is unchecked.
            List<Long> responseIds = (List<Long>) DispatchServiceHelper.invokeBizService("imc", "sim",
                    "IssuedInvoiceQueryServiceImpl", "queryInvoicePk",
                    new Object[]{invoiceCodeNoPair});

            InvoiceResult invoiceResult = new InvoiceResult();
            invoiceResult.setEntityId("ar_finarbill");
            invoiceResult.setBillId(finArBill.getLong("id"));

            // Null and empty replies are treated the same and produce a localized failure message.
            if (responseIds == null || responseIds.size() == 0) {
                invoiceResult.setSuccess(false);
                invoiceResult.setErrorMsg(ResManager.loadKDString(
                        "无法查看发票，当前单据未关联发票。",
                        "GlInvoiceViewImpl_0", "fi-ar-business", new Object[0]));
            } else {
                // The keys become an id filter on a modal lookup list of "sim_vatinvoice" records,
                // shown with a title.
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("sim_vatinvoice");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                ListFilterParameter param = new ListFilterParameter();
                param.setFilter(new QFilter("id", "in", responseIds));
                parameter.setListFilterParameter(param);
                parameter.setLookUp(true);
                parameter.setShowTitle(true);
                parameter.setHasRight(true);

                invoiceResult.setSuccess(true);
                invoiceResult.setFormShowParameter(parameter);
            }
            results.add(invoiceResult);
        }

    }

}
