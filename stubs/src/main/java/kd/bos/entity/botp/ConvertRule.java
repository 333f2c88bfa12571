/* Host stand-in: a bill conversion (BOTP) rule, as the resources botprules.properties give it (every
 * such file on the class path is read; the format is in its first lines): source and target entity,
 * the target head and entry fields taken from the source, the target bill type (billtype, a number),
 * the source head fields that gather bills into one target, the convert plug-ins, and whether the
 * targets are saved. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.host.Host;

public class ConvertRule {
    private static Properties rules;
    private final String id;
    private final Map<String, String> head;
    /** source entry -> target entry */
    private final Map<String, String> entries = new LinkedHashMap<>();
    /** source entry -> target row field -> source row field */
    private final Map<String, Map<String, String>> entryFields = new LinkedHashMap<>();

    private ConvertRule(String id) {
        this.id = id;
        head = fields(value("head"));
        for (String key : rules().stringPropertyNames()) {
            if (key.startsWith(id + ".entry.")) {
                String source = key.substring((id + ".entry.").length());
                String[] target = value("entry." + source).split(":", 2);
                entries.put(source, target[0].trim());
                entryFields.put(source, fields(target.length > 1 ? target[1] : ""));
            }
        }
    }

    /** The rule of the id, or null when there is none. */
    public static ConvertRule get(String id) {
        return id != null && rules().containsKey(id + ".source") ? new ConvertRule(id) : null;
    }

    /** The rule marked default between the entities, or null. */
    public static ConvertRule getDefault(String source, String target) {
        for (String key : rules().stringPropertyNames()) {
            if (key.endsWith(".default") && "true".equals(rules().getProperty(key))) {
                ConvertRule rule = new ConvertRule(key.substring(0, key.length() - ".default".length()));
                if (source.equals(rule.getSourceEntity()) && target.equals(rule.getTargetEntity())) {
                    return rule;
                }
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntity() {
        return value("source");
    }

    public String getTargetEntity() {
        return value("target");
    }

    /** Target head field -> source head field ("-field": negated). */
    public Map<String, String> getHeadFields() {
        return head;
    }

    /** Source entry -> target entry. */
    public Map<String, String> getEntries() {
        return entries;
    }

    /** Target row field -> source row field of the source entry's rows. */
    public Map<String, String> getEntryFields(String sourceEntry) {
        return entryFields.get(sourceEntry);
    }

    /** The number of the target bills' bill type, "" when the rule gives none. */
    public String getBillType() {
        return value("billtype");
    }

    public List<String> getGroupFields() {
        return list(value("group"));
    }

    public List<String> getPlugins() {
        return list(value("plugins"));
    }

    public boolean isSave() {
        return "true".equals(value("save"));
    }

    /** Whether the rule fills the target field, of the head or of an entry's rows. */
    public boolean isSetting(boolean entry, String field) {
        if (!entry) {
            return head.containsKey(field);
        }
        return entryFields.values().stream().anyMatch(fields -> fields.containsKey(field));
    }

    private String value(String key) {
        return rules().getProperty(id + "." + key, "");
    }

    private static List<String> list(String text) {
        List<String> values = new ArrayList<>();
        Arrays.stream(text.split(",")).map(String::trim).filter(v -> !v.isEmpty()).forEach(values::add);
        return values;
    }

    private static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : list(text)) {
            String[] pair = field.split("=", 2);
            fields.put(pair[0].trim(), pair[pair.length - 1].trim());
        }
        return fields;
    }

    private static synchronized Properties rules() {
        if (rules == null) {
            rules = new Properties();
            Host.properties("botprules.properties").forEach(rules::putAll);
        }
        return rules;
    }
}
