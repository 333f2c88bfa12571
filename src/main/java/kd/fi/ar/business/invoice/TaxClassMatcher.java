/*
 * Loads the enabled goods-to-tax-class links for a set of materials or expense items from
 * ar_goodslinktaxtype in one query, then answers lookups from memory. The constructor fills two
 * maps. One maps item id to tax super-type id and is used by match. The other maps
 * "itemId::customerId" to the whole link row and is used by both getTaxClassMappingInfo overloads.
 * A mapping lookup first tries the given customer, then falls back to the row stored under
 * customer id 0. All lookups read state fixed at construction.
 */
package kd.fi.ar.business.invoice;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class TaxClassMatcher {

    private Map<Long, Long> taxClassMap;//KEY:物料 id ，VALUE:开票服务类目 id
    private Map<String, DynamicObject> taxClassInfoMap;// KEY: 物料id::客户||供应商id ,VALUE:税务信息
    private Long asstactPk;

    public TaxClassMatcher(DynamicObject asstact, Collection<DynamicObject> materials) {
        this.taxClassMap = new HashMap<>(materials.size());
        this.taxClassInfoMap = new HashMap<>(materials.size());
        boolean firstRow = true;
        String matchType = null;
        Set<Long> ids = new HashSet<>(materials.size());
        for (DynamicObject material : materials) {
            if (material == null) {
                continue;
            }
            // The match field is chosen from the first non-null row only, so the collection should
            // hold one kind of entity. bd_material rows match on the materiel field; any other
            // entity matches on expenseitem.
            if (firstRow) {
                String name = material.getDataEntityType().getName();
                if ("bd_material".equals(name)) {
                    matchType = "materiel";
                } else {
                    matchType = "expenseitem";
                }
                firstRow = false;
            }
            ids.add(material.getLong("id"));
        }
        // With no ids no query runs and both maps stay empty, so match returns 0 and the mapping
        // lookups return null.
        if (ids.isEmpty()) {
            return;
        }
        // Only a bd_customer counterparty supplies its id. A null or non-customer counterparty
        // keeps 0, so its lookups hit the customer-independent rows directly.
        asstactPk = 0L;
        if (asstact != null) {
            String asstactType = asstact.getDynamicObjectType().getName();
            if ("bd_customer".equals(asstactType)) {
                this.asstactPk = (Long) asstact.getLong("id");
            }
        }
        QFilter[] filters = new QFilter[]{
                new QFilter(matchType, "in", ids),
                new QFilter("enable", "=", Boolean.TRUE)
        };
        DynamicObject[] taxClasses = BusinessDataServiceHelper.load("ar_goodslinktaxtype",
                "id,customer,spectype,invname,taxrate,taxratef7,taxsupertypenum,"+matchType, filters);
        for (DynamicObject taxClass : taxClasses) {
            long itemId = taxClass.getLong(matchType + ".id");
            //当前物料是否和关联客户匹配的映射
            long cusId = taxClass.getLong("customer.id");
            // Rows with the same item and customer overwrite each other, and the last one loaded
            // wins. Example: item 101 linked for customer 7 is stored under "101::7".
            taxClassInfoMap.put(String.valueOf(itemId) + "::" + String.valueOf(cusId), taxClass);
            // This map is keyed by item only. When an item has several customer-specific rows, the
            // last one loaded decides what match returns.
            taxClassMap.put(itemId, taxClass.getLong("taxsupertypenum.id"));
        }
    }

    @SdkDeprecated
    public long match(DynamicObject material) {
        long id = material.getLong("id");
        Long taxClassId = taxClassMap.get(id);
        // Unknown materials give 0 rather than null.
        return taxClassId == null ? 0L : taxClassId.longValue();
    }

    @SdkDeprecated
    public DynamicObject getTaxClassMappingInfo(DynamicObject match) {
        if (match == null) {
            return null;
        }
        // Example: material 101 with asstactPk 7 tries "101::7" first, then "101::0".
        DynamicObject taxClass = taxClassInfoMap.get(String.valueOf(match.getLong("id")) + "::" + String.valueOf(asstactPk));
        if (taxClass == null) {
            taxClass = taxClassInfoMap.get(String.valueOf(match.getLong("id")) + "::" + String.valueOf(0));
        }
        return taxClass;
    }

    /**
     * Same lookup as the overload above, but with an explicit counterparty id instead of the one
     * captured in the constructor. A null asstactId builds "101::null", which misses and falls
     * back to "101::0".
     */
    public DynamicObject getTaxClassMappingInfo(Long asstactId, DynamicObject match) {
        if (match == null) {
            return null;
        }
        DynamicObject taxClass = taxClassInfoMap.get(String.valueOf(match.getLong("id")) + "::" + String.valueOf(asstactId));
        if (taxClass == null) {
            taxClass = taxClassInfoMap.get(String.valueOf(match.getLong("id")) + "::" + String.valueOf(0));
        }
        return taxClass;
    }
}
