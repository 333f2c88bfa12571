/*
 * Issues electronic invoices for the selected bills one at a time through APIHelper actions keyed
 * by the seller tax number, then saves all bills together. Each bill needs a serial number and is
 * converted to the service's invoice model before the create request. Errcode "0000" copies the
 * returned PDF link, number and code onto the bill and requests a snapshot, while "0505" reads the
 * already issued invoice back by serial number. Any other outcome, including a failed snapshot or
 * read-back, throws KDBizException and ends the whole operation before the save.
 */
package kd.fi.ar.opplugin.invoice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.piaozone.CreateEleAction;
import kd.fi.ar.business.piaozone.InvoiceConvertUtil;
import kd.fi.ar.business.piaozone.SnapshotAction;
import kd.fi.ar.opplugin.ArBaseOp;
import kd.fi.arapcommon.business.piaozone.Invoice;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.action.QueryEleAction;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 开具电子发票的操作插件类。
 */
@Deprecated
public class InvoiceCreateEleOp extends ArBaseOp {

    private static Log logger = LogFactory.getLog(InvoiceCreateEleOp.class);


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Bills are handled in order and the first exception stops the loop, so earlier bills may
        // already have passed the create call while nothing is saved.
        DynamicObject[] invoices = e.getDataEntities();
        for (DynamicObject inv : invoices) {

            // Checked before any remote call, since both the snapshot and the read-back identify
            // the invoice by this serial number.
            if (StringUtils.isEmpty(inv.getString("serialno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s 序列号为空，请保存单据后重试。", "InvoiceCreateEleOp_0", "fi-ar-opplugin", new Object[0]), new Object[]{inv.get("billno")}));
            }
            // 发票数据转换
            Invoice invoice = InvoiceConvertUtil.convertDyn2Model(inv);
            String taxRegNum = inv.getString("sellertin");
            CreateEleAction createEleAction = new CreateEleAction(taxRegNum, invoice);
            Map resultMap = APIHelper.invokeAction(createEleAction);
            // A null map means no response to inspect; the rows are marked failed and the bill
            // fails without checking any code.
            if (resultMap == null) {
                setEntryState(inv, false);
                throw new KDBizException(String.format(ResManager.loadKDString("%s 开票失败。", "InvoiceCreateEleOp_2", "fi-ar-opplugin", new Object[0]), new Object[]{inv.get("billno")}));
            } else {
                // 成功
                if ("0000".equals(resultMap.get("errcode"))) {
                    // errcode is compared with String equals, so only the string "0000" matches; a
                    // non-string value falls through to the failure path.
                    inv.set("invoicestatus", 1);
                    // bizdate takes the server's current time here, whereas the 0505 path uses the
                    // invoice date returned by the service.
                    inv.set("bizdate", new Date());
                    // data is a JSON string; pdfUrl, invoiceNo and invoiceCode must all be
                    // present, because toString on a missing value throws NullPointerException.
                    String data = resultMap.get("data").toString();
                    Map dataMap = JsonUtils.jsonToObj(data, Map.class);

                    String pdfUrl = dataMap.get("pdfUrl").toString();
                    inv.set("pdfurl", pdfUrl);
                    String invoiceNo = dataMap.get("invoiceNo").toString();
                    inv.set("invoiceno", invoiceNo);

                    String invoiceCode = dataMap.get("invoiceCode").toString();
                    inv.set("invoicecode", invoiceCode);
                    setEntryState(inv, true);

                    // 快照
                    SnapshotAction snapshotAction = new SnapshotAction(taxRegNum, inv.getString("serialno"));
                    // A failed snapshot still throws although the invoice was issued and the
                    // bill's fields were filled in, so nothing reaches the save.
                    Map shotMap = APIHelper.invokeAction(snapshotAction);
                    if (shotMap != null && "0000".equals(shotMap.get("errcode"))) {
                        continue;
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("增值税发票 %1$s，获取快照失败。（%2$s : %3$s ）",
                            "InvoiceCreateEleOp_1", "fi-ar-opplugin", new Object[0]),
                            new Object[]{inv.get("billno"), shotMap == null ? null : shotMap.get("errcode"), shotMap == null ? null : shotMap.get("description")}));
                }
                // 已开票查询
                if ("0505".equals(resultMap.get("errcode"))) {
                    // Status is set before the read-back, but a failed query still throws before
                    // any save.
                    inv.set("invoicestatus", 1);
                    // 查询已开发票
                    QueryEleAction queryEleAction = new QueryEleAction(taxRegNum, inv.getString("serialno"));
                    Map queryMap = APIHelper.invokeAction(queryEleAction);
                    if (queryMap != null && "0000".equals(queryMap.get("errcode"))) {
                        String invoiceStr = queryMap.get("data").toString();
                        // The read-back data maps straight onto the Invoice model, and its PDF
                        // link, code, number and invoice date replace the bill's values.
                        Invoice invoiceRe = JsonUtils.jsonToObj(invoiceStr, Invoice.class);
                        logger.info(invoiceRe.toString());
                        inv.set("pdfurl", invoiceRe.getPdfUrl());
                        inv.set("invoicecode", invoiceRe.getInvoiceCode());
                        inv.set("invoiceno", invoiceRe.getInvoiceNo());
                        inv.set("bizdate", invoiceRe.getInvoiceDate());
                        setEntryState(inv, true);
                        continue;
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s 查询已开发票失败。（  %2$s :  %3$s ）", "InvoiceCreateEleOp_4", "fi-ar-opplugin", new Object[0]), new Object[]{inv.get("billno"), queryMap == null ? null : queryMap.get("errcode"), queryMap == null ? null : queryMap.get("description")}));
                }
                // Reached for any errcode other than the two handled above, including when the map
                // has no errcode.
                setEntryState(inv, false);
                throw new KDBizException(String.format(ResManager.loadKDString("%s 开票失败。", "InvoiceCreateEleOp_2", "fi-ar-opplugin", new Object[0]), new Object[]{inv.get("billno")}));

            }

        }
        // Any errcode other than "0000" or "0505" marks that invoice's entries failed and aborts
        // the batch above, so nothing is saved below.
        logger.info(invoices[0].getString("invoicestatus") + "/" + invoices[0].getString("pdfurl") + "/"
                + invoices[0].getString("invoiceno") + "/" + invoices[0].getString("billno") + "/"
                + invoices[0].getString("bizdate") + "/" + invoices[0].getString("elepreviewurl"));
        // Needs at least one bill: with none, invoices[0] throws ArrayIndexOutOfBoundsException in
        // the log call above. All bills are saved with the first bill's entity type, so they must
        // share it.
        SaveServiceHelper.save(invoices[0].getDataEntityType(),invoices);

        // Set only after every bill was issued or read back and saved.
        getOperationResult().setMessage(ResManager.loadKDString("开票成功。", "InvoiceCreateEleOp_3", "fi-ar-opplugin", new Object[0]));

    }

    /**
     * Writes one result code to every entry row: "1" after a successful issue or read-back, "2"
     * when the create call returned nothing or an error.
     */
    private void setEntryState(DynamicObject invoice, boolean isSuccess) {
        // The entry collection must be loaded, which onPreparePropertys requests; a bill with no
        // rows is left unchanged.
        DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
        int entrySize = entries.size();
        String status = isSuccess ? "1" : "2";
        for (int i = 0; i < entrySize; i++) {
            DynamicObject entry = entries.get(i);
            entry.set("e_invresult", status);
        }
    }



    /**
     * 服务端加载的字段属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The list includes every field this class writes back (invoicestatus, bizdate, pdfurl,
        // invoicecode, invoiceno and the entry field e_invresult), so they are loaded when the
        // bills are saved.
        List<String> keys = e.getFieldKeys();
        keys.add("asstacttype");
        keys.add("redinvoice");
        keys.add("invoicecode");
        keys.add("invoiceno");
        keys.add("invoicetype");
        keys.add("sellertin");
        keys.add("billno");
        keys.add("redinvoice");
        keys.add("blueinvoicecode");
        keys.add("blueinvoiceno");
        keys.add("inventoryflag");
        keys.add("serialno");

        keys.add("buyeracct");
        keys.add("buyeraddr");
        keys.add("buyertel");
        keys.add("buyer");
        keys.add("buyertin");
        keys.add("payer");
        keys.add("drawer");
        keys.add("checker");
        keys.add("remark");
        keys.add("tax");
        keys.add("recamount");
        keys.add("amount");
        keys.add("entry");
        keys.add("e_measureunit");
        keys.add("e_taxrate");
        keys.add("e_spectype");
        keys.add("e_unitprice");
        keys.add("e_acttaxunitprice");
        keys.add("e_quantity");
        keys.add("e_material");
        keys.add("e_expenseitem");
        keys.add("e_discountmode");
        keys.add("e_tax");
        keys.add("e_amount");
        keys.add("e_discountamount");
        keys.add("e_taxclass");
        keys.add("e_recamount");

        keys.add("e_invresult");
        keys.add("pdfurl");
        keys.add("elepreviewurl");
        keys.add("invoicestatus");
        keys.add("bizdate");
        keys.add("email");
        keys.add("e_taxunitprice");
        keys.add("e_ispresent");
    }
}
