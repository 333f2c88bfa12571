/* Replacement for the shared AR/AP module's factory of open services: each service name of
 * ServiceNameEnum stands for the AR module's class that serves it, created by name. */
package kd.fi.arapcommon.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.IPushService;
import kd.fi.arapcommon.api.settle.ISettleService;

public class ArApServiceAPIFactory {
    private static final Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put(ServiceNameEnum.ARRECSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArRecSettleServiceImpl");
        serviceMap.put(ServiceNameEnum.ARAPSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArApSettleServiceImpl");
        serviceMap.put(ServiceNameEnum.ARSELFSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.ArSelfSettleServiceImpl");
        serviceMap.put(ServiceNameEnum.RECPAYSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.RecPaySettleServiceImpl");
        serviceMap.put(ServiceNameEnum.RECSELFSETTLE.getValue(), "kd.fi.ar.mservice.api.settle.RecSelfSettleServiceImpl");
        serviceMap.put(ServiceNameEnum.FINARPUSH.getValue(), "kd.fi.ar.mservice.api.push.PushFinArBillServiceImpl");
        serviceMap.put(ServiceNameEnum.BUSARPUSH.getValue(), "kd.fi.ar.mservice.api.push.PushBusArBillServiceImpl");
        serviceMap.put(ServiceNameEnum.FINARWRITEOFF.getValue(), "kd.fi.ar.mservice.api.writeoff.ArWriteOffServiceImpl");
        serviceMap.put(ServiceNameEnum.BUSARWRITEOFF.getValue(), "kd.fi.ar.mservice.api.writeoff.BusArWriteOffServiceImpl");
        serviceMap.put(ServiceNameEnum.FINARTRANSFER.getValue(), "kd.fi.ar.mservice.api.push.FinArTransferServiceImpl");
    }

    public static ISettleService getSettleService(String serviceName) {
        return (ISettleService) create(serviceName);
    }

    public static IPushService getPushService(String serviceName) {
        return (IPushService) create(serviceName);
    }

    private static Object create(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("no service named " + serviceName);
        }
        return TypesContainer.createInstance(className);
    }
}
