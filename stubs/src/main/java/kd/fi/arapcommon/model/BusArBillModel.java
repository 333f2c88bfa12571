/* Replacement for the shared AR/AP module's field keys of the estimated receivable (ar_busbill), as
 * the first commit reads them literally elsewhere: its entry carries the invoice numbers under
 * invoicecode and invoiceno (InvoiceCloudCallBackService), the related-invoice amounts under
 * e_relateinv* and the price-tax total under e_recamount (FiBotpCallBackService). */
package kd.fi.arapcommon.model;

/**
 * Holds only string field keys of the estimated receivable: HEAD_ for the head and E_ for entry
 * rows. The price-tax totals map to recamount and e_recamount. E_INVOICECODE and E_INVOICENO lack
 * the e_ prefix the other E_ keys carry.
 */
public class BusArBillModel {
    public static final String HEAD_ORG = "org";
    public static final String HEAD_BILLNO = "billno";
    public static final String HEAD_BIZDATE = "bizdate";
    public static final String HEAD_ASSTACTTYPE = "asstacttype";
    public static final String HEAD_ASSTACT = "asstact";
    public static final String HEAD_PAYPROPERTY = "payproperty";
    public static final String HEAD_CURRENCY = "currency";
    public static final String HEAD_EXRATETABLE = "exratetable";
    public static final String HEAD_EXRATEDATE = "exratedate";
    public static final String HEAD_QUOTATION = "quotation";
    public static final String HEAD_EXCHANGERATE = "exchangerate";
    public static final String HEAD_BASECURRENCY = "basecurrency";
    public static final String HEAD_PRICETAXTOTAL = "recamount";
    public static final String HEAD_PRICETAXTOTALLOC = "reclocalamt";
    public static final String HEAD_AMOUNT = "amount";
    public static final String HEAD_LOCALAMT = "localamt";
    public static final String HEAD_TAX = "tax";
    public static final String HEAD_TAXLOCAMT = "taxlocamt";
    public static final String HEAD_UNRELATEINVAMT = "unrelateinvamt";
    public static final String HEAD_UNRELATEINVLOCAMT = "unrelateinvlocamt";
    public static final String HEAD_RELATEINVAMT = "relateinvamt";
    public static final String HEAD_RELATEINVLOCAMT = "relateinvlocamt";
    public static final String HEAD_INVAMT = "invamt";
    public static final String HEAD_INVLOCAMT = "invlocamt";
    public static final String HEAD_INVOICENO = "headinvoiceno";
    public static final String HEAD_INVOICECODE = "headinvoicecode";
    public static final String E_PRICETAXTOTAL = "e_recamount";
    public static final String E_PRICETAXTOTALLOC = "e_reclocalamt";
    public static final String E_QUANTITY = "e_quantity";
    public static final String E_TAXUNITPRICE = "e_taxunitprice";
    public static final String E_AMOUNT = "e_amount";
    public static final String E_LOCALAMT = "e_localamt";
    public static final String E_RELATEINVQTY = "e_relateinvqty";
    public static final String E_UNRELATEINVQTY = "e_unrelateinvqty";
    public static final String E_UNRELATEINVAMT = "e_unrelateinvamt";
    public static final String E_UNRELATEINVLOCAMT = "e_unrelateinvlocamt";
    public static final String E_RELATEINVAMT = "e_relateinvamt";
    public static final String E_RELATEINVLOCAMT = "e_relateinvlocamt";
    public static final String E_INVOICECODE = "invoicecode";
    public static final String E_INVOICENO = "invoiceno";
    public static final String E_INVQTY = "e_invqty";
    public static final String E_INVNOTAXAMT = "e_invnotaxamt";
    public static final String E_INVNOTAXLOCAMT = "e_invnotaxlocamt";
    public static final String E_INVOICEDTAX = "e_invoicedtax";
    public static final String E_INVOICEDLOCTAX = "e_invoicedloctax";
    public static final String E_INVAMT = "e_invamt";
    public static final String E_INVLOCAMT = "e_invlocamt";
}
