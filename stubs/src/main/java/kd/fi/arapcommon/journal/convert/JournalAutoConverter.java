/* Replacement for the shared AR/AP module's journal converter base. convert(bills) looks at the
 * first bill: entryKey is "entry" when it has entry rows, existMaterialField / existPlanField tell
 * whether it has rows in "entry" / "planentity", and mapper maps each of getSourceBillSelectors()
 * that the bill holds, on its head or in an entry's rows, to that property. Then each bill gives one
 * journal (of getJournalType: the app of the bill's entity + "_journal") per row of entryKey, or one
 * for the head when entryKey is null; each journal field of FIELDS takes getValue. */
package kd.fi.arapcommon.journal.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JournalAutoConverter {
    /** The fields of a journal. */
    private static final List<String> FIELDS = Arrays.asList("org", "biztype", "bizdate", "bizdescription",
            "asstacttype", "asstact", "currency", "receivableamt", "localreceivableamt", "receivedamt",
            "localreceivedamt", "sourcebilltype", "sourcebillid", "sourcebillno", "sourceentryid");
    protected String entryKey;
    protected Map<String, IDataEntityProperty> mapper;
    protected boolean existMaterialField;
    protected boolean existPlanField;

    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        List<DynamicObject> journals = new ArrayList<>();
        if (sourceBills.length == 0) {
            return journals;
        }
        DynamicObject first = sourceBills[0];
        existMaterialField = !first.getDynamicObjectCollection("entry").isEmpty();
        existPlanField = !first.getDynamicObjectCollection("planentity").isEmpty();
        entryKey = existMaterialField ? "entry" : null;
        mapper = new HashMap<>();
        for (String field : getSourceBillSelectors()) {
            IDataEntityProperty prop = findProperty(first, field);
            if (prop != null) {
                mapper.put(field, prop);
            }
        }
        for (DynamicObject bill : sourceBills) {
            journals.addAll(convert(bill));
        }
        return journals;
    }

    protected List<DynamicObject> convert(DynamicObject sourceBill) {
        String journalType = getJournalType(sourceBill.getDataEntityType().getName());
        List<DynamicObject> journals = new ArrayList<>();
        Collection<DynamicObject> rows = entryKey == null ? Collections.singletonList(null)
                : sourceBill.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);
            for (String field : FIELDS) {
                Object value = getValue(field, sourceBill, row);
                if (value != null) {
                    journal.set(field, value);
                }
            }
            journals.add(journal);
        }
        return journals;
    }

    /** The source fields, the bill itself, then the mapped property of the field's name: from the
     * row when it lies in the current entry, else from the head. */
    protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
        switch (journalField) {
            case "sourcebilltype":
                return sourceBill.getDataEntityType().getName();
            case "sourcebillid":
                return sourceBill.getPkValue();
            case "sourcebillno":
                return sourceBill.get("billno");
            case "sourceentryid":
                return row == null ? null : row.getPkValue();
            default:
        }
        IDataEntityProperty prop = mapper == null ? null : mapper.get(journalField);
        if (prop == null) {
            return null;
        }
        boolean inRow = row != null && prop.getParent() instanceof EntryType && prop.getParent().getName().equals(entryKey);
        return inRow ? row.get(prop.getName()) : sourceBill.get(prop.getName());
    }

    protected String getJournalType(String sourceEntityKey) {
        return sourceEntityKey.substring(0, sourceEntityKey.indexOf('_')) + "_journal";
    }

    /** The journal entity of the source entity, for the journal service. */
    public String getJournalEntity(String sourceEntityKey) {
        return getJournalType(sourceEntityKey);
    }

    protected Set<String> getSourceBillSelectors() {
        return new HashSet<>(getSourceBillDefaultSelectors());
    }

    protected Collection<String> getSourceBillDefaultSelectors() {
        return Arrays.asList("id", "billno", "org", "currency", "asstacttype", "asstact");
    }

    private static IDataEntityProperty findProperty(DynamicObject bill, String field) {
        if (bill.containsProperty(field)) {
            return property(field, bill.getDataEntityType());
        }
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(field)) {
                        return property(field, new EntryType(e.getKey(), bill.getDataEntityType()));
                    }
                }
            }
        }
        return null;
    }

    private static IDataEntityProperty property(String name, IDataEntityType parent) {
        return new IDataEntityProperty() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public IDataEntityType getParent() {
                return parent;
            }
        };
    }
}
