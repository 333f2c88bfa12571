/*
 * Turns financial receivable bills into receivable journal rows, taking amounts from the detail
 * entry, the plan entry or the bill header depending on each bill's organization. The batch
 * convert reloads the bills with org when it is missing. It then reads the ar_003 parameter for
 * all their orgs in one call and caches, per org, whether the org is in material mode. Before each
 * single bill is converted, handleEntryKeyAndMapper splits the inherited mapper once into three
 * variants. It then points the inherited entryKey and mapper at the variant that fits the bill's
 * org, and getValue picks amount fields by that entryKey.
 */
package kd.fi.ar.business.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * <p>财务应收单生成流水的转换器，按组织的模式选择分录取值</p>
 **/
public class ArFinBillPushJournalConverter  extends JournalAutoConverter {

    private static final Log logger = LogFactory.getLog(ArFinBillPushJournalConverter.class);
    /**
     * 存储组织和是否物料模式的映射，true：物料模式
     */
    private Map<Long,Boolean> orgAndIsMaterialModel = new HashMap<>(8);
    /**
     * 存储entry分录的字段和属性的映射
     */
    private Map<String, IDataEntityProperty> materialMapper = new HashMap<>(8);
    /**
     * 存储planentity分录的字段和属性的映射
     */
    private Map<String, IDataEntityProperty> planMapper = new HashMap<>(8);

    /**
     * 存储无分录字段和属性的映射
     */
    private Map<String, IDataEntityProperty> noEntryMapper = new HashMap<>(8);


    @Override
    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        //单据未加载org字段时，补上org重新加载
        List<String> properties = EntityMetadataUtils.getProperties(sourceBills[0]);
        // Properties come from the first bill, so the array must hold at least one bill. The
        // reload uses a sub-entity type limited to the loaded properties plus org, so the field
        // set is otherwise unchanged.
        if(!properties.contains("org")){
            logger.info("ArFinBillPushJournalConverter no org warning: " + RequestContext.get().getTraceId());
            List<Long> sourcePks = DynamicObjectHelper.getLongIds(Arrays.asList(sourceBills));
            properties.add("org");
            sourceBills = BusinessDataServiceHelper.load(sourcePks.toArray(), EntityMetadataCache.getSubDataEntityType("ar_finarbill", properties));
        }
        // One org id per bill, duplicates included. All of them go to a single batched parameter
        // query instead of one query per bill.
        List<Long> orgIds = Arrays.stream(sourceBills).map(e -> e.getLong("org.id")).collect(Collectors.toList());
        Map<Long, Object> orgAndModel = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, new ArrayList<>(orgIds), "ar_003");
        for(Map.Entry<Long,Object> entry:orgAndModel.entrySet()){
                // Only the string "1" counts as material mode. Any other value, including null,
                // maps to false.
                orgAndIsMaterialModel.put(entry.getKey(), "1".equals(entry.getValue()));
        }

        return super.convert(sourceBills);
    }

    /**
     * 按单据组织的模式切换分录key和mapper后再转换
     *
     * @param sourceBill 单据对象
     * @return 流水对象集合
     */
    @Override
    protected List<DynamicObject> convert(DynamicObject sourceBill) {
        // Must run before super.convert, because it resets the inherited entryKey and mapper that
        // the base conversion reads for this bill.
        handleEntryKeyAndMapper(sourceBill);
        return super.convert(sourceBill);
    }

    /**
     * 流水字段取值逻辑。金额字段按当前分录key从entry、planentity分录行或单据头取值。
     *
     * @param journalField 流水字段
     * @param sourceBill   单据对象
     * @param row          分录行
     * @return 流水字段取值
     */
    @Override
    protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
        if ("biztype".equals(journalField)) {
            return sourceBill.getString("billtype.number");
        } else if ("receivableamt".equals(journalField)) {
            // A null row falls through to the header amount even when entryKey names an entry.
            if ("entry".equals(entryKey) && row != null) {
                // 取单身-本次挂账金额
                return row.getBigDecimal("e_recamount");
            } else if ("planentity".equals(entryKey) && row != null) {
                // 取计划分录-本次挂账金额
                return row.getBigDecimal("planpricetax");
            } else {
                // 取头-本次挂账金额
                return sourceBill.getBigDecimal("recamount");
            }
        } else if ("localreceivableamt".equals(journalField)) {
            if ("entry".equals(entryKey) && row != null) {
                // 取单身-本次挂账金额(本位币)
                return row.getBigDecimal("e_reclocalamt");
            } else if ("planentity".equals(entryKey) && row != null) {
                // 取计划分录-本次挂账金额(本位币)
                return row.getBigDecimal("planpricetaxloc");
            } else {
                // 取头-本次挂账金额(本位币)
                return sourceBill.getBigDecimal("reclocalamt");
            }
        } else if ("bizdate".equals(journalField)) {
            // The journal business date comes from bookdate, not bizdate.
            return sourceBill.getDate("bookdate");
        } else if ("bizdescription".equals(journalField)) {
            return BizDescriptionEnum.fin.name();
        }
        return super.getValue(journalField, sourceBill, row);
    }

    protected Set<String> getSourceBillSelectors() {
        Set<String> selectors = new HashSet<>();
        // Entry amount fields are selected only when an entry key is set and that entry's fields
        // exist. Header amounts are always loaded, so getValue's header branch always has data.
        if (entryKey != null) {
            if (existMaterialField) {
                selectors.add("e_recamount");
                selectors.add("e_reclocalamt");
            }
            if (existPlanField) {
                selectors.add("planpricetax");
                selectors.add("planpricetaxloc");
            }
        }
        selectors.add("recamount");
        selectors.add("reclocalamt");
        //baddebtamt 冲减坏账金额
        selectors.add("baddebtamt");
        selectors.add("exchangerate");
        //取单据类型编码
        selectors.add("billtype");
        //取业务日期使用
        selectors.add("bookdate");
        selectors.addAll(getSourceBillDefaultSelectors());
        return selectors;
    }

    /**
     * 首次调用时把mapper拆分为entry分录、planentity分录和无分录三份；
     * 之后按组织的模式设置分录key和mapper：物料模式下entryKey=entry，否则entryKey=planentity，
     * 对应mapper为空时entryKey置为null并使用无分录的mapper。
     *
     * @param sourceBill 单据
     */
    private void handleEntryKeyAndMapper(DynamicObject sourceBill) {
        Long orgId = sourceBill.getLong("org.id");
        Boolean isMaterialModel = orgAndIsMaterialModel.get(orgId);

        // The split runs once. It needs a set entryKey, a mapper, and both derived maps still
        // empty, so later calls skip it after mapper has been replaced by one of the derived maps.
        if (this.entryKey != null && !"".equals(this.entryKey) && this.mapper != null && materialMapper.isEmpty() && planMapper.isEmpty()) {
            materialMapper.putAll(mapper);
            planMapper.putAll(mapper);
            noEntryMapper.putAll(mapper);

            // Example: with header field A, entry field B and plan field C, materialMapper keeps A
            // and B, planMapper keeps A and C, and noEntryMapper keeps A. A field under any other
            // entry type is removed only from noEntryMapper.
            for (Map.Entry<String, IDataEntityProperty> mapperEntry : this.mapper.entrySet()) {
                String key = mapperEntry.getKey();
                IDataEntityProperty prop = mapperEntry.getValue();
                if (prop == null) {
                    continue;
                }
                IDataEntityType parent = prop.getParent();
                if (parent instanceof EntryType) {
                    String parentName = parent.getName();
                    if ("planentity".equals(parentName)) {
                        materialMapper.remove(key);
                    }
                    if ("entry".equals(parentName)) {
                        planMapper.remove(key);
                    }
                    noEntryMapper.remove(key);
                }
            }
            // When the bill type lacks the entry's fields, the derived map is emptied so the mode
            // choice below falls back to the header-only mapper.
            if (!existMaterialField) {
                materialMapper.clear();
            }
            if (!existPlanField) {
                planMapper.clear();
            }
        }

        // 根据组织的模式设置对应的分录key和字段mapper
        this.entryKey = null;
        if (isMaterialModel && this.materialMapper != null && !this.materialMapper.isEmpty()) {
            this.mapper = this.materialMapper;
            this.entryKey = "entry";
        }
        if (!isMaterialModel && this.planMapper != null && !this.planMapper.isEmpty()) {
            this.mapper = this.planMapper;
            this.entryKey = "planentity";
        }
        // When the mode's map is empty, entryKey stays null and the header-only mapper is used. If
        // that is empty too, mapper keeps whatever the previous bill left in it.
        if (this.entryKey == null && this.noEntryMapper != null && !this.noEntryMapper.isEmpty()) {
            this.mapper = this.noEntryMapper;
        }
    }

}
