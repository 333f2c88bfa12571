/*
 * Maps short service keys to fully qualified implementation class names and instantiates the
 * mapped class on request. The static initializer fills one shared map once, when the class is
 * initialized, and getService afterwards only reads it. A caller passes a key, getService resolves
 * it to a class name, and TypesContainer.createInstance turns that name into the returned object.
 * Unknown keys fail at once with a localized RuntimeException, before any instantiation is
 * attempted.
 */
package kd.fi.ar.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds no instance state, and every member is static, so callers use ServiceFactory.getService
 * directly.
 */
public class ServiceFactory {
    /**
     * Key to class-name registry written only by the static block below, so every entry exists
     * before the first getService call can run. Keys are matched exactly and case-sensitively. A
     * second put with an existing key would silently replace the earlier class name, so each new
     * key must be unique.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    static {
        //更新财务应收单关联的业务产生的单据信息
        serviceMap.put("updateFinArBill", "kd.fi.ar.mservice.FiBotpCallBackService");
        //更新业务单据信息
        serviceMap.put("updateBusArBill",
                "kd.fi.ar.mservice.BusOriginalCallBackService");
        // “应收原币单核查”的核查服务
        serviceMap.put("Original2FinArCheckService", "kd.fi.ar.mservice.Original2FinArCheckService");
        // 收款单自动结算
        serviceMap.put("arrecsettle", "kd.fi.ar.mservice.ArReceiveAutoSettleService");
        // This key resolves to a class in the kd.fi.ap package rather than kd.fi.ar, so this
        // factory also hands out that implementation.
        serviceMap.put("apDisposer","kd.fi.ap.mservice.FinApBillDisposer");
        // Paired with apDisposer above: the two keys differ only in prefix and map to separate
        // disposer classes.
        serviceMap.put("arDisposer","kd.fi.ar.mservice.FinArBillDisposer");

        //付款单自动结算
        serviceMap.put("arpaysettle","kd.fi.ar.mservice.ArPayAutoSettleService");
        // Registered without a comment. Callers must use the key arself exactly, because it is
        // distinct from recself below even though both name self-settle services.
        serviceMap.put("arself", "kd.fi.ar.mservice.ArSelfSettleService");
        //收款单自相抵扣
        serviceMap.put("recself" , "kd.fi.ar.mservice.RecSelfSettleService");
        // 收款单的队列服务
        serviceMap.put("RecBillListener" , "kd.fi.ar.mservice.RecBillListener");
        //应收开票自动核销
        serviceMap.put("autoverify", "kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService");
        //应收开票自相抵扣
        serviceMap.put("salself", "kd.fi.ar.mservice.verify.SalSelfVerifyService");
        // 开票核销
        serviceMap.put("arautoverify", "kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService");
        //报表公式取数服务
        serviceMap.put("Ar4BcmRptFormulaService","kd.fi.ar.report.Ar4BcmRptFormulaService");
        //发票购买方名称升级插件的服务端实现类
        serviceMap.put("ArInvoiceBuyerNameUpgradePlugin", "kd.fi.ar.mservice.upgrade.ArInvoiceBuyerNameUpgradePlugin");
        //自动取消结算校验
        serviceMap.put("AutoUnSettleValidate","kd.fi.arapcommon.service.AutoUnSettleValidateService");
        // 汇率升级插件
        serviceMap.put("ArExRateUpgradePlugin","kd.fi.ar.mservice.upgrade.ArExRateUpgradePlugin");
        // 业务类型升级插件
        serviceMap.put("ArBizTypeUpgradePlugin","kd.fi.ar.mservice.upgrade.ArBizTypeUpgradePlugin");
        // For this and the next entry the key does not always match the class simple name, so the
        // key string, not the class name, is what callers pass.
        serviceMap.put("ArClosePeriodUpgradePlugin","kd.fi.ar.mservice.upgrade.ArClosePeriodUpgradePlugin");
        // Example of a key that differs from its target: arLqdDataUpgradePlugin resolves to
        // LqdDataUpgradePlugin, whose simple name lacks the Ar prefix.
        serviceMap.put("arLqdDataUpgradePlugin", "kd.fi.ar.mservice.upgrade.LqdDataUpgradePlugin");
        //认领结算校验
        serviceMap.put("ClaimSettleValidate", "kd.fi.arapcommon.service.ClaimSettleValidateService");
        // 财务应收单未开票数量升级插件
        serviceMap.put("ArfinbillUninvoicedqtyUpgradePligin","kd.fi.ar.mservice.upgrade.ArfinbillUninvoicedqtyUpgradePligin");
        // 开票服务
        serviceMap.put("IssueInvoiceService","kd.fi.ar.mservice.IssueInvoiceService");
        // 针对应收开票单发票单位加字段升级
        serviceMap.put("ArInvoiceUnitUpgradePlugin","kd.fi.ar.mservice.upgrade.ArInvoiceUnitUpgradePlugin");
        // Like other upgrade-plugin entries, this key equals the simple class name, so lookup by
        // that name succeeds.
        serviceMap.put("GLTInvNameUpgradePlugin", "kd.fi.ar.mservice.upgrade.GLTInvNameUpgradePlugin");
        // Key and simple class name are identical here as well.
        serviceMap.put("WoffBusBillPushJournalUpdatePlugin", "kd.fi.ar.mservice.upgrade.WoffBusBillPushJournalUpdatePlugin");
        // 记账日期升级插件
        serviceMap.put("ArBookDateUpgradePlugin", "kd.fi.ar.mservice.upgrade.BookDateUpgradePlugin");
        // Another upgrade entry added without a comment. Its key follows the same pattern of
        // equaling the class simple name.
        serviceMap.put("ArWoffAmtUpgradePlugin", "kd.fi.ar.mservice.upgrade.ArWoffAmtUpgradePlugin");
        // 销售发票 金额类型升级服务
        serviceMap.put("AiAmountTypeUpgradePlugin","kd.fi.ar.mservice.upgrade.AiAmountTypeUpgradePlugin");
        // Maps to an upgrade class whose simple name matches the key.
        serviceMap.put("ArApBillAddIndexUpgradePlugin", "kd.fi.ar.mservice.upgrade.ArApBillAddIndexUpgradePlugin");
        //应收调汇单服务
         serviceMap.put("ArAdjustExchange", "kd.fi.ar.mservice.ArAdjustExchangeBillService");
        //应收来源字段升级服务
        serviceMap.put("ArBusMostSrcFieldUpgradePlugin","kd.fi.ar.mservice.upgrade.ArBusMostSrcFieldUpgradePlugin");

        //应收冲销核销服务
        serviceMap.put("ArWrittenOffVerifyService", "kd.fi.ar.mservice.writtenoffverify.ArWrittenOffVerifyService");
         //核销调用核算 EC 服务
         serviceMap.put("ArVerifyInvokeCalEC", "kd.fi.ar.mservice.kdtx.ec.ArVerifyInvokeCalECService");
         //核销反写销售 EC 服务
         serviceMap.put("ArVerifyWBSalEC", "kd.fi.ar.mservice.kdtx.ec.ArVerifyWBSalECService");
         //取消核销反写销售 EC 服务
         serviceMap.put("ArUnVerifyWBSalEC", "kd.fi.ar.mservice.kdtx.ec.ArUnVerifyWBSalECService");

        //升级插件，处理核销记录表的单据类型
        serviceMap.put("ArVerifyBillTypeUpgradePlugin", "kd.fi.ar.mservice.upgrade.ArVerifyBillTypeUpgradePlugin");
        // Upgrade entry registered without a descriptive comment. It resolves only through the
        // exact key shown.
        serviceMap.put("ArBizDescriptionUpgradePlugin", "kd.fi.ar.mservice.upgrade.ArBizDescriptionUpgradePlugin");
        //应收流水往来户数据升级
        serviceMap.put("ArJournalAsstactUpgradePlugin","kd.fi.ar.mservice.upgrade.ArJournalAsstactUpgradePlugin");
        //财务应收单确认数量数据升级
        serviceMap.put("FinArBillConfirmQtyUpgradePlugin", "kd.fi.ar.mservice.upgrade.FinArBillConfirmQtyUpgradePlugin");
        // Separate key for a second confirm-quantity upgrade class. It sits beside the one above,
        // so both remain resolvable.
        serviceMap.put("FinArBillConfirmQtyUpgradePluginReplace", "kd.fi.ar.mservice.upgrade.FinArBillConfirmQtyUpgradePluginReplace");
        // A third confirm-quantity key whose short name differs from its class
        // FinArBillConfirmQtyUpgradeNewPlugin. Three distinct keys now lead to three distinct
        // classes.
        serviceMap.put("ConfirmQtyUpgrade", "kd.fi.ar.mservice.upgrade.FinArBillConfirmQtyUpgradeNewPlugin");
        //应收单据类型参数升级服务
        serviceMap.put("ArBillTypeParamUpgradePlugin","kd.fi.ar.mservice.upgrade.ArBillTypeParamUpgradePlugin");
        // Maps to a class in the kdtx.ec package, alongside the other EC-suffixed entries.
        serviceMap.put("RecBillChangedEC", "kd.fi.ar.mservice.kdtx.ec.RecBillChangedECService");
        //取业务单据信息服务
        serviceMap.put("ArGetBizBillInfoImpl", "kd.fi.arapcommon.service.ArGetBizBillInfoImpl");

        //暂估应收红蓝核销冲销处理
        serviceMap.put("BusRedBlueVerifyWriteOffHandle", "kd.fi.arapcommon.service.verify.BusRedBlueVerifyWriteOffHandle");
        //应收初始化服务
        serviceMap.put("ArInitService", "kd.fi.ar.business.service.impl.ArInitService");
        // 应收冲销红蓝核销 EC 服务
        serviceMap.put("ArWrittenOffRedBuleVerifyECService", "kd.fi.ar.mservice.kdtx.ec.ArWrittenOffRedBuleVerifyECService");
        // 核销处置 EC
        serviceMap.put("ArVerifyDisposeECService", "kd.fi.ar.mservice.kdtx.ec.ArVerifyDisposeECService");
        // Registered next to ArVerifyDisposeECService but pointing at a different class, so the
        // two keys are not interchangeable.
        serviceMap.put("VerifyDisposeCollBillECService", "kd.fi.ar.mservice.kdtx.ec.VerifyDisposeCollBillECService");
        // Upgrade entry whose key equals its simple class name.
        serviceMap.put("FinArTaxLocUpgradePlugin", "kd.fi.ar.mservice.upgrade.FinArTaxLocUpgradePlugin");
        // Same key-equals-class-name pattern as the entry above.
        serviceMap.put("ArConcdataruleUpgradePlugin","kd.fi.ar.mservice.upgrade.ArConcdataruleUpgradePlugin");
        //收入确认规则及参数升级插件
        serviceMap.put("ArRevcfRuleAndParamUpgradePlugin","kd.fi.ar.mservice.upgrade.ArRevcfRuleAndParamUpgradePlugin");
        // 发票本位币金额升级插件
        serviceMap.put("ArInvoiceLocalAmtP1UpgradePlugin","kd.fi.ar.mservice.upgrade.ArInvoiceLocalAmtP1UpgradePlugin");
        // 来源单据业务日期升级插件
        serviceMap.put("BusArSrcBizDateUpgradePlugin","kd.fi.ar.mservice.upgrade.BusArSrcBizDateUpgradePlugin");
        // 暂估应收单未冲销金额升级插件
        serviceMap.put("BusArUnwoffAmtUpgradePlugin","kd.fi.ar.mservice.upgrade.BusArUnwoffAmtUpgradePlugin");
        // 暂估应收单已开票金额升级插件
        serviceMap.put("BusArBillInvoicedAmtUpgradePlugin","kd.fi.ar.mservice.upgrade.BusArBillInvoicedAmtUpgradePlugin");
        // 客户余额服务
        serviceMap.put("CustomerBalanceService","kd.fi.ar.mservice.api.service.CustomerBalanceService");
        //收入确认单基本单位升级插件
        serviceMap.put("ArRevcfmBillBaseUnitUpgradePlugin", "kd.fi.ar.mservice.upgrade.ArRevcfmBillBaseUnitUpgradePlugin");
        // 应收方案结算服务
        serviceMap.put("ArSchemeSettleService", "kd.fi.ar.mservice.ArSchemeSettleService");
        //结算服务
        serviceMap.put("ArApSchemeSettleActionService", "kd.fi.arapcommon.service.ArApSchemeSettleActionService");
        // 暂估应收单关联字段升级插件
        serviceMap.put("BusArBillRelateFieldUpgradePlugin", "kd.fi.ar.mservice.upgrade.BusArBillRelateFieldUpgradePlugin");
        // 财务应收单确认字段升级插件
        serviceMap.put("FinArBillConfirmFieldUpgradePlugin","kd.fi.ar.mservice.upgrade.FinArBillConfirmFieldUpgradePlugin");
        // Counterpart of the FinArBillConfirmFieldUpgradePlugin entry, pointing at a separate
        // class.
        serviceMap.put("RevcfmBillConfirmFieldUpgradePlugin","kd.fi.ar.mservice.upgrade.RevcfmBillConfirmFieldUpgradePlugin");
        // 数据升级修复服务
        serviceMap.put("DataUpgradeRepairService","kd.fi.arapcommon.service.repair.DataUpgradeRepairService");
        //按发票云核销服务
        serviceMap.put("ArWriteoffByInvCloudService", "kd.fi.ar.mservice.ArWriteoffByInvCloudService");
        // 关账记录及余额修复
        serviceMap.put("ArCloseRecordandBalanceRepair","kd.fi.ar.mservice.upgrade.ArCloseRecordandBalanceRepairPlugin");
        //反写发票单废弃标志
        serviceMap.put("AbandonInvoiceService", "kd.fi.ar.mservice.AbandonInvoiceService");
        // 升级插件，处理应收发票对应的发票类型
        serviceMap.put("ArInvoiceInvTypeUpgradePlugin", "kd.fi.ar.mservice.upgrade.ArInvoiceInvTypeUpgradePlugin");
        // Registered without a comment; the key is the class simple name in kd.fi.ar.mservice.
        serviceMap.put("PreOriginalParamService", "kd.fi.ar.mservice.PreOriginalParamService");
        // 自动生成原币单服务
        serviceMap.put("AutoGenerateOriginalService", "kd.fi.ar.mservice.AutoGenerateOriginalService");
        // This and the following entries up to ArOriginalMessageService are uncommented. Each key
        // equals its class simple name, split between the kd.fi.ar and kd.fi.arapcommon packages.
        serviceMap.put("SimtoArVerifyByOpService", "kd.fi.ar.mservice.verify.SimtoArVerifyByOpService");
        // Resolves to a class in the same package as PreOriginalParamService above.
        serviceMap.put("PreOriginalVerifyEnableService", "kd.fi.ar.mservice.PreOriginalVerifyEnableService");
        // Points into the arapcommon verify package rather than kd.fi.ar.
        serviceMap.put("ArSaloutVerifyUpdateSaloutECService", "kd.fi.arapcommon.service.verify.ArSaloutVerifyUpdateSaloutECService");
        // Also resolved from the arapcommon verify package.
        serviceMap.put("ArSaloutDisposeUnVerifyECService", "kd.fi.arapcommon.service.verify.ArSaloutDisposeUnVerifyECService");
        // Points at the kdtx.ec package.
        serviceMap.put("ArOriginalWBOriginalECService", "kd.fi.ar.mservice.kdtx.ec.ArOriginalWBOriginalECService");
        // Points at the kdtx.ec package as well.
        serviceMap.put("ArOriginalDisposeUnVerifyECService", "kd.fi.ar.mservice.kdtx.ec.ArOriginalDisposeUnVerifyECService");
        // Resolves to a class in the ar verify package.
        serviceMap.put("ArOriginalMessageService", "kd.fi.ar.mservice.verify.ArOriginalMessageService");
        // 财务应收单结算状态升级插件
        serviceMap.put("FinArBillSettleStatusUpgradePlugin", "kd.fi.ar.mservice.upgrade.FinArBillSettleStatusUpgradePlugin");
        // 锁定金额回填
        serviceMap.put("RecBillWriteBackLockAmtService",
                "kd.fi.ar.mservice.RecBillWriteBackLockAmtService");
        // Another arapcommon verify-package class registered without a comment.
        serviceMap.put("ArSaloutGenRedWfRecordECService", "kd.fi.arapcommon.service.verify.ArSaloutGenRedWfRecordECService");
        // 原币单调整日志服务
        serviceMap.put("ArOriginalAdjustLogService", "kd.fi.ar.mservice.verify.ArOriginalAdjustLogService");
        // 收款认领结算服务
        serviceMap.put("ReceiptClaimSetlleService", "kd.fi.ar.mservice.ReceiptClaimSetlleService");
        // 取业务单据信息服务（新）
        serviceMap.put("ArGetBizBillInfoNewImpl", "kd.fi.arapcommon.service.ArGetBizBillInfoNewImpl");
        // 费用与履约结算冲销
        serviceMap.put("PerformanceCostsDisposeVerifyECService",
                "kd.fi.arapcommon.service.expenses.PerformanceCostsDisposeVerifyECService");
        //同步应收坏账参数
        serviceMap.put("ArNewBaddebtParamUpgradePlugin","kd.fi.ar.mservice.upgrade.ArNewBaddebtParamUpgradePlugin");
        // 应收通用结算服务
        serviceMap.put("ArUniversalSettleService",
                "kd.fi.ar.mservice.ArUniversalSettleService");
        // 坏账计划升级插件
        serviceMap.put("ArBadDebtPlanUpgradePlugin",
                "kd.fi.ar.mservice.upgrade.ArBadDebtPlanUpgradePlugin");
        /** 财务应收对账服务 */
        serviceMap.put("FinArReconciliationService", "kd.fi.ar.mservice.FinArReconciliationService");
        // Put call split over two lines. The key is still the single string on this line and the
        // class name the string on the next.
        serviceMap.put("FinArVerifyRecordUpgradePlugin",
                "kd.fi.ar.mservice.upgrade.FinArVerifyRecordUpgradePlugin");
        // 开关参数控制，隐藏坏账菜单
        serviceMap.put("ArNewBaddebtMenuHiddenParamUpgradePlugin","kd.fi.ar.mservice.upgrade.ArNewBaddebtMenuHiddenParamUpgradePlugin");
        // 坏账计提序号升级插件
        serviceMap.put("ArBadDebtPrepareSeqUpgradePlugin",
                "kd.fi.ar.mservice.upgrade.ArBadDebtPrepareSeqUpgradePlugin");
        // 坏账计提账龄和计提比例升级插件
        serviceMap.put("ArBadDebtPrepareAgingAndPercentUpgradePlugin",
                "kd.fi.ar.mservice.upgrade.ArBadDebtPrepareAgingAndPercentUpgradePlugin");
        /*** 应收通用取消结算服务 */
        serviceMap.put("ArUniversalUnSettleService", "kd.fi.ar.mservice.ArUniversalUnSettleService");
        // 手工结算菜单隐藏
        serviceMap.put("ArManualSettleMenuHiddenParamUpgradePlugin","kd.fi.ar.mservice.upgrade.ArManualSettleMenuHiddenParamUpgradePlugin");
        //发票菜单隐藏参数升级插件
        serviceMap.put("ArInvoiceMenuHiddenParamUpgradePlugin","kd.fi.ar.mservice.upgrade.ArInvoiceMenuHiddenParamUpgradePlugin");
        //隐藏发票转换规则和核查项升级插件
        serviceMap.put("ArInvoiceHiddenBotpAndCheckItemUpgradePlugin","kd.fi.ar.mservice.upgrade.ArInvoiceHiddenBotpAndCheckItemUpgradePlugin");
        // 财务应收单自动生成收入确认单
        serviceMap.put("AutoRevcfm", "kd.fi.ar.mservice.kdtx.ec.FinArAutoGenRevCfmECService");
        // 销售订单匹配应收收款单
        serviceMap.put("SalOrderMatchArReceiveService", "kd.fi.ar.mservice.SalOrderMatchArReceiveService");
        // 销售订单取消匹配应收收款单
        serviceMap.put("SalOrderUnMatchArReceiveService", "kd.fi.ar.mservice.SalOrderUnMatchArReceiveService");
        // 应收计提账龄升级插件
        serviceMap.put("ArAccrualAgingUpgradePlugin","kd.fi.ar.mservice.upgrade.ArAccrualAgingUpgradePlugin");
        // 补充引入权限项升级服务
        serviceMap.put("AppendImportPermItemUpgradeService","kd.fi.ar.mservice.upgrade.AppendImportPermItemUpgradeService");
    }

    /**
     * Returns Object, so each caller casts to the type it expects. If the mapped class is not of
     * that type, the cast fails in the caller with ClassCastException, not here.
     */
    public static Object getService(final String type) {
        // A null type also yields null here, because HashMap accepts a null key on get and no
        // entry was stored under null. Null input therefore ends in the same exception as an
        // unknown key.
        String className = serviceMap.get(type);
        // Rejects unregistered keys before attempting any instantiation, so TypesContainer never
        // receives a null class name.
        if (className==null) {
            // The localized text, looked up by resource key ServiceFactory_0 in
            // fi-ar-servicehelper, carries a %s placeholder that String.format fills with the
            // requested key. For example, getService("autoVerify") fails here with autoVerify in
            // the message, because only the lowercase autoverify is registered.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "fi-ar-servicehelper", new Object[0]), type));
        }
        // The resolved class name goes to TypesContainer.createInstance, and whatever it returns
        // is passed back unchanged. Aliases such as autoverify and arautoverify reach the same
        // class name here.
        return TypesContainer.createInstance(className);
    }

}
