/* Host stand-in: the main table of an entity, as link rows name it. Each entity key gets a table id on
 * first use, kept for the life of the process. */
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

public class TableDefine {
    private static final Map<String, Long> tableIds = new HashMap<>();
    private final Long tableId;

    private TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    public static synchronized TableDefine of(String entity) {
        return new TableDefine(tableIds.computeIfAbsent(entity, k -> tableIds.size() + 1L));
    }

    /** The entity whose main table has the id, or null. */
    public static synchronized String entityOf(long tableId) {
        return tableIds.entrySet().stream().filter(e -> e.getValue() == tableId).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Long getTableId() {
        return tableId;
    }
}
