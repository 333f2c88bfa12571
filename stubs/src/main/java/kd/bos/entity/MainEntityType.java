/* Host stand-in: the type of a bill or base-data entity. Schemaless: every property it is asked for
 * is taken to be an entry of that name. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return new EntryProp(name, this);
    }

    /** The key under which the entity's bills are found in a conversion (its name). */
    public String getExtendName() {
        return getName();
    }
}
