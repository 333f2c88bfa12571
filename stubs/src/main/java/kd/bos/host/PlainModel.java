/* Host stand-in: the plain data model of a form, over the bill it shows. An entry field is found in
 * the entry whose rows hold it, or named with its entry ("entry.id"). */
package kd.bos.host;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class PlainModel implements IDataModel {
    private final DynamicObject bill;

    public PlainModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return bill.getDataEntityType();
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        int dot = name.indexOf('.');
        if (dot > 0 && bill.get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(name.substring(0, dot));
            return rowIndex < rows.size() ? rows.get(rowIndex).get(name.substring(dot + 1)) : null;
        }
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                if (rowIndex < rows.size() && rows.get(rowIndex).containsProperty(name)) {
                    return rows.get(rowIndex).get(name);
                }
            }
        }
        return null;
    }

    @Override
    public void setValue(String name, Object value) {
        // Writes the value straight onto the bill; unlike the platform's data model, which raises
        // property-changed events to the form's plug-ins, this stub fires none.
        bill.set(name, value);
    }
}
