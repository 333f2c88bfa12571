/*
 * Converts between ar_invoice documents and the Invoice request model. convertModel2Dyn goes from
 * model to document and fills only each entry's amount. convertDyn2Model goes the other way: it
 * copies header fields, then turns each entry into zero, one or two InvoiceItem rows, depending on
 * red or blue status, the gift flag and the discount mode. getRealValue rounds prices, quantities
 * and rates to 6 decimals, and line amounts and taxes to 2.
 */
package kd.fi.ar.business.piaozone;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.Invoice;
import kd.fi.arapcommon.business.piaozone.InvoiceItem;

public class InvoiceConvertUtil {

    /**
     * Serves as the 1 in the divisor 1 + rate when tax is backed out of a tax-inclusive discount.
     */
    public static final BigDecimal ONE         = new BigDecimal("1");
    /**
     * Entry tax rates are stored as percentages, and dividing by this turns 13 into 0.13.
     */
    public static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    /**
     * Builds a new ar_invoice whose entry collection has one row per model item, in item order,
     * with only e_amount set from the item's detail amount.
     */
    public static DynamicObject convertModel2Dyn(Invoice invoice) {

        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("ar_invoice");

        // The entry row type comes from the cached entity metadata, so the new rows match the
        // document's entry schema.
        EntryProp prop = (EntryProp) (EntityMetadataCache.getDataEntityType(inv.getDataEntityType().getName())).findProperty("entry");
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();

        // 每条发票明细生成一行分录
        List<InvoiceItem> items = invoice.getItems();
        for (InvoiceItem invoiceItem : items) {
            DynamicObject invEntry = new DynamicObject(dt);
            invEntry.set("e_amount", invoiceItem.getDetailAmount());
            inv.getDynamicObjectCollection("entry").add(invEntry);
        }

        return inv;
    }


    /**
     * 将应收发票单据转为开票请求的{@link Invoice}模型对象。
     * @param inv 应收发票单据
     * @return 请求报文的模型对象。
     */
    public static Invoice convertDyn2Model(DynamicObject inv) {

        Invoice invoice = new Invoice();

        // 是否全电
        Object type = inv.get("invoicetype");
        // Type ELE marks an electronic invoice and SP or GE a paper one; any other value leaves
        // eleFlag untouched here.
        if ("ELE".equals(type)) {
            invoice.setEleFlag(true);
        } else if ("SP".equals(type) || "GE".equals(type)) {
            invoice.setEleFlag(false);
        }

        // 收集红字信息
        invoice.setType(inv.getBoolean("redinvoice") ? "1" : "0");
        invoice.setOriginalInvoiceCode(inv.getString("blueinvoicecode"));
        invoice.setOriginalInvoiceNo(inv.getString("blueinvoiceno"));

        invoice.setInventoryFlag(inv.getBoolean("inventoryflag") ? "1" : "0");
        invoice.setInventoryProjectName(ResManager.loadKDString("（详见销货清单）","InvoiceConvertUtil_0","fi-ar-business", new Object[0]));

        // 接收发票的邮箱
        invoice.setBuyerEmail(inv.getString("email"));
        // 流水号
        invoice.setSerialNo(inv.getString("serialno"));
        // 购方账号
        invoice.setBuyerAccount(inv.getString("buyeracct"));
        // 购方地址
        invoice.setBuyerAddress(inv.getString("buyeraddr"));
        // 购方固定电话
        invoice.setBuyerFixedTelephone(inv.getString("buyertel"));
        invoice.setBuyerName(inv.getDynamicObject("buyer").getLocaleString("name").getLocaleValue());

        invoice.setBuyerTaxNo(inv.getString("buyertin"));
        invoice.setPayee(inv.getString("payer"));

        // 开票人
        invoice.setDrawer(inv.getString("drawer"));
        // 复核人
        invoice.setReviewer(inv.getString("checker"));
        // 备注
        invoice.setRemark(inv.getString("remark"));

        // The tax flag is 0 only when the header tax equals zero by value, so 0.00 also counts as
        // zero.
        invoice.setTaxFlag(inv.getBigDecimal("tax").compareTo(BigDecimal.ZERO) == 0 ? "0" : "1");

        // 发票总价（6位小数）
        invoice.setTotalAmount(getRealValue(inv.getBigDecimal("recamount"), 6));

        // 金额（6位小数）
        invoice.setInvoiceAmount(getRealValue(inv.getBigDecimal("amount"), 6));

        // 合计税额（6位小数）
        invoice.setTotalTaxAmount(getRealValue(inv.getBigDecimal("tax"), 6));

        // 发票分录
        DynamicObjectCollection invEntries = inv.getDynamicObjectCollection("entry");
        for (DynamicObject invEntry : invEntries) {
            // On a red invoice, gift rows (e_ispresent) produce no item at all; on a blue invoice
            // they are handled like any other row.
            boolean isRed     = inv.getBoolean("redinvoice");
            boolean isPresent = invEntry.getBoolean("e_ispresent");

            // 红字发票跳过赠品分录
            if (isRed && isPresent) {
                continue;
            }

            // 每一单独分录作为一张发票明细
            InvoiceItem item = new InvoiceItem();

            // 计量单位
            if (null != invEntry.getDynamicObject("e_measureunit")) {
                String name = invEntry.getDynamicObject("e_measureunit").getLocaleString("name").getLocaleValue();
                item.setUnit(name);
            }

            // 规格型号
            item.setSpecModel(invEntry.getString("e_spectype"));


            // 商品编码
            DynamicObject taxClass = invEntry.getDynamicObject("e_taxclass");
            item.setGoodsCode(taxClass.getString("mergecode")); // 合并编码
            item.setGoodsName(taxClass.getLocaleString("name").getLocaleValue()); // 费用的税收分类编码名字

            String vat = taxClass.getString("vatspecialmanagement").trim();
            // 零税率标识：免税1，不征税2，普通零税率3
            switch (vat) {
                case "免税":
                    item.setZeroTaxRateFlag("1");
                    item.setPreferentialPolicy("1");
                    item.setVatException("1");
                    break;
                case "不征税":
                    item.setZeroTaxRateFlag("2");
                    item.setPreferentialPolicy("1");
                    item.setVatException("1");
                    break;
                case "普通零税率":
                    item.setZeroTaxRateFlag("3");
                    item.setPreferentialPolicy("1");
                    item.setVatException("1");
                    break;
                // 无特殊管理
                case "":
                    item.setZeroTaxRateFlag("");
                    item.setPreferentialPolicy("0");
                    item.setVatException("2");
                    break;
                default:
                    // Any other text stops the whole conversion, and the offending value is passed
                    // as the argument for the %s in the message.
                    throw new KDBizException(ResManager.loadKDString("费用的税收分类编码的“增值税特殊管理”字段取值错误，错误值为“%s”。","InvoiceConvertUtil_1","fi-ar-business", new Object[]{vat}));
            }

            // 含税单价，6位小数
            item.setUnitPrice(getRealValue(invEntry.getBigDecimal("e_taxunitprice"), 6));

            // 数量，6位小数
            BigDecimal quantity = invEntry.getBigDecimal("e_quantity");
            item.setNum(getRealValue(quantity, 6));

            String mode = invEntry.getString("e_discountmode");

            // 税率
            BigDecimal taxRate = invEntry.getBigDecimal("e_taxrate").divide(ONE_HUNDRED);
            item.setTaxRate(getRealValue(taxRate, 6));


            // 无折扣
            if ("NULL".equals(mode)) {

                // 明细折扣类型
                item.setDiscountType("0");
                // 明细税额
                item.setTaxAmount(getRealValue(invEntry.getBigDecimal("e_tax"), 2));
                // 明细含税金额
                item.setDetailAmount(getRealValue(invEntry.getBigDecimal("e_recamount"), 2));
                invoice.addItem(item);
                continue;
            }

            // 有折扣
            BigDecimal discountAmt       = invEntry.getBigDecimal("e_discountamount");
            BigDecimal unitPrice         = invEntry.getBigDecimal("e_unitprice"); // 折扣前不含税单价
            BigDecimal unitPriceWithTax  = invEntry.getBigDecimal("e_taxunitprice"); // 折扣前含税单价

            // 折扣前明细税额
            BigDecimal taxAmount = unitPrice.multiply(taxRate).multiply(quantity);
            // 折扣前明细含税金额
            BigDecimal detailAmount = unitPriceWithTax.multiply(quantity);

            item.setNum(getRealValue(quantity, 6));

            // A red invoice gets one item carrying the net amount instead of a discounted row plus
            // a discount row. With the figures above and a discount of 22.6, this gives amount
            // 203.40, unit price 101.700000 and tax 203.4 / 1.13 × 0.13 = 23.40.
            if (isRed) {
                item.setDiscountType("0");
                // 红票直接使用折扣后金额
                BigDecimal redDetailAmt       = detailAmount.subtract(discountAmt);
                BigDecimal redUnitPriceWithTax  = redDetailAmt.divide(quantity, 10, RoundingMode.HALF_UP); // 折扣后含税单价
                BigDecimal redTaxAmt = redDetailAmt.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate);
                item.setDetailAmount(getRealValue(redDetailAmt, 2));
                item.setUnitPrice(getRealValue(redUnitPriceWithTax, 6));
                item.setTaxAmount(getRealValue(redTaxAmt, 2));
                invoice.addItem(item);
                continue;
            }

            // 折扣类型：1-折扣行  2-被折扣行
            item.setDiscountType("2");
            item.setTaxAmount(getRealValue(taxAmount, 2));
            item.setUnitPrice(getRealValue(unitPriceWithTax, 6));
            item.setDetailAmount(getRealValue(detailAmount, 2));
            invoice.addItem(item);

            // 增加折扣行
            try {
                // The clone keeps the unit, goods, rate and zero-rate fields of the discounted
                // row; only quantity, type, tax, amount and unit price are replaced.
                InvoiceItem clone = (InvoiceItem) item.clone();
                // 折扣行数量取负
                clone.setNum(getRealValue(quantity.negate(), 6));
                clone.setDiscountType("1");

                // 按含税折扣金额计算折扣税额
                BigDecimal discountTaxAmt = discountAmt.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate);
                clone.setTaxAmount(getRealValue(discountTaxAmt.negate(), 2));
                clone.setDetailAmount(getRealValue(discountAmt.negate(), 2));

                // The unit price stays positive while quantity and amounts are negative; for
                // example, 22.6 / 2 gives 11.300000.
                clone.setUnitPrice(getRealValue(discountAmt.divide(quantity, 10, RoundingMode.HALF_UP), 6));

                invoice.addItem(clone);
            } catch (CloneNotSupportedException e) {
                throw new KDBizException(ResManager.loadKDString("复制发票分录失败。","InvoiceConvertUtil_2","fi-ar-business", new Object[0]));
            }

        }
        return invoice;
    }

    // -----------------------------------------------------------
    // 金额修约
    // -----------------------------------------------------------

    private static BigDecimal getRealValue(BigDecimal srcVal, int scale) {
        // Any value equal to zero comes back as BigDecimal.ZERO with scale 0, so 0.00 is sent as 0
        // whatever scale is asked for. Other values are rounded HALF_UP; for example, 2.345 at
        // scale 2 becomes 2.35.
        BigDecimal tgtVal = BigDecimal.ZERO;
        if (srcVal.compareTo(tgtVal) == 0) {
            return  tgtVal;
        }
        // 负精度时不修约
        if (scale < 0) {
            return srcVal;
        }
        return srcVal.setScale(scale, RoundingMode.HALF_UP);
    }

}
