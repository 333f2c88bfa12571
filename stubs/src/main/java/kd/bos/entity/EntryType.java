/* Host stand-in: the type of the rows of an entry. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType(String name, DynamicObjectType parent) {
        super(name, parent);
    }
}
