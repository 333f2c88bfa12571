/*
 * Checks InvoiceConvertUtil turning an invoice bill into the Invoice model and back. It also
 * checks the serial number format and the tax on discount lines.
 */
package kd.fi.ar.business.piaozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.fi.arapcommon.business.piaozone.Invoice;

public class InvoiceConvertUtilTest {

    /**
     * Row 1 is a gift of 1 at 113 with tax 13. Row 2 is 2 at 113 tax included, 13%, with a 26
     * discount. Every row gets the same tax class, whose special-management value is the vat
     * argument.
     */
    static Invoice convert(String head, String vat) {
        String rows = "{e_discountmode:'NULL',e_quantity:1,e_taxunitprice:113,e_taxrate:13,e_tax:13,e_recamount:113,e_ispresent:true},"
                + "{e_discountmode:'AMT',e_quantity:2,e_unitprice:100,e_taxunitprice:113,e_taxrate:13,e_discountamount:26}";
        DynamicObject bill = Json.toObject("ar_invoice", JSON.parseObject("{" + head + ",tax:13,recamount:113,buyer:{name:'B'},entry:[" + rows + "]}"));
        bill.getDynamicObjectCollection("entry").forEach(row -> row.set("e_taxclass",
                Json.toObject("taxclass", JSON.parseObject("{mergecode:'304',name:'S',vatspecialmanagement:'" + vat + "'}"))));
        return InvoiceConvertUtil.convertDyn2Model(bill);
    }

    static String items(Invoice invoice) {
        return invoice.getItems().stream().map(i -> i.getDiscountType() + ":" + i.getNum() + ":" + i.getUnitPrice() + ":"
                + i.getDetailAmount() + ":" + i.getTaxAmount() + ":" + i.getVatException()).collect(Collectors.joining(","));
    }

    @Test
    public void convertsBillsToCloudModelAndBack() {
        Store.reset();
        String serialNo = SerialNoGenerator.genSerialNo();
        assertTrue(serialNo.matches("\\d{20}") && !serialNo.equals(SerialNoGenerator.genSerialNo()));
        Invoice blue = convert("invoicetype:'ELE',serialno:'" + serialNo + "'", "");
        assertTrue(blue.isEleFlag());
        assertEquals(serialNo + ":1:113.000000:B", blue.getSerialNo() + ":" + blue.getTaxFlag() + ":" + blue.getTotalAmount() + ":" + blue.getBuyerName());
        // The discount of row 2 becomes its own line: -2 at 13, -26.00, with tax 26 − 26 / 1.13 =
        // 26 − 23.01 = 2.99, negated. An empty special-management value gives vat exception 2.
        assertEquals("0:1.000000:113.000000:113.00:13.00:2,2:2.000000:113.000000:226.00:26.00:2,1:-2.000000:13.000000:-26.00:-2.99:2", items(blue));
        // Converted back to a bill, the discount line is a third row of its own.
        assertEquals("[113.00, 226.00, -26.00]", InvoiceConvertUtil.convertModel2Dyn(blue).getDynamicObjectCollection("entry")
                .stream().map(row -> row.get("e_amount")).collect(Collectors.toList()).toString());
        // a red invoice leaves out the gift row and nets the discount
        Invoice red = convert("invoicetype:'GE',redinvoice:true", "免税");
        // Row 2 nets to 226 − 26 = 200 tax included, 100 per unit, with tax 200 − 200 / 1.13 =
        // 23.01. The exemption value gives vat exception 1.
        assertEquals("1:false:0:2.000000:100.000000:200.00:23.01:1", red.getType() + ":" + red.isEleFlag() + ":" + items(red));
        try {
            // The value X is refused, and the message names it.
            convert("invoicetype:'ELE'", "X");
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals("费用的税收分类编码的“增值税特殊管理”字段取值错误，错误值为“X”。", e.getMessage());
        }
    }

    @Test
    public void discountTaxComesFromTheUnroundedNetAmount() {
        DynamicObject bill = Json.toObject("ar_invoice", JSON.parseObject("{invoicetype:'GE',recamount:1030,buyer:{name:'B'},entry:[{e_discountmode:'AMT',"
                + "e_quantity:1,e_unitprice:1000,e_taxunitprice:1130,e_taxrate:13,e_discountamount:100,e_taxclass:{mergecode:'304',name:'S',vatspecialmanagement:''}}]}"));
        // 100 / 1.13 = 88.4956…, so the tax is 100 − 88.4956… = 11.5044…, which rounds to 11.50
        // and is negated.
        assertEquals("-11.50", InvoiceConvertUtil.convertDyn2Model(bill).getItems().get(1).getTaxAmount().toPlainString());
    }
}
