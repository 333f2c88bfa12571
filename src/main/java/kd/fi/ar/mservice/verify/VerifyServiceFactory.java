/*
 * Maps verification relation codes to class names in two static tables, one for standard
 * verification and one for manual verification, both filled once when the class loads. getService
 * and getManualService each look the code up in their own table. If the code is absent, they throw
 * a RuntimeException with a localized message naming the code. Otherwise they create an instance
 * from the class name through TypesContainer and cast it to the expected type. FINARWRITTENOFF,
 * SALOUTWRITTENOFF and SALRETURNWRITTENOFF exist only in the standard table, so the manual lookup
 * rejects them.
 */
package kd.fi.ar.mservice.verify;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.IManualVerifyService;

/**
 * 按核销关系获取核销服务实例
 */
public class VerifyServiceFactory {

    /**
     * Maps relation code to fully qualified class name for standard verification; it is written
     * only in the static block and read by getService.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    /**
     * Maps relation code to class name for manual verification; it is read only by
     * getManualService.
     */
    private static Map<String, String> manualServiceMap = new HashMap<>();

    static {
        // 核销服务映射
        serviceMap.put(VerifyRelationEnum.ARSALOUT.getValue(), "kd.fi.ar.mservice.verify.ArSaloutVerifyService");
        serviceMap.put(VerifyRelationEnum.ARSALRETURN.getValue(), "kd.fi.ar.mservice.verify.ArSalreturnVerifyService");
        serviceMap.put(VerifyRelationEnum.ARFINSELF.getValue(), "kd.fi.ar.mservice.verify.ArSelfVerifyService");
        serviceMap.put(VerifyRelationEnum.SALSELF.getValue(), "kd.fi.ar.mservice.verify.SalSelfVerifyService");

        // 手工核销核销服务映射
        manualServiceMap.put(VerifyRelationEnum.ARSALOUT.getValue(),
            " kd.fi.ar.mservice.verify.ArSalManualVrifyService");
        // ARSALRETURN maps to the same manual class name string as ARSALOUT.
        manualServiceMap.put(VerifyRelationEnum.ARSALRETURN.getValue(),
            " kd.fi.ar.mservice.verify.ArSalManualVrifyService");
        manualServiceMap.put(VerifyRelationEnum.SALSELF.getValue(),
            "kd.fi.ar.mservice.verify.SalSelfManualVerifyService");
        manualServiceMap.put(VerifyRelationEnum.ARFINSELF.getValue(),
            "kd.fi.ar.mservice.verify.ArSelfManualVerifyService");

        // 核销服务映射 - 核销台账冲回
        serviceMap.put(VerifyRelationEnum.FINARWRITTENOFF.getValue(),
            "kd.fi.ar.mservice.writtenoffverify.ArFinWrittenOffVerifyService");
        // 核销服务映射 - 冲销核销
        serviceMap.put(VerifyRelationEnum.SALOUTWRITTENOFF.getValue(),
            "kd.fi.ar.mservice.writtenoffverify.SaloutWrittenOffVerifyService");
        // 核销服务映射 - 冲销核销
        serviceMap.put(VerifyRelationEnum.SALRETURNWRITTENOFF.getValue(),
            "kd.fi.ar.mservice.writtenoffverify.SaloutReturnWrittenOffVerifyService");
    }

    /**
     * 从核销服务映射表中找到服务名称serviceName所对应的服务类的实例
     *
     * @param serviceName
     *            指定的服务名称
     * @return AbstractVerifyTemplate
     */
    public static AbstractVerifyTemplate getService(String serviceName) {
        String className = null;
        className = serviceMap.get(serviceName);
        // An unknown code and a null serviceName both end here, because HashMap returns null for a
        // missing key, including a null key.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "VerifyServiceFactory_1",
                "fi-ar-mservice", new Object[0]), serviceName));
        }
        // The cast throws ClassCastException if the created instance is not an
        // AbstractVerifyTemplate.
        return (AbstractVerifyTemplate)TypesContainer.createInstance(className);
    }

    /**
     * 从手工核销服务映射表中找到服务名称serviceName所对应的服务类的实例
     *
     * @param serviceName
     *            指定的服务名称
     * @return IManualVerifyService
     */
    public static IManualVerifyService getManualService(String serviceName) {
        String className = null;
        className = manualServiceMap.get(serviceName);
        // Same lookup-or-throw rule as getService, using the manual table and the same message
        // key.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "VerifyServiceFactory_1",
                "fi-ar-mservice", new Object[0]), serviceName));
        }
        // The cast throws ClassCastException if the created instance does not implement
        // IManualVerifyService.
        return (IManualVerifyService)TypesContainer.createInstance(className);
    }

}
