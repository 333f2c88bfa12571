/* Replacement for the shared AR/AP module's journal service: the converter of each source entity
 * comes from the resources journalconverters.properties ("entity=Class"); pushAndSaveJournals saves
 * the journals it makes from the bills, deleteJournals deletes the journals of bills. */
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;

/**
 * Groups the bills by entity name in first-seen order and saves each group's journals, made by
 * that entity's converter. Deletes match the source bill type and ids in the converter's journal
 * entity. Converters come from journalconverters.properties, which is read once under a class
 * lock, with JournalAutoConverter used when an entity has none.
 */
public class JournalService {
    private static Properties converters;

    public void pushAndSaveJournals(DynamicObject[] bills) {
        Map<String, List<DynamicObject>> byEntity = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            byEntity.computeIfAbsent(bill.getDataEntityType().getName(), k -> new ArrayList<>()).add(bill);
        }
        byEntity.forEach((entity, entityBills) -> {
            List<DynamicObject> journals = converter(entity).convert(entityBills.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        });
    }

    public void deleteJournals(String entity, Long[] billIds) {
        DeleteServiceHelper.delete(converter(entity).getJournalEntity(entity), new QFilter[]{
                new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "in", billIds)});
    }

    private static synchronized JournalAutoConverter converter(String entity) {
        if (converters == null) {
            converters = new Properties();
            Host.properties("journalconverters.properties").forEach(converters::putAll);
        }
        String className = converters.getProperty(entity);
        return className == null ? new JournalAutoConverter() : (JournalAutoConverter) TypesContainer.createInstance(className);
    }
}
