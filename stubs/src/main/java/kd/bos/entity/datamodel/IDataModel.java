/* Host stand-in: the data model of a form: the bill it shows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObjectType getDataEntityType();
}
