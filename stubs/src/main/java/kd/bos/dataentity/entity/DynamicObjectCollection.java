/* Host stand-in: the rows of an entry (or a list of query rows): a list of DynamicObjects that
 * knows the type of its rows and the object it belongs to. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
    }

    /** Adds a new empty row and gives it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType == null ? new DynamicObjectType("entry") : itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::add);
        return !rows.isEmpty();
    }
}
