/* Host stand-in: entity types by key. Entities are schemaless here, so a type is its key. */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }

    public static DynamicObjectType getSubDataEntityType(String entity, List<String> properties) {
        return new MainEntityType(entity);
    }

    public static TableDefine loadTableDefine(String entity, String table) {
        return TableDefine.of(entity);
    }
}
