/* Replacement for the shared AR/AP module's BOTP helper: the look-ups of bills pushed from a bill (or
 * that a bill was pushed from), handed on to the host's link tracker (BFTrackerServiceHelper), links
 * between bills saved or removed in the host's link store (kd.bos.host.Links), and pushes through the
 * host's bill conversion (ConvertServiceHelper) and questions on its rules. */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.Links;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BOTPHelper {

    /** For each bill, the bills pushed directly from it, by entity; a bill with none is left out. */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String entity, Long[] billIds) {
        Map<Long, Map<String, Set<Long>>> targets = new HashMap<>();
        for (Long billId : billIds) {
            Map<String, HashSet<Long>> bills = findTargetBills(entity, billId);
            if (!bills.isEmpty()) {
                targets.put(billId, new HashMap<>(bills));
            }
        }
        return targets;
    }

    /** The bills of the target entity pushed directly from the bill. */
    public static Set<Long> findTarBillIds(String entity, Long billId, String targetEntity) {
        Set<Long> bills = findTargetBills(entity, billId).get(targetEntity);
        return bills == null ? new HashSet<>() : bills;
    }

    /** The bills pushed directly from the bill, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long billId) {
        return BFTrackerServiceHelper.findTargetBills(entity, new Long[]{billId});
    }

    /** The bills of the source entity the bill was pushed directly from. */
    public static Set<Long> findSouBillIds(String entity, long billId, String srcEntity) {
        Set<Long> bills = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{billId}).get(srcEntity);
        return bills == null ? new HashSet<>() : bills;
    }

    /** Whether any bill was pushed from the bill. */
    public static boolean isPush(String entity, long billId) {
        return !findTargetBills(entity, billId).isEmpty();
    }

    /**
     * For each bill, the nearest bills of the upper entity its bills were pushed from, followed up
     * bill by bill; a bill with none is left out. The rows are not told apart.
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds, String upEntity) {
        Map<Long, List<Long>> upBills = new HashMap<>();
        for (Long billId : billIds) {
            List<Long> found = new ArrayList<>();
            Map<String, HashSet<Long>> level = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{billId});
            while (found.isEmpty() && !level.isEmpty()) {
                Map<String, HashSet<Long>> next = new HashMap<>();
                for (Map.Entry<String, HashSet<Long>> bills : level.entrySet()) {
                    if (upEntity.equals(bills.getKey())) {
                        found.addAll(bills.getValue());
                    }
                    BFTrackerServiceHelper.findSourceBills(bills.getKey(), bills.getValue().toArray(new Long[0]))
                            .forEach((e, ids) -> next.computeIfAbsent(e, k -> new HashSet<>()).addAll(ids));
                }
                level = next;
            }
            if (!found.isEmpty()) {
                upBills.put(billId, found);
            }
        }
        return upBills;
    }

    /** As loadNearUpBillIds above, for whole bills. */
    public static Map<Long, List<Long>> loadNearUpBillIds(String entity, Long[] billIds, String upEntity) {
        return loadNearUpBillIds(entity, null, billIds, null, upEntity);
    }

    /** For each of the entry rows, the row of the source entity it was made from (following links up). */
    public static Map<Long, Long> loadSourceRowIdsMap(String entity, String entryKey, Long[] billIds, Long[] entryIds, String srcEntity) {
        Map<Long, Long> sources = new HashMap<>();
        Long srcTable = TableDefine.of(srcEntity).getTableId();
        for (Long entryId : entryIds) {
            for (BFRow row : BFTrackerServiceHelper.loadSourceRowIds(entity, entryKey, new Long[]{entryId})) {
                if (srcTable.equals(row.getSId().getMainTableId())) {
                    sources.put(entryId, row.getSId().getEntryId());
                }
            }
        }
        return sources;
    }

    /** Links the bill to each of the source bills as a whole (no rows), as if pushed from them. */
    public static void saveApRation4Unite(DynamicObject bill, String srcEntity, List<Long> srcBillIds) {
        for (Long srcBillId : srcBillIds) {
            Links.add(srcEntity, srcBillId, 0L, bill.getDataEntityType().getName(), bill.getLong("id"), 0L);
        }
    }

    /** Removes every link between the bill and the source bill, rows or whole. */
    public static void deleteRelation(String entity, long billId, Long srcBillId) {
        DeleteServiceHelper.delete(Links.ENTITY, new QFilter[]{new QFilter("tentity", "=", entity),
                new QFilter("tbillid", "=", billId), new QFilter("sbillid", "=", srcBillId)});
    }

    /** For each of the entry rows, the rows of the target entity made from it, following links down. */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String entity, String entryKey, Long[] entryIds, String targetEntity) {
        Map<Long, Set<Long>> targets = new HashMap<>();
        for (Long entryId : entryIds) {
            Set<Long> found = new HashSet<>();
            List<Object[]> level = new ArrayList<>(List.<Object[]>of(new Object[]{entity, entryId}));
            while (!level.isEmpty()) {
                List<Object[]> next = new ArrayList<>();
                for (Object[] row : level) {
                    for (DynamicObject link : QueryServiceHelper.query(Links.ENTITY, "tentity,tentryid", new QFilter[]{
                            new QFilter("sentity", "=", row[0]), new QFilter("sentryid", "=", row[1]), new QFilter("tentryid", "!=", 0L)})) {
                        if (targetEntity.equals(link.getString("tentity"))) {
                            found.add(link.getLong("tentryid"));
                        } else {
                            next.add(new Object[]{link.getString("tentity"), link.getLong("tentryid")});
                        }
                    }
                }
                level = next;
            }
            if (!found.isEmpty()) {
                targets.put(entryId, found);
            }
        }
        return targets;
    }

    /** The target bills pushed from the bills by the rule (none: the default rule between the entities); a failed push throws. */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> billIds) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        for (Long billId : billIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(billId);
            args.getSelectedRows().add(row);
        }
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, new MainEntityType(targetEntity));
    }

    /**
     * As push above, for callers that name the app of the target bills and whether the user's right
     * to make them there is checked; the first commit asks for no such check, and none is made.
     */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, String ruleId, List<Long> billIds,
            boolean checkRight, String appId) {
        return push(sourceEntity, targetEntity, ruleId, billIds);
    }

    /** As push above, by the default rule between the entities. */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<Long> billIds, boolean checkRight, String appId) {
        return push(sourceEntity, targetEntity, null, billIds);
    }

    /** Whether the rule fills the target field (of an entry's rows, or of the head). */
    public static boolean ruleIsSetting(ConvertRule rule, boolean isEntry, String field) {
        return rule.isSetting(isEntry, field);
    }

    /** Whether the bill is made by a rule that saves the bills it makes. */
    public static boolean isPushAndSave(ConvertRule rule, DynamicObject bill) {
        return rule.isSave();
    }
}
