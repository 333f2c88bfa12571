/* Host stand-in: an entry property, whose rows have an EntryType of the same name. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;

    public EntryProp(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return new EntryType(name, parent);
    }
}
