/*
 * Tracks premium bills created from receivable bills and the bills that reverse them.
 * isPushPremiumBill queries for audited premium bills sourced from given ids. gettargetFinPrem
 * follows BOTP target links from one bill and keeps those flagged ispremium. writeOff goes two
 * steps down from the source bills, to their premium bills and then to the bills written off
 * against them. It runs unaudit on those reversal bills with an automatic-mode option.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;

public class FinarPremHelper {
    public static boolean isPushPremiumBill(Object[] pks) {

        // Primary keys are turned into strings because sourcebillid is matched against string
        // values.
        List<String> pksString = Arrays.stream(pks).map(Object::toString).collect(Collectors.toList());
        //查询下游是否已有已审核的质保金单
        QFilter qf = new QFilter("sourcebillid", "in", pksString);
        qf.and("ispremium", "=", Boolean.TRUE);
        qf.and("sourcebilltype", "=", "ar_finarbill");
        // Only audited premium bills whose source type is ar_finarbill count, so saved or
        // submitted ones return false.
        qf.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());


        boolean exists = QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qf});
        if (exists) {
            return true;
        }
        return false;
    }

    public static List<DynamicObject> gettargetFinPrem(DynamicObject entity) {
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ar_finarbill", new Long[]{(Long) entity.getPkValue()});
        // Returns an empty list when there are no targets, no ar_finarbill targets, or none
        // flagged ispremium.
        List<DynamicObject> finPrems = new ArrayList<>(targetBills.size());
        if (!targetBills.isEmpty()) {
            HashSet<Long> finBillIds = targetBills.get("ar_finarbill");
            if (!ObjectUtils.isEmpty(finBillIds)) {
                DynamicObject[] finBills = BusinessDataServiceHelper.load(finBillIds.toArray(), MetadataServiceHelper.getDataEntityType("ar_finarbill"));
                finPrems = Arrays.stream(finBills).filter((bill) -> {
                    return bill.getBoolean("ispremium");
                }).collect(Collectors.toList());
            }
        }
        return finPrems;
    }

    public static void writeOff(List<Long> srcBillIDs) {


        Long[] srcBillIDArr = srcBillIDs.toArray(new Long[srcBillIDs.size()]);
        //查询下游单据
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ar_finarbill", srcBillIDArr);
        if (ObjectUtils.isEmpty(targetBills)) {
            return;
        }
        HashSet<Long> targetFinPKSet = targetBills.get("ar_finarbill");

        if (ObjectUtils.isEmpty(targetFinPKSet)) {
            return;
        }
        //过滤出质保金单
        QFilter premFilter = new QFilter("id", "in", targetFinPKSet);
        premFilter.and(new QFilter("ispremium", "=", Boolean.TRUE));
        // Narrows the tracked targets to premium bills.
        DynamicObjectCollection premBills = QueryServiceHelper.query("ar_finarbill", "id,ispremium", new QFilter[]{premFilter});
        if (ObjectUtils.isEmpty(premBills)) {
            return;
        }
        HashSet<Object> targetFinPremPKSet = new HashSet<>();
        for (DynamicObject premBill : premBills) {
            // Ids are added as strings to match the sourcebillid comparison in the next query.
            targetFinPremPKSet.add(String.valueOf(premBill.getLong("id")));
        }
        //查询质保金单的冲销单
        QFilter writeFilter = new QFilter("sourcebillid", "in", targetFinPremPKSet);
        writeFilter.and("iswrittenoff", "=", Boolean.TRUE);
        DynamicObjectCollection writeOffBills = QueryServiceHelper.query("ar_finarbill", "id,sourcebillid,iswrittenoff", new QFilter[]{writeFilter});

        // Holds the ids of bills sourced from a premium bill and flagged iswrittenoff.
        Object[] writeOffPks = writeOffBills.stream().map(bill -> bill.getLong("id")).toArray();

        //自动反审核冲销单
            OperateOption unAuditOp = OperateOption.create();
            // The fiar_unaduit_mode variable set to auto is passed so the unaudit operation can
            // tell this call apart from a user-started unaudit.
            unAuditOp.setVariableValue("fiar_unaduit_mode",
                    "auto");
            OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", writeOffPks, unAuditOp);
    }
}
