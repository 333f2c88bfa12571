/* Replacement for the shared AR/AP module's SDK helper: each method hands its call on, by service
 * name through ArApServiceAPIFactory, to the AR module's open service for that purpose. */
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;

public class SDKServiceHelper {

    private static void settle(ServiceNameEnum service, BaseSettleParam param) {
        ArApServiceAPIFactory.getSettleService(service.getValue()).settle(param);
    }

    public static void arRecNoAssignSettle(NoAssignSettleParam param) {
        settle(ServiceNameEnum.ARRECSETTLE, param);
    }

    public static void arRecAssignSettle(AssignSettleParam param) {
        settle(ServiceNameEnum.ARRECSETTLE, param);
    }

    public static void arApNoAssignSettle(NoAssignSettleParam param) {
        settle(ServiceNameEnum.ARAPSETTLE, param);
    }

    public static void arApAssignSettle(AssignSettleParam param) {
        settle(ServiceNameEnum.ARAPSETTLE, param);
    }

    public static void arSelfNoAssignSettle(NoAssignSettleParam param) {
        settle(ServiceNameEnum.ARSELFSETTLE, param);
    }

    public static void arSelfAssignSettle(AssignSettleParam param) {
        settle(ServiceNameEnum.ARSELFSETTLE, param);
    }

    public static void recPayNoAssignSettle(NoAssignSettleParam param) {
        settle(ServiceNameEnum.RECPAYSETTLE, param);
    }

    public static void recPayAssignSettle(AssignSettleParam param) {
        settle(ServiceNameEnum.RECPAYSETTLE, param);
    }

    public static void recSelfNoAssignSettle(NoAssignSettleParam param) {
        settle(ServiceNameEnum.RECSELFSETTLE, param);
    }

    public static void recSelfAssignSettle(AssignSettleParam param) {
        settle(ServiceNameEnum.RECSELFSETTLE, param);
    }

    public static List<Object> assignBillPushFinAr(String sourEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.FINARPUSH.getValue()).assignBillPush(sourEntity, paramList);
    }

    public static List<Object> assignBillEntryPushFinAr(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.FINARPUSH.getValue()).assignBillEntryPush(sourEntity, sourEntryEntity, paramList);
    }

    public static List<Object> assignBillPushBusAr(String sourEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.BUSARPUSH.getValue()).assignBillPush(sourEntity, paramList);
    }

    public static List<Object> assignBillEntryPushBusAr(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.BUSARPUSH.getValue()).assignBillEntryPush(sourEntity, sourEntryEntity, paramList);
    }

    public static List<Object> finArBillWriteOff(String sourEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.FINARWRITEOFF.getValue()).assignBillPush(sourEntity, paramList);
    }

    public static List<Object> busArBillWoff(String sourEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.BUSARWRITEOFF.getValue()).assignBillPush(sourEntity, paramList);
    }

    public static List<Object> busArEntryWoff(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.BUSARWRITEOFF.getValue()).assignBillEntryPush(sourEntity, sourEntryEntity, paramList);
    }

    public static List<Object> finArTransfer(String sourEntity, List<AssignBillPushParam> paramList) {
        return ArApServiceAPIFactory.getPushService(ServiceNameEnum.FINARTRANSFER.getValue()).assignBillPush(sourEntity, paramList);
    }
}
