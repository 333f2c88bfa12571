/*
 * Defines the string keys for one form and its item entry, the field names of its header, nested
 * classes of fixed code values that those fields store, and the form identifiers of related
 * dialogs. Every member is a public static final String, so nothing here holds state or needs an
 * instance, and callers only reference the constants. Keys for the entry rows sit in the nested
 * Item class rather than at the top level. Two header constants, BLUEISSUETIME and
 * ORIGINALISSUETIME, hold the same key "originalissuetime", so both read and write one field.
 */
package kd.fi.ar.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * The SDK's deprecation annotation is on this outer class, but the constant values themselves are
 * unchanged by it and still resolve at compile time.
 */
@SdkDeprecated
public class OriginalBillConstant {

    /**
     * Form identifier of the header record; ITEM_ID below is the key of its row entry, whose field
     * keys are collected in Item.
     */
    public static final String FORM_ID = "sim_original_bill";
    public static final String ITEM_ID = "sim_original_bill_item";

    /**
     * Field keys are matched as exact strings, so case matters: every header key here is lower
     * case except MERGEKEY, whose value "mergeKey" has a capital K.
     */
    public static final String ID = "id";
    public static final String BATCHBELONG = "batchbelong";
    //原始单据流水号
    public static final String BILLNO = "billno";
    //原始单据开票日期
    public static final String BILLDATE = "billdate";
    //原始单据总税额
    public static final String TOTALTAX = "totaltax";
    //原始单据排除折扣行总金额
    public static final String OLDTOTALAMOUNT = "oldtotalamount";
    //原始单据剩余可开票金额(不含税)
    public static final String INVOICEAMOUNT = "invoiceamount";
    //原始单据价税合计(含税金额)
    public static final String TOTALAMOUNT = "totalamount";
    //原始单据税率
    public static final String BILLTAXRATE = "billtaxrate";
    //原始单据发票确认状态
    public static final String CONFIRMSTATE = "confirmstate";
    //蓝字发票代码
    public static final String BLUEINVOICECODE = "blueinvoicecode";
    //蓝字发票号码
    public static final String BLUEINVOICENO = "blueinvoiceno";
    //审核确认时间
    public static final String BLUEISSUETIME = "originalissuetime";
    //单据状态
    public static final String BILLSTATUS = "billstatus";
    //已确认开票金额(不含税)
    public static final String CONFIRMAMOUNT = "confirmamount";
    //币种
    public static final String CURRENCY = "currency";
    //汇率日期
    public static final String EXCHANGEDATE = "exchangedate";
    //汇率
    public static final String EXCHANGERATE = "exchangerate";
    public static final String BILLTYPE = "billtype";
    //折前原币开票金额(不含税)
    public static final String FOREIGN_ISSUED_AMOUNT = "foreignissuedamount";
    //折前原币含税合计
    public static final String FOREIGN_INVOICE_AMOUNT = "foreigninvoiceamount";
    //原币税额
    public static final String FOREIGN_TAX = "foreigntax";
    //折前原币剩余可开票价税合计
    public static final String FOREIGN_TOTAL_AMOUNT = "foreigntotalamount";
    //折后原币开票金额(不含税)
    public static final String FOREIGN_ISSUED_TOTAL_AMOUNT = "foreignissuedtotalamount";
    //折后原币开票税额
    public static final String FOREIGN_ISSUED_TAX = "foreignissuedtax";
    //原币税差异
    public static final String FOREIGN_TAX_DIFFERENCE = "foreigntaxdifference";

    //源币别
    public static final String FROM_CURR = "fromcurr";
    //目标币别
    public static final String TO_CURR = "tocurr";
    //默认汇率表
    public static final String EXRATE_TABLE = "exratetable";
    //当日本位币/源币别汇率
    public static final String EXRATE = "exrate";
    //折后本位币开票金额(不含税)
    public static final String QUOTATION = "quotation";

    //是否使用电子底账
    public static final String IS_ELE_PAPER = "iselepaper";

    //折前本位币不含税开票额
    public static final String MAIN_ISSUED_AMOUNT = "mainissuedamount";
    //折前本位币剩余可开票额
    public static final String MAIN_ISSUED_TAX = "mainissuedtax";

    //折后本位币不含税剩余可开票额
    public static final String SURPLUS_AMOUNT = "surplusamount";
    //折后本位币剩余可开票税额
    public static final String SURPLUS_TAX = "surplustax";

    //本位币税差异
    public static final String MAIN_TAX_DEVIATION = "maintaxdeviation";

    //拆分/合并标志
    public static final String SPLIT_OR_MERGE_FLAG = "splitormergeflag";
    //交易类型
    public static final String BIZ_TYPE = "biztype";
    //有效状态
    public static final String VALIDSTATE = "validstate";
    //原始单据是否拆分
    public static final String SPLIT = "split";
    //单据优先级
    public static final String PRIORITY = "priority";
    //含税标志
    public static final String HSBZ = "hsbz";
    //开票机编号
    public static final String JQBH = "jqbh";
    //开票终端编号
    public static final String TERMINALNO = "terminalno";
    //所属系统源
    public static final String SYSTEMSOURCE = "systemsource";
    //征收方式
    public static final String TAXATIONSTYLE = "taxationstyle";
    //票种
    public static final String BILLPROPERTIES = "billproperties";
    //单据备注
    public static final String BILLREMARK = "billremark";
    //购方单位/纳税人名称
    public static final String BUYERNAME = "buyername";
    //购方单位/纳税人税号
    public static final String BUYERTAXNO = "buyertaxno";
    //购方地址/电话
    public static final String BUYERADDR = "buyeraddr";
    //购方开户银行/银行账号
    public static final String BUYERBANK = "buyerbank";
    //购方联系人
    public static final String BUYERPERSONNAME = "buyerpersonname";
    //购方电话
    public static final String BUYERPHONE = "buyerphone";
    //购方邮箱
    public static final String BUYEREMAIL = "buyeremail";
    //购买方性质-个人1/企业0
    public static final String BUYERPROPERTY = "buyerproperty";
    //销方开户银行/银行账号
    public static final String SALERBANK = "salerbank";
    //销方税号
    public static final String SALERTAXNO = "salertaxno";
    //销方地址/电话
    public static final String SALERADDR = "saleraddr";
    //销方名称
    public static final String SALERNAME = "salername";
    //发票类型
    public static final String INVOICETYPE = "invoicetype";
    //发票备注
    public static final String INVOICEREMARK = "invoiceremark";
    //开票人
    public static final String DRAWER = "drawer";
    //收款人
    public static final String PAYEE = "payee";
    //复核人
    public static final String REVIEWER = "reviewer";
    //合同号码
    public static final String CONTRACTNO = "contractno";
    //业主单位名称
    public static final String PURCHASERNAME = "purchasername";
    //业主单位联系人
    public static final String PURCHASERCONTACT = "purchasercontact";
    //合同日期
    public static final String CONTRACTDATE = "contractdate";
    //合同金额
    public static final String CONTRACTAMOUNT = "contractamount";
    //业主单位联系电话
    public static final String PURCHASERPHONE = "purchaserphone";
    //总承包方名称
    public static final String SUPPLIERNAME = "suppliername";
    //总承包方联系人
    public static final String SUPPLIERCONTACT = "suppliercontact";
    //总承包方联系电话
    public static final String SUPPLIERPHONE = "supplierphone";
    //核算组织
    public static final String ORG_ID = "orgid";
    //扣税类别
    public static final String DEDUCTION = "deduction";
    //单据创建日期
    public static final String CREATEDATE = "createdate";
    //源单流水号
    public static final String ORIGINBILLSEQ = "originbillseq";
    //单据来源
    public static final String BILLSOURCE = "billsource";
    //特殊行房地产预付款
    public static final String SPECIALTYPE = "specialtype";
    //合并生成单据时，作为明细的合并键，存放合并的必要信息，如客户，币种等。
    public static final String MERGEKEY = "mergeKey";
    //数电发票-发票号码标识
    public static final String INFOCODE = "infocode";
    //原单开票时间
    public static final String ORIGINALISSUETIME = "originalissuetime";
    //申请人
    public static final String APPLICANT = "applicant";
    //原蓝票购方名称
    public static final String ORIBUYERNAME = "oribuyername";
    //原蓝票购方地址、电话
    public static final String ORIBUYERADDR = "oribuyeraddr";
    //原蓝票购方开户银行、银行账号
    public static final String ORIBUYERBANK = "oribuyerbank";
    /**
     * Key of the split rule field; the textfield1 to textfield5 keys that follow are generic names
     * reused for amounts and one state, so their meaning rests only on the comments beside them,
     * not on the names.
     */
    public static final String SPLITRULE = "splitrule";
    //待勾稽金额
    public static final String TEXTFIELD5 = "textfield5";
    //勾稽状态 0-初始；1-已全部勾稽;2-已部分勾稽
    public static final String TEXTFIELD4 = "textfield4";
    //未收款金额
    public static final String TEXTFIELD3 = "textfield3";
    //收款金额
    public static final String TEXTFIELD2 = "textfield2";
    //订单金额
    public static final String TEXTFIELD1 = "textfield1";
    //销售组织
    public static final String SALES_ORG = "salesorg";
    //结算组织
    public static final String SETTLEMENT_ORG = "settlementorg";
    //资金组织
    public static final String CAPITAL_ORG = "capitalorg";
    //货物类别
    public static final String GOODSTYPE = "goodstype";
    //预留字段
    public static final String CUSTOMNAME = "customname";

    /**
     * Each number joins a prefix, arfin_ or ar_busbill_, a category and the shared suffix _BT_S.
     * Code that builds such a number from parts must keep that exact pattern; for example,
     * ar_busbill_ plus standard plus _BT_S gives ARBUS_STANDARD_NUM.
     */
    public static class BillTypeNumEnum {

        //应收开票申请痕迹对应的原始单
        //标准应收-蓝字应收单
        public static final String ARFIN_STANDARD_NUM = "arfin_standard_BT_S";
        //费用应收-蓝字应收单
        public static final String ARFIN_EXPENSE_NUM = "arfin_expense_BT_S";
        //其他应收单-蓝字应收单
        public static final String ARFIN_OTR_NUM = "arfin_other_BT_S";
        //借款单-蓝字应收单
        public static final String ARFIN_BORROW_NUM = "arfin_borrowar_BT_S";
        //合同流水-蓝字应收单
        public static final String ARFIN_SERSAL_NUM = "arfin_sersal_BT_S";
        //销售费用单-蓝字应收单
        public static final String ARFIN_SALEFEE_NUM = "arfin_salefee_BT_S";

        //应收发票痕迹对应的原始单
        //其他应收单-业务单据
        public static final String ARBUS_OTR_NUM = "ar_busbill_other_BT_S";
        //预收款-销售费用单
        public static final String ARBUS_SALEFEE_NUM = "ar_busbill_salefee_BT_S";
        //合同流水-预收工程结算单
        public static final String ARBUS_SERSAL_NUM = "ar_busbill_sersal_BT_S";
        //标准应收-出库单
        public static final String ARBUS_STANDARD_NUM = "ar_busbill_standard_BT_S";
    }

    /**
     * These are plain string codes rather than a Java enum, so stored states must be compared with
     * equals, and nothing in this class rejects a value outside "0" to "2".
     */
    public static class ConfirmStateEnum {
        //未确认：发票痕迹中没有该原始单的数据为未确认
        public static final String UNCONFIRMED = "0";
        //部分确认：发票痕迹中含有该原始单，开具金额小于原始单开具金额
        public static final String PART_CONFIRM = "1";
        //全部确认：开具金额达到原始单开具金额或者红冲
        public static final String CONFIRMED = "2";
    }

    /**
     * Validity codes; NORMAL also appears in PriorityEnum and TaxationStyleEnum with the same
     * value "0", so qualify it with its class name, because a bare NORMAL is ambiguous when
     * several of these classes are imported statically.
     */
    public static class ValidStateEnum {
        public static final String NORMAL = "0";
        public static final String SHELVE = "1";
        public static final String ISSUE_END = "2";
    }

    /**
     * SPLIT is "0" and UNSPLIT is "1", so a check for a split bill must compare against "0" and
     * must not read "1" as meaning true.
     */
    public static class SplitEnum {
        //原始单据是否拆分
        public static final String SPLIT = "0";
        public static final String UNSPLIT = "1";
    }

    /**
     * Two priority codes held as strings, so ordering them relies on string comparison and not on
     * numbers.
     */
    public static class PriorityEnum {
        public static final String NORMAL = "0";
        public static final String URGENT = "1";
    }

    /**
     * Codes for the HSBZ key, where "1" is the tax-included code and "0" the tax-excluded one.
     */
    public static class HSBZEnum {
        //含税标志
        public static final String NO_INCLUDE_TAX = "0";
        public static final String INCLUDE_TAX = "1";
    }

    /**
     * Three levy codes; the value "0" here shares the name NORMAL with the other code classes that
     * use "0" for their default.
     */
    public static class TaxationStyleEnum {
        //征收方式
        public static final String NORMAL = "0";
        public static final String REDUCED_LEVY = "1";
        public static final String DIFFERENCE_LEVY = "2";
    }

    /**
     * BillSpecialEnum and BillPropertity hold the same two strings, "1" and "-1", so a value taken
     * from any of the three classes compares equal to its counterpart in the others.
     */
    public static class BillPropertiesEnum {
        //票种
        public static final String BLUE = "1";
        public static final String RED = "-1";
    }

    /**
     * Its values are identical to BillPropertiesEnum, but it is a separate class, so either one
     * can be changed without touching the other.
     */
    public static class BillSpecialEnum {
        //票种:规避发票影响范围
        public static final String BLUE = "1";
        public static final String RED = "-1";
    }

    /**
     * Here "0" is the enterprise code, a real value, so it must not be treated as empty or unset.
     */
    public static class BuyerPropertyEnum {
        //购买方性质-个人1/企业0
        public static final String PERSONAL = "1";
        public static final String ENTERPRISE = "0";
    }

    /**
     * Source codes run from "1" to "5"; SCAN at "5" is its own source and is not a kind of OTHER,
     * which is "4".
     */
    public static class BillSourceEnum {
        //单据来源
        public static final String EXCEL = "1";
        public static final String BUSINESS_SYSTEM = "2";
        public static final String BILL_PUSH = "3";
        public static final String OTHER = "4";
        //扫码导入
        public static final String SCAN = "5";
    }

    /**
     * Keys of fields on each row of the ITEM_ID entry; several come in pairs of a plain key and a
     * from-prefixed key, such as TAXUNITPRICE and FROM_TAX_PRICE, and the two keys of a pair
     * address separate fields.
     */
    public static class Item {
        public static final String ENTRYID = "entryid";
        //序号
        public static final String SEQ = "seq";
        //货物名称
        public static final String GOODSNAME = "goodsname";
        //商品编码
        public static final String SPBM = "spbm";
        //规格型号
        public static final String SPECIFICATION = "specification";
        //单位
        public static final String UNIT = "unit";
        //数量
        public static final String NUM = "num";
        //无税单价
        public static final String UNITPRICE = "unitprice";
        //含税单价
        public static final String TAXUNITPRICE = "taxunitprice";
        //源单单价
        public static final String ORIUNITPRICE = "oriunitprice";
        //合计金额(不含税)
        public static final String AMOUNT = "amount";
        //含税金额
        public static final String TAXAMOUNT = "taxamount";
        //税率
        public static final String TAXRATE = "taxrate";
        //税额
        public static final String TAX = "tax";
        //行类型：全部、折扣行、明细行
        public static final String ROWTYPE = "rowtype";
        //商品/服务编码
        public static final String GOODSCODE = "goodscode";
        //商品/服务简称
        public static final String GOODSSIMPLENAME = "goodssimplename";
        //特定业务类型
        public static final String POLICYCONTANTS = "policycontants";
        //行备注
        public static final String REMARK = "remark";
        //剩余可开票数量
        public static final String REMAINVALIDNUM = "remainvalidnum";
        //剩余可开票金额
        public static final String REMAINVALIDAMOUNT = "remainvalidamount";
        //剩余可开票税额
        public static final String REMAINVALIDTAX = "remainvalidtax";
        //优惠政策标识
        public static final String POLICYLOGO = "policylogo";
        //折扣额
        public static final String DISCOUNTAMOUNT = "discountamount";
        //折扣率
        public static final String DISCOUNTRATE = "discountrate";
        //原始单据行所属系统源唯一标记(扣减字段)
        public static final String BILLSOURCEID = "billsourceid";
        //源货物名
        public static final String ORIGOODSNAME = "origoodsname";
        //源规格型号
        public static final String ORISPECIFICATION = "orispecification";
        //源单位
        public static final String ORIUNIT = "oriunit";
        //源数量
        public static final String ORINUM = "orinum";

        /**
         * EXTRAFIELD to EXTRAFIELD5 are generic keys whose use is not fixed here; the first one
         * has no digit, so there is no extrafield1 key.
         */
        public static final String EXTRAFIELD = "extrafield";

        public static final String EXTRAFIELD2 = "extrafield2";

        public static final String EXTRAFIELD3 = "extrafield3";

        public static final String EXTRAFIELD4 = "extrafield4";

        public static final String EXTRAFIELD5 = "extrafield5";

        //行税差异
        public static final String TAXDEVIATION = "taxdeviation";
        //扣减时对应明细行pk
        public static final String DEDUCTEDPK = "deductedpk";
        //含税单价
        public static final String FROM_TAX_PRICE = "fromtaxprice";
        //无税单价
        public static final String FROM_PRICE = "fromprice";
        //剩余可开票金额(不含税)
        public static final String FROM_AMOUNT = "fromamount";
        //剩余可开票原币金额(不含税)
        public static final String FROM_ISSUED_AMOUNT = "fromissuedamount";
        //应纳税额
        public static final String FROM_TAX = "fromtax";
        //剩余可开票原币税额
        public static final String FROM_ISSUED_TAX = "fromissuedtax";
        //折前单价(不含税)
        public static final String FROM_DISCOUNT_AMOUNT = "fromdiscountamount";
        //折前单价含税
        public static final String FROM_TAX_AMOUNT = "fromtaxamount";
        //行税差异
        public static final String FROMTAXDEVIATION = "fromtaxdeviation";

        //拆分并合并时，新生成的单据记录该字段，作为原单应收金额合计原币金额
        public static final String COMBINEAMOUNT = "combineamount";

        //拆分并合并时，新生成的单据记录该字段，作为原单应收金额合计本位币金额
        public static final String COMBINE_LOCAL_AMOUNT = "combinelocalamount";

    }

    /**
     * Codes for the ROWTYPE item key, where ALL is "0", discount rows are "1" and detail rows are
     * "2"; these are strings, like every other code in this file.
     */
    public static class RowTypeEnum {
        public static final String ALL = "0";
        public static final String DISCOUNT = "1";
        public static final String NORMAL = "2";
    }

    /**
     * Positive and negative are "1" and "-1", the same strings as BLUE and RED in
     * BillPropertiesEnum.
     */
    public static class BillPropertity {

        public static final String POSITIVE = "1";
        public static final String NEGATIVE = "-1";
    }

    /**
     * Dialog form identifiers, kept apart from the field keys because each one names a whole form
     * rather than a field on the original bill.
     */
    public static class Dialog {

        public static final String IMPORT = "sim_original_bill_import";
        public static final String INVOICES_PREVIEW = "sim_original_invs_preview";
        public static final String SIM_ORI_PREVIEW = "sim_ori_preview";
        public static final String SIM_BILL_PROCESS = "sim_bill_process";
        public static final String SIM_SPLIT_PROCESS = "sim_split_process";
    }
}
