/*
 * Extends the shared receivable field keys with those of the receivable bill itself. These cover
 * business type values, head status and amount fields, and detail entry settlement, verification
 * and invoicing fields. They also cover payment plan entry fields. Apart from string constants,
 * the class holds five private arrays that group head and entry amount keys, each reached through
 * a static getter. Original-currency and local-currency arrays are paired by position, so code
 * walking them must step through both with one index. HEAD_BIZTYPE is redeclared here:
 * ArFinBillModel.HEAD_BIZTYPE yields "billtype", while ArBaseBillModel.HEAD_BIZTYPE stays
 * "biztype", so the key a caller gets depends on the class it names.
 */
package kd.fi.ar.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Description: 应收单模型
 */
@SdkDeprecated
public class ArFinBillModel extends ArBaseBillModel {

    // 标准应收单交易类型
    /** 标准应收单 */
    public static final String ENUM_BIZTYPE_STANDARD = "standard";

    /** 费用 */
    public static final String ENUM_BIZTYPE_EXPENSE = "expense";

    /** 其他 */
    public static final String ENUM_BIZTYPE_OTHER = "other";

    /** 借款核销应收单 */
    public static final String ENUM_BIZTYPE_BORROWAR = "borrowar";

    /** 结算方式 */
    public static final String HEAD_SETTLEMENTTYPE = "settlementtype";

    /** 业务类型 */
    public static final String HEAD_BIZTYPE = "billtype";

    /** 核销状态 */
    public static final String HEAD_VERIFYSTATUS = "verifystatus";

    /** 结算状态 */
    public static final String HEAD_SETTLESTATUS = "settlestatus";

    /** 未核销金额 */
    public static final String HEAD_UNVERIFYAMT = "unverifyamount";

    /** 未收款金额 */
    public static final String HEAD_UNSETTLEAMT = "unsettleamount";

    /** 已收款金额 */
    public static final String HEAD_SETTLEAMT = "settleamount";

    /** 本位币已收款金额 */
    public static final String HEAD_SETTLELOCALAMT = "settlelocalamt";

    /** 调整金额 */
    public static final String HEAD_ADJUSTAMT = "adjustamount";

    /** 本位币调整金额 */
    public static final String HEAD_ADJUSTLOCALAMT = "adjustlocalamt";

    /** 本位币未收金额 */
    public static final String HEAD_UNSETTLELOCALAMT = "unsettlelocalamt";

    /** 已开票金额 */
    public static final String HEAD_INVOICEDAMT = "invoicedamt";

    /** 未开票金额 */
    public static final String HEAD_UNINVOICEDAMT = "uninvoicedamt";

    /** 本位币未开票金额 */
    public static final String HEAD_UNINVOICEDLOCALAMT = "uninvoicedlocalamt";

    /** 已计提坏账准备金额 */
    public static final String HEAD_BADDEBTAMT = "baddebtamt";
    
    /** 单据转出 */
    public static final String HEAD_ISTRANSFER = "istransfer";

    /** 影像号 */
    public static final String HEAD_IMAGENO = "imageno";

    /** 电子影像 */
    public static final String HEAD_ISARCHIVE = "isarchive";

    /** 是否已回写 */
    public static final String HEAD_ISWRITTENOFF = "iswrittenoff";

    /** 是否已回写 */
    public static final String HEAD_HADWRITTENOFF= "hadwrittenoff";

    /** 关联付款核销单 */
    public static final String HEAD_RELATIONPAY = "relationpay";

    /** 记账日期 */
    public static final String HEAD_BOOKDATE = "bookdate";

    /** 是否已回写核销记录 */
    public static final String HEAD_IS_WRITTEN_OFF = "iswrittenoff";

    /** 是否已回写核销记录 */
    public static final String HEAD_HAD_WRITTEN_OFF = "hadwrittenoff";

    /** 款项性质 */
    public static final String HEAD_PAYPROPERTY = "payproperty";

    /** 是否已生成凭证 */
    public static final String HEAD_ISVOUCHER = "isvoucher";

    /** 付款客户 */
    public static final String HEAD_PAYCUSTOMERID = "paymentcustomerid";



    // 明细区标识
    /** 明细区标识 */
    public static final String DETAILENTRY = "entry";

    /**
     * 明细分录标识：结算类别
     */
    public static final String ENTRY_SPECTYPE = "e_spectype";
    
    /**
     * 交易辅助属性
     */
    public static final String ENTRY_ASSISTANTATTR = "e_assistantattr";

    /**
     * 明细分录标识：源单编号
     */
    public static final String ENTRY_COREBILLNO = "e_corebillno";

    /**
     * 明细分录标识：实收金额
     */
    public static final String ENTRY_RECAMT = "e_recamount";

    /**
     * 明细分录标识：已核销数量
     */
    public static final String ENTRY_VERIFIEDQTY = "e_verifiedqty";

    /**
     * 明细分录标识：未核销数量
     */
    public static final String ENTRY_UNVERIFYQTY = "e_unverifyqty";

    /**
     * 明细分录标识：已核销金额
     */
    public static final String ENTRY_VERIFIEDAMT = "e_verifiedamt";

    /**
     * 明细分录标识：未核销金额
     */
    public static final String ENTRY_UNVERIFYAMT = "e_unverifyamt";

    /**
     * 明细分录标识：已锁定金额
     */
    public static final String ENTRY_LOCKEDAMT = "e_lockedamt";

    /**
     * 明细分录标识：未锁定金额
     */
    public static final String ENTRY_UNLOCKAMT = "e_unlockamt";

    /**
     * 明细分录标识：已结算金额
     */
    public static final String ENTRY_SETTLEDAMT = "e_settledamt";

    /**
     * 明细分录标识：已结算本位币金额
     */
    public static final String ENTRY_SETTLEDLOCALAMT = "e_settledlocalamt";

    /**
     * 明细分录标识：未结算金额
     */
    public static final String ENTRY_UNSETTLAMT = "e_unsettleamt";

    /**
     * 明细分录标识：未结算本位币金额
     */
    public static final String ENTRY_UNSETTLLOCALAMT = "e_unsettlelocalamt";

    /**
     * 明细分录标识：已确认金额
     */
    public static final String ENTRY_CONFIRMEDAMT = "e_confirmedamt";

    /**
     * 明细分录标识：未确认金额
     */
    public static final String ENTRY_UNCONFIRMAMT = "e_unconfirmamt";

    /**
     * 明细分录标识：已开票数量
     */
    public static final String ENTRY_INVOICEDQTY = "e_invoicedqty";

    /**
     * 明细分录标识：未开票数量
     */
    public static final String ENTRY_UNINVOICEDQTY = "e_uninvoicedqty";

    /**
     * 明细分录标识：已开票金额
     */
    public static final String ENTRY_INVOICEDAMT = "e_invoicedamt";

    /**
     * 明细分录标识：未开票金额
     */
    public static final String ENTRY_UNINVOICEDAMT = "e_uninvoicedamt";

    /**
     * 明细分录标识：未开票本位币金额
     */
    public static final String ENTRY_UNINVOICEDLOCALAMT = "e_uninvoicedlocalamt";
    
    /** 来源单据 id */
    public final static String ENTRY_SRCID = "e_srcid";
    
    /** 来源单据 entryid */
    public final static String ENTRY_SRCENTRYID = "e_srcentryid";

    /** 开票客户 */
    public static final String E_INVCUSTOMERID = "e_invoicecustomerid";

    /** 发货客户 */
    public static final String E_DELIVERCUSTOMERID = "e_delivercustomerid";

    /** 收款计划 */
    public static final String PLAN_ENTITY = "planentity";

    /**
     * 计划-到期日
     */
    public static final String PLAN_DUEDATE = "planduedate";

    /** 计划-结算类型 */
    public static final String PLAN_SETTLETYPE = "plansettletype";

    /** 计划-价税合计 */
    public static final String PLAN_PRICETAX = "planpricetax";

    /** 计划-本位币价税合计 */
    public static final String PLAN_PRICETAXLOC = "planpricetaxloc";

    /** 计划-未锁定金额 */
    public static final String PLAN_UNLOCKAMT = "unplanlockamt";

    /** 计划-已锁定金额 */
    public static final String PLAN_LOCKEDAMT = "planlockedamt";

    /** 计划-未结算金额 */
    public static final String PLAN_UNSETTLEAMT = "unplansettleamt";

    /** 计划-本位币未结算金额 */
    public static final String PLAN_UNSETTLELOCALAMT = "unplansettlelocamt";

    /** 计划-已结算金额 */
    public static final String PLAN_SETTLEDAMT = "plansettledamt";

    /** 计划-本位币已结算金额 */
    public static final String PLAN_SETTLEDLOCALAMT = "plansettledlocamt";
    /** 子分录 */
    public static final String SUB_ENTITY = "subentryentity";

// *******************************************************************
// *********************预付---应收互转--汇总预收金额*******************
// *******************************************************************
    /** 头部所有金额集合 */
    private static final String[] allHeadAmt = {ArFinBillModel.HEAD_RECAMOUNT, ArFinBillModel.UNINVOICEDAMT, ArFinBillModel.HEAD_AMOUNT, ArFinBillModel.HEAD_UNSETTLEAMT, ArFinBillModel.HEAD_TAX};

    /** 头部所有本位币金额集合 */
    private static final String[] allHeadLocalAmt = {ArFinBillModel.HEAD_RECLOCALAMT, ArFinBillModel.HEAD_UNINVOICEDLOCALAMT, ArFinBillModel.HEAD_LOCALAMT, ArFinBillModel.HEAD_UNSETTLELOCALAMT, ArFinBillModel.HEAD_TAXLOC};

    /** 分录所有金额集合 */
    private static final String[] allEntryAmt = {ArFinBillModel.ENTRY_AMOUNT, ArFinBillModel.ENTRY_UNINVOICEDAMT, ArFinBillModel.ENTRY_DISCOUNTAMOUNT, ArFinBillModel.ENTRY_RECAMOUNT, ArFinBillModel.ENTRY_SETTLEDAMT, ArFinBillModel.ENTRY_UNSETTLAMT, ArFinBillModel.ENTRY_TAX};

    /** 分录所有本位币金额集合 */
    private static final String[] allEntryLocalAmt = {ArFinBillModel.ENTRY_LOCALAMT, ArFinBillModel.ENTRY_UNINVOICEDLOCALAMT, ArFinBillModel.ENTRY_DISCOUNTLOCALAMT, ArFinBillModel.ENTRY_RECLOCALAMT, ArFinBillModel.ENTRY_SETTLEDLOCALAMT, ArFinBillModel.ENTRY_UNSETTLLOCALAMT, ArFinBillModel.ENTRY_TAXLOC};

    /** 分录本位币金额字段，顺序与头部本位币金额字段一一对应 */
    private static final String[] headFormEntryLocAmt = {ArFinBillModel.ENTRY_RECLOCALAMT, "e_uninvoicedlocalamt", "e_localamt", "e_unsettlelocalamt", "e_taxlocalamt"};

    /**
     * 获取所有金额
     */
    public static String[] getAllHeadAmt() {
        // Returns five head amount keys that line up one to one with getAllHeadLocalAmt. Index 0
        // pairs recamount with reclocalamt, 1 pairs uninvoicedamt with uninvoicedlocalamt, 2 pairs
        // amount with localamt, 3 pairs unsettleamount with unsettlelocalamt, and 4 pairs tax with
        // taxlocamt. Reordering or adding a key here without the same change in the local array
        // breaks that pairing. The array returned is the private static one itself, so a caller
        // that writes into it changes what every later caller receives.
        return allHeadAmt;
    }

    /**
     * 所有本位币金额
     */
    public static String[] getAllHeadLocalAmt() {
        // Returns the five head local-currency keys. They are aligned by index both with
        // getAllHeadAmt and with getHeadFormEntryLocAmt, which names the entry field behind each
        // head field. For example, index 4 links head taxlocamt to entry e_taxlocalamt, and index
        // 1 links uninvoicedlocalamt to e_uninvoicedlocalamt. All three arrays must therefore keep
        // the same length and order.
        return allHeadLocalAmt;
    }

    /**
     * 分录本位币金额字段，顺序与头部本位币金额字段一一对应
     */
    public static String[] getHeadFormEntryLocAmt() { return headFormEntryLocAmt; }

    /**
     * 所有金额
     */
    public static String[] getAllEntryAmt() {
        // Returns seven entry amount keys paired by index with getAllEntryLocalAmt. For example,
        // index 2 pairs e_discountamount with e_discountlocalamt, and index 5 pairs e_unsettleamt
        // with e_unsettlelocalamt. The set differs from the five head keys in size and order:
        // e_amount comes first and e_recamount fourth. A head index therefore does not point at
        // the matching entry amount; only getHeadFormEntryLocAmt links head fields to entry
        // fields.
        return allEntryAmt;
    }

    /**
     * 所有本位币金额
     */
    public static String[] getAllEntryLocalAmt() {
        // Returns the seven entry local-currency keys in the same order as getAllEntryAmt, ending
        // with e_taxlocalamt as the partner of e_tax. Like the other getters, it returns the
        // shared static array rather than a copy, so callers should only read from it.
        return allEntryLocalAmt;
    }
}
