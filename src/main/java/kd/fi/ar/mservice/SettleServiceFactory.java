/*
 * Maps settle-relation keys to fully qualified class names in two static tables, one for automatic
 * settle templates and one for manual settle services. getService and getManualService look up the
 * key in their own table and create a new instance of the named class through TypesContainer on
 * every call. A key missing from the table throws a RuntimeException whose localized message names
 * the key.
 */
package kd.fi.ar.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.sdk.annotation.SdkDeprecated;

public class SettleServiceFactory {

    /**
     * Automatic services by key; both maps are filled once in the static block below and nothing
     * else in this class writes to them.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    /**
     * Manual services by key; the key sets differ, so a key such as "artransfer" resolves for
     * getService but throws for getManualService.
     */
    private static Map<String, String> manualServiceMap = new HashMap<>();

    static {
        serviceMap.put("recsettle", "kd.fi.ar.mservice.ArReceiveSettleService");
        serviceMap.put("arself", "kd.fi.ar.mservice.ArSelfSettleService");
        serviceMap.put("recself", "kd.fi.ar.mservice.RecSelfSettleService");
        serviceMap.put("artransfer", "kd.fi.ar.mservice.ArFinTransferSettleService");
        serviceMap.put("arapsettle", "kd.fi.ar.mservice.ArApSettleService");
        serviceMap.put("arwriteoff", "kd.fi.ar.mservice.ArFinWriteOffSettleService");
        serviceMap.put("recpaysettle", "kd.fi.ar.mservice.RecPaySettleService");
        // 付款-收款单
        serviceMap.put("payrecsettle", "kd.fi.ar.mservice.PayRec4UnAutoSettleService");
        // 实付-实收单
        serviceMap.put("arpaysettle", "kd.fi.ar.mservice.ArPay4UnAutoSettleService");
        // 收款单-付款单
        serviceMap.put("arpaymentsettle", "kd.fi.ar.mservice.ArPaySettleService");
        // 应付-应收单
        serviceMap.put("aparsettle", "kd.fi.ar.mservice.ApAr4UnAutoSettleService");
        // 收款单-应付单
        serviceMap.put("aprecsettle", "kd.fi.ar.mservice.ApRec4UnAutoSettleService");
        serviceMap.put("baddebtloss", "kd.fi.ar.mservice.BaddebtLossSettleService");
        serviceMap.put("baddebtrecovery", "kd.fi.ar.mservice.BaddebtRecoverySettleService");
        // "arliqsettle" here and "liqsettle" further down both name LiquidationSettleService, so
        // either key yields that class.
        serviceMap.put("arliqsettle", "kd.fi.ar.mservice.LiquidationSettleService");
        serviceMap.put("recclearing", "kd.fi.ar.mservice.RecClearingSettleService");
        serviceMap.put("artranswar", "kd.fi.ar.mservice.ArPremSettleService");
        manualServiceMap.put("recsettle", "kd.fi.ar.mservice.ArRecManualSettleService");
        manualServiceMap.put("arapsettle", "kd.fi.ar.mservice.ArApManualSettleService");
        manualServiceMap.put("recpaysettle", "kd.fi.ar.mservice.RecPayManualSettleService");
        manualServiceMap.put("baddebtrecovery", "kd.fi.ar.mservice.BaddebtRecoveryManualSettleService");
        // This line fills the automatic map even though it sits among the manual entries.
        serviceMap.put("liqsettle", "kd.fi.ar.mservice.LiquidationSettleService");
        manualServiceMap.put("arpaysettle", "kd.fi.ar.mservice.ArPayManualSettleService");
        manualServiceMap.put("arself", "kd.fi.ar.mservice.ArSelfManualSettleService");
        manualServiceMap.put("recself", "kd.fi.ar.mservice.RecSelfManualSettleService");
    }

    /**
     * 获取核销服务
     *
     * @return 核销服务
     */
    @SdkDeprecated
    public static AbstractSettleTemplate getService(String serviceName) {
        // HashMap accepts a null key, so a null serviceName also finds nothing and ends in the
        // exception below.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-ar-mservice", new Object[0]), serviceName));
        } else {
            // A fresh instance is built per call; if the named class is not an
            // AbstractSettleTemplate the cast throws ClassCastException.
            return (AbstractSettleTemplate) TypesContainer.createInstance(className);
        }
    }

    /**
     * 获取手工核销服务
     *
     * @return 手工核销服务
     */
    @SdkDeprecated
    public static IManualSettleService getManualService(String serviceName) {
        // Same lookup as getService, but against the manual table, so the same key can give a
        // different class or none at all.
        String className = manualServiceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "SettleServiceFactory_0", "fi-ar-mservice", new Object[0]), serviceName));
        } else {
            // The result is cast to IManualSettleService, so each class in the manual table must
            // implement that interface.
            return (IManualSettleService) TypesContainer.createInstance(className);
        }
    }
}
