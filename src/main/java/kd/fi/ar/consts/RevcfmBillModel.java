/*
 * Adds header keys, entry keys prefixed e_, a written-off flag and one dotted entry path to the
 * keys inherited from ArBaseBillModel; all are static string constants with no behavior.
 */
package kd.fi.ar.consts;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class RevcfmBillModel extends ArBaseBillModel {
    /*
     *  单据头字段 
     */
    public static final String HEAD_PAYPROPERTY = "payproperty";
    public static final String E_LINETYPE = "linetype";
    public static final String HEAD_BOOKDATE = "bookdate";

    /**
     * The dotted value names the entry and then its field, unlike the bare keys around it.
     */
    public static final String ENTRY_SEQ = "entry.seq";
    /*
     * 子单据分录字段
     */
    public static final String E_SOURCEBILLID = "e_sourcebillid";
    public static final String E_SOURCEBILLENTRYID = "e_sourcebillentryid";
    public static final String E_CONFIRMAMT = "e_confirmamt";
    public static final String E_CONFIRMQTY = "e_confirmqty";
    public static final String E_ISALLVERIFY = "e_isallverify";
    public static final String ISWRITTENOFF = "iswrittenoff";
    /**
     * 收款类型
     */
    public static final String HEAD_BIZTYPE = "billtype";


}
