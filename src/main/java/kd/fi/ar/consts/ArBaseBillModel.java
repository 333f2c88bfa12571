package kd.fi.ar.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Description: 应收管理基础BillModel
 */
@SdkDeprecated
public class ArBaseBillModel {

    // *******************************************************************
    // *****************************头部******************************* 
    // *******************************************************************
    /** 组织 Entry：bos_org */
    public static final String HEAD_ORG = "org";

    /** 单据编号 Text */
    public static final String HEAD_NUMBER = "billno";

    /** 日期 Date */
    public static final String HEAD_BIZDATE = "bizdate";

    /** 到期日 */
    public static final String HEAD_DUEDATE = "duedate";

    /** 账龄日期 */
    public static final String HEAD_ACCT_AGE_DATE = "acctagecalcdate";

    /** 业务类型 Enum */
    public static final String HEAD_BIZTYPE = "biztype";

    /** 往来户类型 Text */
    public static final String HEAD_ASSTACTTYPE = "asstacttype";

    /** 往来户 */
    public static final String HEAD_ASSTACT = "asstact";

    /** 收款方式 Enum */
    public static final String HEAD_PAYMODE = "paymode";

    /**
     * 收款方式：现金
     */
    public static final String ENUM_PAYMODE_CASH = "CASH";

    /**
     * 收款方式：信用
     */
    public static final String ENUM_PAYMODE_CREDIT = "CREDIT";

    /** 收款条件 Entry：pur_paycond */
    public static final String HEAD_PAYCOND = "paycond";

    /** 说明 Text */
    public static final String HEAD_REMARK = "remark";

    /** 收款组织 Entry：bos_org */
    public static final String HEAD_RECORG = "recorg";

    /** 单据状态 Enum */
    public static final String HEAD_STATUS = "billstatus";

    /** 实收金额 Amount */
    public static final String HEAD_RECAMOUNT = "recamount";

    /** 本位币实收金额 Amount */
    public static final String HEAD_RECLOCALAMT = "reclocalamt";

    /** 业务币别 Entry：bd_currency */
    public static final String HEAD_CURRENCY = "currency";

    /** 汇率 Double */
    public static final String HEAD_EXCHANGERATE = "exchangerate";

    /** 汇率表 Text */
    public static final String HEAD_EXRATEABLE = "exratetable";

    /** 汇率日期 Date */
    public static final String HEAD_EXRATEDATE = "exratedate";

    /** 报价方式 Enum */
    public static final String HEAD_QUOTATION = "quotation";

    /** 金额 Amount */
    public static final String HEAD_AMOUNT = "amount";

    /** 本位币金额 Amount */
    public static final String HEAD_LOCALAMT = "localamt";

    /** 税额 Amount */
    public static final String HEAD_TAX = "tax";

    /** 本位币税额 Amount */
    public static final String HEAD_TAXLOC = "taxlocamt";

    /** 已开票金额 Amount */
    public static final String INVOICEDAMT = "invoicedamt";

    /** 未开票金额 Amount */
    public static final String UNINVOICEDAMT = "uninvoicedamt";

    /** 销售组织 Entry:bos_org */
    public static final String HEAD_SALESORG = "salesorg";

    /** 销售部门 */
    public static final String HEAD_SALESGROUP = "salesgroup";

    /** 销售员 */
    public static final String HEAD_SALESMAN = "salesman";

    /** 是否含税 CheckBox */
    public static final String ISINCLUDETAX = "isincludetax";

    /** 拆分方案 */
    public static final String HEAD_SPLITSCHEME = "splitscheme";

    /** 部门 */
    public static final String HEAD_DEPARTMENT  = "department";

    /** 来源单据ID Long */
    public static final String HEAD_SOURCE_BILL_ID  = "sourcebillid";

    // *******************************************************************
    // *****************************商品明细***************************** 
    // *******************************************************************
    /** 商品明细 */
    public static final String ENTRYENTITY = "entry";

    /** 物料 */
    public static final String ENTRY_MATERIAL = "e_material";

    /** 物料版本 */
    public static final String ENTRY_MATERIALVERSION = "e_materialversion";
    
    /** 费用项目 */
    public static final String ENTRY_EXPENSEITEM = "e_expenseitem";

    /** 计量单位 F7：bd_measureunits */
    public static final String ENTRY_MEASUREUNIT = "e_measureunit";

    /** 数量 Decimal */
    public static final String ENTRY_QUANTITY = "e_quantity";
    
    /** 基本单位 */
    public static final String ENTRY_BASEUNIT = "e_baseunit";
    
    /** 换算系数 */
    public static final String ENTRY_UNITCOEFFICIENT = "e_unitcoefficient";
    
    /** 基本数量 */
    public static final String ENTRY_BASEUNITQTY = "e_baseunitqty";
    
    /** 赠品 Bool */
    public static final String ENTRY_ISPRESENT = "e_ispresent";

    /** 无税单价 Price */
    public static final String ENTRY_UNITPRICE = "e_unitprice";

    /** 无税金额 Amount */
    public static final String ENTRY_AMOUNT = "e_amount";

    /** 本位币无税金额 Amount */
    public static final String ENTRY_LOCALAMT = "e_localamt";

    /** 税率ID */
    public static final String ENTRY_TAXRATEID = "taxrateid";
    
    /** 税额 */
    public static final String ENTRY_TAX = "e_tax";
    
    /** 税率 */
    public static final String ENTRY_TAXRATE = "e_taxrate";

    /** 含税单价 */
    public static final String ENTRY_TAXUNITPRICE = "e_taxunitprice";

    /** 本位币税额 Decimal */
    public static final String ENTRY_TAXLOC = "e_taxlocalamt";

    /** 折扣类型 Enum */
    public static final String ENTRY_DISCOUNTMODE = "e_discountmode";

    /** 折扣率 Decimal */
    public static final String ENTRY_DISCOUNTRATE = "e_discountrate";

    /** 折扣额 Amount */
    public static final String ENTRY_DISCOUNTAMOUNT = "e_discountamount";

    /** 本位币折扣额 Amount */
    public static final String ENTRY_DISCOUNTLOCALAMT = "e_discountlocalamt";

    /** 调整金额 Amount */
    public static final String ENTRY_ADJUSTAMOUNT = "e_adjustamount";

    /** 本位币调整金额 Amount */
    public static final String ENTRY_ADJUSTLOCALAMT = "e_adjustlocalamt";

    /** 实际单价 Price */
    public static final String ENTRY_ACTUNITPRICE = "e_actunitprice";

    /** 实际含税单价 DecPrice */
    public static final String ENTRY_ACTTAXUNITPRICE = "e_acttaxunitprice";

    /** 实收金额 Amount */
    public static final String ENTRY_RECAMOUNT = "e_recamount";

    /** 本位币实收金额 Amount */
    public static final String ENTRY_RECLOCALAMT = "e_reclocalamt";

    /** 源单类型 */
    public static final String ENTRY_COREBILLTYPE = "e_corebilltype";

    /** 源单编号 */
    public static final String ENTRY_COREBILLNUMBER = "e_corebillno";

    /** 源单行号 */
    public static final String ENTRY_COREBILLENTRYSEQ = "e_corebillentryseq";
    
    /** 行备注 */
    public static final String ENTRY_EREMARK = "e_remark";

    /** 已开票数量 */
    public static final String ENTRY_EINVOICEDQTY = "e_invoicedqty";

    /** 未开票数量 */
    public static final String ENTRY_EUNINVOICEDQTY = "e_uninvoicedqty";
    
    /** 未确认量 */
    public static final String ENTRY_UNCONFIRMBASEQTY = "e_unconfirmbaseqty";
    
    /** 已确认量 */
    public static final String ENTRY_CONFIRMBASEQTY = "e_confirmedbaseqty";
    
    /** 账本本位币 F7：bd_currency */
    public static final String HEAD_BASECURRENCY = "basecurrency";

    /** 是否期初单 Checkbox */
    public static final String HEAD_ISPERIOD = "isperiod";

    /** 来源单据类型 */
    public static final String HEAD_SRCBILLTYPE = "sourcebilltype";

    /** 来源单据ID */
    public static final String HEAD_SRCBILLID = "sourcebillid";

    /** 来源单据编号 */
    public static final String HEAD_SRCBILLNO = "sourcebillno";

    /** 创建人 */
    public static final String HEAD_CREATOR = "creator";

    /** 创建时间 */
    public static final String HEAD_CREATETIME = "createtime";

    /** 修改人 */
    public static final String HEAD_MODIFIER = "modifier";

    /** 修改时间 */
    public static final String HEAD_MODIFYTIME = "modifytime";

    /** 审核人 */
    public static final String HEAD_AUDITOR = "auditor";

    /** 审核日期 */
    public static final String HEAD_AUDITTIME = "auditdate";
    
    /** 单据来源类型 */
    public static final String HEAD_BILLSRCTYPE = "billsrctype";

// *******************************************************************
// ********************** 按钮标识
// *******************************************************************
    /** 新增按钮 Button */
    public static final String BAR_NEW = "bar_new";

    /** 删除按钮 Button */
    public static final String BAR_DEL = "bar_del";

    /** 保存按钮 Button */
    public static final String BAR_SAVE = "bar_save";

    /** 提交按钮 Button */
    public static final String BAR_SUBMIT = "bar_submit";

    /** 撤销按钮 Button */
    public static final String BAR_UNSUBMIT = "bar_unsubmit";

    /** 提交并新增 */
    public static final String BAR_SUBMITANDNEW = "bar_submitandnew";

    /** 打印按钮 Button */
    public static final String BAR_PRINT = "bar_print";

    /** 审核按钮 Button */
    public static final String BAR_AUDIT = "bar_audit";

    /** 反审核按钮 Button */
    public static final String BAR_UNAUDIT = "bar_unaudit";

    /** 跟踪单据 */
    public static final String BAR_TRACK = "bar_track";

    /** 生成凭证 */
    public static final String BAR_GENVOUCHER = "bar_generatevoucher";
}
