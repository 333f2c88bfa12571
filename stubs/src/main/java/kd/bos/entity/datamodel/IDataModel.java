/* Host stand-in: the data model of a form: the bill it shows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();

    Object getValue(String name);

    /** The value of an entry field in the given row of its entry. */
    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);
}
