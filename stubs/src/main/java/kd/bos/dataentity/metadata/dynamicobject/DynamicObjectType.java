/* Host stand-in: the type of a schemaless DynamicObject: its name (the entity key, or the entry's
 * property name for entry rows) and the type it hangs under. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
