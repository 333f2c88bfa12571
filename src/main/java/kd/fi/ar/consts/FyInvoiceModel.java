package kd.fi.ar.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Decription 应收，开票申请单BillModel
 */
@SdkDeprecated
public class FyInvoiceModel extends ArBaseBillModel {

    // *******************************************************************
    // **************折让开票 加卖方/加买方 弹窗表单插件标识*****************
    // *******************************************************************
    /** 表单插件-加买方 */
    public static final String KEY_ADDBUYER = "ar_addbuyer";
    /** 表单插件-更换卖方 */
    public static final String KEY_CHANGESELLER = "ar_changeseller";

    // *******************************************************************
    // **********************折让开票 专用常量标识***************************
    // *******************************************************************

    /** 应税劳务、应税服务 */
    public static final String S_SAL = "SAL";
    /** 出口零税率、免税 */
    public static final String S_EXP = "EXP";
    /** 特殊政策 */
    public static final String S_SP = "SP";
    /** 免税 */
    public static final String S_GE = "GE";
    /** 免抵退 */
    public static final String S_ELE = "ELE";
    /** 不征税 */
    public static final String S_OTHER = "OTHER";
    
    // *******************************************************************
    // ********************************折让开票 ********************************
    // *******************************************************************
    /** 发票代码  Text */
    public static final String HEAD_INVOICECODE = "invoicecode";
    /** 发票号码  Text */
    public static final String HEAD_INVOICENO = "invoiceno";
    /** 正式发票类型*/
    public static final String HEAD_INVOICETYPE = "invoicetype";
    /** 票种类型视图*/
    public static final String HEAD_INVOICETYPEVIEW = "invoicetypeview";
    /** 含税 Checkbox  */
    public static final String HEAD_INCLUDETAX = "isincludetax";
    /**开票类型*/
    public static final String HEAD_EXPENSE =  "expense";
    /**影像号*/
    public static final String HEAD_IMAGENO = "imageno";
    /**是否红冲票*/
    public static final String HEAD_REDINVOICE = "redinvoice";
    /** 红冲蓝票 MulText */
    public static final String HEAD_REDFBLUE = "redflushblue";
    /** 蓝票发票代码 Text */
    public static final String HEAD_BLUEINVCODE = "blueinvoicecode";
    /** 蓝票发票号码 Text  */
    public static final String HEAD_BLUEINVNO = "blueinvoiceno";
    /**红字信息表编号*/
    public static final String HEAD_REDINFONO = "redinfono";
    /**是否生成票据*/
    public static final String  HEAD_ISBILL  =  "isbill";
    /**收款员*/
    public static final String HEAD_PAYEE  =   "payer";
    /** 复核人   */
    public static final String HEAD_CHECKER = "checker";
    /** 开票人  */
    public static final String HEAD_DRAWER = "drawer";
    /** 电票流水号  */
    public static final String HEAD_SERIALNO  = "serialno";
    /**存货票类型*/
    public static final String HEAD_INVENTORYFLAG  = "inventoryflag";
    /**pdf链接标识*/
    public static final String HEAD_PDFURL  = "pdfurl";
    /**电子发票预览图片链接*/
    public static final String HEAD_ELEPREVIEWURL  = "elepreviewurl";
    /**发票状态*/
    public static final String HEAD_INVOICESTATUS  = "invoicestatus";
    /**日期  */
    public static final String HEAD_BIZDATE = "bizdate";

    /**申请日期  */
    public final static String HEAD_APPLYDATE = "applydate";

    /** 邮箱 */
    public  static final String HEAD_EMAIL = "email";

    // 购买方
    /** 名称 Text */
    public static final String HEAD_BUYER = "buyer";
    /**<买方纳税人识别码视图>*/
    public static final String HEAD_BUYERTIN = "buyertin";
    /**<买方地址>*/
    public static final String HEAD_BUYERADDR = "buyeraddr";
    /** <买方电话>  */
    public static final String HEAD_BUYERTEL = "buyertel";
    /** <买方开户银行>  */
    public static final String HEAD_BUYERBANK = "buyerbank";
    /**开户银行F7：bd_bebank*/
    public static final String HEAD_BUYERBANKF7 = "buyerbankf7";
    /**<买方银行账户*/
    public static final String HEAD_BUYERACCT = "buyeracct";

    // 销售方
    /** 销售方 */
    public static final String HEAD_SELLER = "seller";
    /** 名称 Text */
    public static final String HEAD_SELLERNAME = "sellername";
    /**卖方纳税人识别码视图 */
    public static final String HEAD_SELLERTIN = "sellertin";
    /**卖方地址 */
    public static final String HEAD_SELLERADDR = "selleraddr";
    /**卖方电话 */
    public static final String HEAD_SELLERTEL = "sellertel";
    /** 开户银行视图  */
    public static final String HEAD_SELLERBANK = "sellerbank";
    /**开户银行F7：ar_bankcaccseller*/
    public static final String HEAD_SELLERBANKF7 = "sellerbankf7";
    /**卖方银行账户*/
    public static final String HEAD_SELLERACCT = "selleracct";

    /**商品明细行：特殊行类型*/
    public static final String ENTRY_SPECTYPE  =  "e_spectype";

//*******************************************************************
    // ********************************扩展标识 ********************************
    // *******************************************************************

    // 按钮
    /** 填新按钮标识 withtax1 + rowIndex + fyInvoice64e804aa000002ac */
    public static final String L_FILLUP = "withtax1";
    /** 折让实收按钮标识 withtax2 + rowIndex + fyInvoice64e804aa000002ac */
    public static final String L_FILLRECAMT = "withtax2";
    /**  加卖方 (一列多)  addseller1 + rowIndex + fyInvoice64e804aa000002ac */
    public static final String L_ADDSELLER1 = "addseller1";
    /**  加卖方 (多列一)  addseller2 + rowIndex + fyInvoice64e804aa000002ac  */
    public static final String L_ADDSELLER2 = "addseller2";
    /**  移除加卖方  */
    public static final String L_CHANGESELLER = "changeseller";
    /**  加买方（一列多）  addbuyer1 + rowIndex + fyInvoice64e804aa000002ac  */
    public static final String L_ADDBUYER1 = "addbuyer1";
    /**  加买方 （多列一）  addbuyer2 + rowIndex + fyInvoice64e804aa000002ac  */
    public static final String L_ADDBUYER2 = "addbuyer2";
    /**  移除加买方  */
    public static final String L_CHANGEBUYER = "changebuyer";

    // 面板
    /** flex panel 基本信息 */
    public static final String F_BASEINFO   =  "fs_baseinfo";
    /**flex panel 金额信息 */
    public static final String F_AMTINFO = "fs_amtinfo";
    /**flex panel 加卖方折让开票  */
    public static final String F_ADDSELLER   = "flex_addseller";
    /**flex panel 卖方信息 */
    public static final String F_SELLERINFO = "flex_sellerinfo";
    /**flex panel 加买方折让开票 */
    public static final String F_ADDBUYER   = "flex_addbuyer";
    /**flex panel 买方信息 */
    public static final String F_BUYERINFO = "flex_buyerinfo";

    /** 保存 */
    public  static final String   BAR_SAVE   = "bar_save";
    /** 提交 */
    public  static final String   BAR_SUBMIT = "bar_submit";
    /** 提交并新增 */
    public  static final String   BAR_SUBMITANDNEW = "bar_submitandnew";

//*******************************************************************
    // ******************************** Erp 扩展标识 ********************************
    // *******************************************************************
    // 分录含税类型
    /** 业务线行税目税率标识 Entry:ar_taxclass */
    public static final String ENTRY_TAXCLASS = "e_taxclass";
    /** 发起折让前行发票信息标识 Entry:ar_invresult */
    public static final String ENTRY_INVRESULT = "e_invresult";
    /**买方名称*/
    public static final String HEAD_BUYER_NAME = "buyername";

    /**卖方名称*/
    public static final String HEAD_SELLER_NAME = "sellername";

    /** 商品明细 */
    public static final String ENTRY = "entry";

    /** 实收金额 */
    public static final String ENTRY_RECAMOUNT = "e_recamount";

    /**开票内容名称*/
    public static final String ENTRY_ITEM_NAME = "e_itemname";

    /**物料版本*/
    public static final String ENTRY_MATERIAL_VERSION = "e_materialversion";

    /**折让核销金额*/
    public static final String ENTRY_VETIFIED_WRITE_OFF_AMT = "e_verifiedwriteoffamt";

    /**折让核销数量*/
    public static final String ENTRY_VETIFIED_WRITE_OFF_QTY = "e_verifiedwriteoffqty";

    /**未折让核销数量*/
    public static final String ENTRY_UNVETIFIED_WRITE_OFF_QTY = "e_unverifiedwriteoffqty";

    /** 源单ID*/
    public static final String  ENTRY_SOURCEBILLID   = "e_sourcebillid";

    /** 源单分录ID*/
    public static final String  ENTRY_SOURCEBIENTRYLLID   = "e_sourcebillentryid";

    /** 是否线下开票 */
    public static final String HEAD_IS_OFFLINE = "isoffline";

    /** 未开票金额 */
    public static final String ENTRY_UNINVOICEDAMT = "e_uninvoicedamt";
}
