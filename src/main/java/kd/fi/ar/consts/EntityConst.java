/*
 * Collects the string keys the receivable module uses to name entity forms and base data, plus one
 * operation key and a plugin application identifier. Every member is a public static final String
 * with no logic, so the class only supplies values for other code to pass along.
 * ENTITY_COMMONRECEIVINGBILL and CAS_RECBILL both hold "cas_recbill", so either name reaches the
 * same entity, and the two must be changed together to stay equal. OP_ARINITSETCONFIRM names an
 * operation rather than an entity, although it sits among the entity keys.
 */
package kd.fi.ar.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * Callers reach every member through the class name, since nothing here holds instance state. Keys
 * for the module's own forms, such as ar_finarbill, ar_invoice and ar_verifyrecord, share the ar_
 * prefix. The remaining keys use other prefixes, such as bos_user, bd_customer, cas_paybill,
 * im_saloutbill, er_expenseitemedit and pur_paycond. Each value must match the key of the form it
 * stands for exactly, character for character, because the strings are used as given.
 */
@SdkDeprecated
public class EntityConst {

    /**
     * 插件 AppId
     */
    public static final String APPID = "/BBRH+122=39";

    /**
     * 用户
     */
    public static final String ENTITY_USER = "bos_user";
    /**
     * 供应商
     */
    public static final String ENTITY_SUPPLIER = "bd_supplier";
    /**
     * 客户
     */
    public static final String ENTITY_CUSTOMER = "bd_customer";
    /**
     * 业务伙伴
     */
    public static final String ENTITY_BIZPARTNER = "bd_bizpartner";
    /**
     * 币别
     */
    public static final String ENTITY_CURRENCY = "bd_currency";
    /**
     * 对公客户银行账户
     */
    public static final String ENTITY_BEBANK = "bd_bebank";
    /**
     * 结果组织节点
     */
    public static final String ENTITY_ORGRESULT = "bos_org";
    /**
     * 组织架构
     */
    public static final String ENTITY_ORGPATTERN = "bos_org_pattern";
    /**
     * 金融机构
     */
    public static final String ENTITY_BANK = "bd_finorg_tree";
    /**
     * 交易条件
     */
    public static final String ENTITY_PAYCONDE = "pur_paycond";
    /**
     * 结算方式
     */
    public static final String ENTITY_SETTLEMENTTYPE = "bd_settlementtype";
    /**
     * 物料
     */
    public static final String ENTITY_MATERIAL = "bd_material";
    /**
     * 费用项目
     */
    public static final String ENTITY_EXPENSEITEMEDIT = "er_expenseitemedit";
    /**
     * 计量单位
     */
    public static final String ENTITY_MEASUREUNITS = "bd_measureunits";
    /**
     * 核销单
     */
    public static final String ENTITY_RECEIVEDBILL = "ar_receivedbill";
    /**
     * 期末结账单
     */
    public static final String ENTITY_CLOSEACCOUNT = "ar_closeaccount";
    /**
     * 结算记录
     */
    public static final String ENTITY_SETTLERECORD = "ar_settlerecord";
    /**
     * 结算方案
     */
    public static final String ENTITY_SETTLESCHEME = "ar_settlescheme";
    /**
     * 结算规则
     */
    public static final String ENTITY_SETTLESCHEMERULE = "ar_settleschemerule";

    /**
     * 结算日志
     */
    public static final String ENTITY_SETTLELOG = "ar_settlelog";
    /**
     * 核销记录
     */
    public static final String ENTITY_VERIFYRECORD = "ar_verifyrecord";
    /**
     * 手工核销单
     */
    public static final String ENTITY_MANUALVERIFY = "ar_manualverify";

    /**
     * 销售出库单
     */
    public static final String ENTITY_SALOUTBILL = "im_saloutbill";
    /**
     * 应收收款条件
     */
    public static final String ENTITY_RECCONDITION = "bd_reccondition";
    /**
     * 账龄分析报表
     */
    public static final String ENTITY_ACCTAGERPT = "ar_acctagerpt";
    /**
     * 清帐终止
     */
    public static final String ENTITY_LIQUIDATION = "ar_liquidation";

    /**
     * 应收初始化
     */
    public static final String ENTITY_ARINIT = "ar_init";
    
    /**
     * 应收初始化业务参数
     */
    public static final String ENTITY_ARINITSETS = "ar_initsettings";
    
    /**
     * 应收初始功能确认操作
     */
    public static final String OP_ARINITSETCONFIRM = "arinitsetconfirm";

    /**
     * 应收单
     */
    public static final String ENTITY_FINARBILL = "ar_finarbill";

    /**
     * 销售单
     */
    public static final String ENTITY_ARBUSBILL = "ar_busbill";
    /**
     * 应收开票申请
     */
    public static final String ENTITY_INVOICE = "ar_invoice";

    /**
     * 回款单
     */
    public static final String ENTITY_COMMONRECEIVINGBILL = "cas_recbill";

    /**
     * 客供料税目税率标识
     */
    public static final String ENTITY_GLT = "ar_goodslinktaxtype";
    /**
     * 款项性质
     */
    public static final String ENTITY_PAYPROPERTY = "ar_payproperty";
    /**
     * 应收修改单
     */
    public static final String ENTITY_FINMODIFY = "ar_finarmodifybill";

    /**
     * 计提类型
     */
    public static final String ENTITY_AR_POLICYTYPE = "ar_policytype";

    /**
     * 坏账来源类型
     */
    public static final String ENTITY_AR_SOURCETYPE = "ar_sourcetype";

    /**
     * 计提策略
     */
    public static final String ENTITY_AR_POLICY = "ar_policy";

    /**
     * 坏账准备
     */
    public static final String ENTITY_AR_BADDEBTRESERVE = "ar_baddebtreserve";

    /**
     * 计提结果表
     */
    public static final String ENTITY_AR_BADDEBTRESULT= "ar_baddebtresult";
    /**
     * 坏账准备计提
     */
    public static final String ENTITY_AR_BADDEBTRESERVEBILL = "ar_baddebtreservebill";

    /**
     * 坏账损失
     */
    public static final String ENTITY_AR_BADDEBTLOSSBILL = "ar_baddebtlossbill";

    /**
     * 计提系数表
     */
    public static final String ENTITY_AR_ACCRUALFACTOR = "ar_accrualfactor";

    /**
     * 计提取数配置表
     */
    public static final String ENTITY_AR_ACCRUALSOURCE = "ar_accrualsource";

    /**
     * 计提方案
     */
    public static final String ENTITY_AR_ACCRUALSCHEME = "ar_accrualscheme";

    /**
     * 预提方案-指标设置
     */
    public static final String ENTITY_AR_ACCRUALSCHM_IND = "ar_accrualschm_ind";

    /**
     * 收入确认单
     */
    public static final String ENTITY_AR_REVCFMBILL = "ar_revcfmbill";

    /**
     * 付款单
     */
    public static final String CAS_PAYBILL = "cas_paybill";

    /**
     * 收款单
     */
    public static final String CAS_RECBILL = "cas_recbill";
}
