/* Host stand-in: an entity type, known by its name. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
