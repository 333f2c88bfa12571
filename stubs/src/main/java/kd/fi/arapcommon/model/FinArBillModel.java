/* Replacement for the shared AR/AP module's field keys of the financial receivable (ar_finarbill): head
 * (HEAD_), detail entry (E_) and payment plan entry (P_) fields. */
package kd.fi.arapcommon.model;

/**
 * Holds only string field keys: ENTRY names the detail entry, HEAD_ the head, E_ its rows and P_
 * the payment plan rows. The price-tax totals map to recamount and e_recamount. E_TAXRATEID,
 * P_UNPLANLOCKAMT and P_PLANLOCKEDAMT lack their group's prefix in their values.
 */
public class FinArBillModel {
    public static final String ENTRY = "entry";
    public static final String HEAD_ORG = "org";
    public static final String HEAD_RECORG = "recorg";
    public static final String HEAD_BILLNO = "billno";
    public static final String HEAD_BILLTYPE = "billtype";
    public static final String HEAD_BIZTYPE = "biztype";
    public static final String HEAD_BIZDATE = "bizdate";
    public static final String HEAD_DUEDATE = "duedate";
    public static final String HEAD_ASSTACTTYPE = "asstacttype";
    public static final String HEAD_ASSTACT = "asstact";
    public static final String HEAD_CURRENCY = "currency";
    public static final String HEAD_BASECURRENCY = "basecurrency";
    public static final String HEAD_EXRATETABLE = "exratetable";
    public static final String HEAD_EXRATEDATE = "exratedate";
    public static final String HEAD_EXCHANGERATE = "exchangerate";
    public static final String HEAD_QUOTATION = "quotation";
    public static final String HEAD_PAYPROPERTY = "payproperty";
    public static final String HEAD_PAYCOND = "paycond";
    public static final String HEAD_SETTLEMENTTYPE = "settlementtype";
    public static final String HEAD_REMARK = "remark";
    public static final String HEAD_SALESORG = "salesorg";
    public static final String HEAD_SALESGROUP = "salesgroup";
    public static final String HEAD_SALESMAN = "salesman";
    public static final String HEAD_PRICETAXTOTAL = "recamount";
    public static final String E_MATERIAL = "e_material";
    public static final String E_ASSISTANTATTR = "e_assistantattr";
    public static final String E_SPECTYPE = "e_spectype";
    public static final String E_EXPENSEITEM = "e_expenseitem";
    public static final String E_MEASUREUNIT = "e_measureunit";
    public static final String E_QUANTITY = "e_quantity";
    public static final String E_TAXRATEID = "taxrateid";
    public static final String E_TAXRATE = "e_taxrate";
    public static final String E_AMOUNT = "e_amount";
    public static final String E_TAX = "e_tax";
    public static final String E_PRICETAXTOTAL = "e_recamount";
    public static final String E_UNLOCKAMT = "e_unlockamt";
    public static final String E_LOCKEDAMT = "e_lockedamt";
    public static final String E_SPLITDIMENSION_ID = "e_splitdimensionid";
    public static final String P_UNPLANLOCKAMT = "unplanlockamt";
    public static final String P_PLANLOCKEDAMT = "planlockedamt";
    public static final String P_SPLITDIMENSION_ID = "p_splitdimensionid";
}
