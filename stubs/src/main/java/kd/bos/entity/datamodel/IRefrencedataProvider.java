/* Host stand-in: fills the references held by data objects of a type. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

@FunctionalInterface
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
