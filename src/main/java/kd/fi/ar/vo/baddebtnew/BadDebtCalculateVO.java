package kd.fi.ar.vo.baddebtnew;

import java.util.HashMap;
import java.util.Map;

/**
 * One source bill row of a bad-debt accrual: the values of the mapped extension fields, header
 * targets of the prepare bill in billMap and entry targets in entryMap, keyed by target field.
 */
public class BadDebtCalculateVO {
    /**
     * 表头扩展字段
     */
    private final Map<String, Object> billMap = new HashMap<>(8);

    /**
     * 分录扩展字段
     */
    private final Map<String, Object> entryMap = new HashMap<>(8);

    public Map<String, Object> getBillMap() {
        return billMap;
    }

    public Map<String, Object> getEntryMap() {
        return entryMap;
    }
}
