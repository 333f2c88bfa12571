/* Host stand-in: bill conversion (BOTP). push makes target bills from the selected source bills (or
 * their selected entry rows) by the rule named, or by the default rule between the two entities (see
 * kd.bos.entity.botp.ConvertRule): the rule's head fields and bill type (a bos_billtype of that
 * number), the rows of each entry it maps with their fields (a row field may take a field of its
 * source bill's head), and sourcebilltype, sourcebillid and sourcebillno.
 * Bills and rows get new ids; each target row gets a link row <entry>_lk (<entry>_lk_stableid,
 * _lk_sbillid, _lk_sid) to its source row. The rule's convert plug-ins then get initVariable and
 * afterConvert; a rule that saves stores the targets. The links are recorded (kd.bos.host.Links)
 * when the target rows are stored, whoever saves them. An unknown rule or source bill, or more rows
 * than bos_max_push_rows, fails the push. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        String ruleId = args.getRuleId();
        ConvertRule rule = ruleId == null || ruleId.isEmpty() ? ConvertRule.getDefault(source, target) : ConvertRule.get(ruleId);
        if (rule == null || !rule.getSourceEntity().equals(source) || !rule.getTargetEntity().equals(target)) {
            result.getBillReports().add(String.format("No conversion rule %s from %s to %s.", ruleId, source, target));
            return result;
        }
        String maxRows = args.getCustomParams().get("bos_max_push_rows");
        if (maxRows != null && args.getSelectedRows().size() > Integer.parseInt(maxRows)) {
            result.getBillReports().add(String.format("More than %s rows to push.", maxRows));
            return result;
        }
        Map<Long, Set<Long>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Long> rows = selected.computeIfAbsent(DynamicObject.toBigDecimal(row.getPrimaryKeyValue()).longValue(), k -> new HashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(DynamicObject.toBigDecimal(row.getEntryPrimaryKeyValue()).longValue());
            }
        }
        Map<List<Object>, DynamicObject> targets = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> bill : selected.entrySet()) {
            DynamicObject sourceBill = Store.get(source, bill.getKey());
            if (sourceBill == null) {
                result.getBillReports().add(String.format("%s %s does not exist.", source, bill.getKey()));
                continue;
            }
            List<Object> group = new ArrayList<>();
            for (String field : rule.getGroupFields()) {
                Object value = sourceBill.get(field);
                group.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            DynamicObject targetBill = targets.computeIfAbsent(group.isEmpty() ? List.of(bill.getKey()) : group,
                    k -> newBill(rule, sourceBill));
            convertRows(rule, sourceBill, bill.getValue(), targetBill);
        }
        if (!result.isSuccess()) {
            return result;
        }
        result.getTargets().addAll(targets.values());
        ExtendedDataEntitySet dataEntities = new ExtendedDataEntitySet();
        targets.values().forEach(bill -> dataEntities.add(new ExtendedDataEntity(bill)));
        List<AbstractConvertPlugIn> plugIns = new ArrayList<>();
        for (String className : rule.getPlugins()) {
            AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) TypesContainer.createInstance(className);
            plugIn.initialize(rule, new MainEntityType(target));
            plugIns.add(plugIn);
        }
        plugIns.forEach(p -> p.initVariable(new InitVariableEventArgs()));
        plugIns.forEach(p -> p.afterConvert(new AfterConvertEventArgs(dataEntities)));
        if (rule.isSave()) {
            SaveServiceHelper.save(result.getTargets().toArray(new DynamicObject[0]));
        }
        return result;
    }

    private static DynamicObject newBill(ConvertRule rule, DynamicObject sourceBill) {
        DynamicObject bill = new DynamicObject(new MainEntityType(rule.getTargetEntity()));
        bill.set("id", Store.nextId());
        copy(rule.getHeadFields(), sourceBill, bill);
        if (!rule.getBillType().isEmpty()) {
            DynamicObject billType = new DynamicObject(new MainEntityType("bos_billtype"));
            billType.set("number", rule.getBillType());
            bill.set("billtype", billType);
        }
        bill.set("sourcebilltype", rule.getSourceEntity());
        bill.set("sourcebillid", sourceBill.getPkValue());
        bill.set("sourcebillno", sourceBill.getString("billno"));
        return bill;
    }

    private static void convertRows(ConvertRule rule, DynamicObject sourceBill, Set<Long> selectedRows, DynamicObject targetBill) {
        String source = rule.getSourceEntity();
        long sourceId = DynamicObject.toBigDecimal(sourceBill.getPkValue()).longValue();
        for (Map.Entry<String, String> entry : rule.getEntries().entrySet()) {
            List<DynamicObject> sourceRows = sourceBill.getDynamicObjectCollection(entry.getKey());
            boolean some = sourceRows.stream().anyMatch(row -> selectedRows.contains(row.getLong("id")));
            for (DynamicObject sourceRow : sourceRows) {
                if (some && !selectedRows.contains(sourceRow.getLong("id"))) {
                    continue;
                }
                String lk = entry.getValue() + "_lk";
                DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(entry.getValue());
                DynamicObject row = targetRows.addNew();
                row.set("id", Store.nextId());
                row.set("seq", targetRows.size());
                copy(rule.getEntryFields(entry.getKey()), sourceRow, row);
                DynamicObject link = row.getDynamicObjectCollection(lk).addNew();
                link.set(lk + "_stableid", TableDefine.of(source).getTableId());
                link.set(lk + "_sbillid", sourceId);
                link.set(lk + "_sid", sourceRow.getLong("id"));
            }
        }
    }

    private static void copy(Map<String, String> fields, DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String name = field.getValue();
            // "head.<field>" in an entry's mapping: the field of the source row's bill
            to.set(field.getKey(), name.startsWith("-") ? DynamicObject.toBigDecimal(from.get(name.substring(1))).negate()
                    : name.startsWith("head.") ? ((DynamicObject) from.getParent()).get(name.substring(5)) : from.get(name));
        }
    }
}
