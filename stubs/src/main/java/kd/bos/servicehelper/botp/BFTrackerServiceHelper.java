/* Host stand-in: look-ups of the links between source and target bills (see kd.bos.host.Links). Bills
 * are found one step away; rows are followed up as far as links go. Entry ids come from one sequence,
 * so an entry id alone names a row and the entry key is not needed. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Links;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    /** The bills pushed directly from the given bills, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return linkedBills("s", "t", entity, billIds);
    }

    /** The bills the given bills were pushed from directly, by entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return linkedBills("t", "s", entity, billIds);
    }

    /** Every link above the given entry rows: each row with the source row it came from, up to the first bills. */
    public static List<BFRow> loadSourceRowIds(String entity, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        for (BFRowLinkUpNode node : upNodes(entity, new QFilter("tentryid", "in", entryIds))) {
            addRows(node, rows);
        }
        return rows;
    }

    /** A node for each of the given rows that was made from other rows, with its sources above it. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds, Object option) {
        return upNodes(entity, new QFilter("tbillid", "in", billIds).and("tentryid", "in", entryIds));
    }

    private static Map<String, HashSet<Long>> linkedBills(String side, String other, String entity, Long[] billIds) {
        Map<String, HashSet<Long>> bills = new HashMap<>();
        DynamicObjectCollection links = QueryServiceHelper.query(Links.ENTITY, other + "entity," + other + "billid",
                new QFilter[]{new QFilter(side + "entity", "=", entity), new QFilter(side + "billid", "in", billIds)});
        for (DynamicObject link : links) {
            bills.computeIfAbsent(link.getString(other + "entity"), k -> new HashSet<>()).add(link.getLong(other + "billid"));
        }
        return bills;
    }

    private static List<BFRowLinkUpNode> upNodes(String entity, QFilter targetRows) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (DynamicObject link : linksInto(entity, targetRows)) {
            nodes.computeIfAbsent(link.getLong("tentryid"), entryId -> upNode(entity, link.getLong("tbillid"), entryId));
        }
        return new ArrayList<>(nodes.values());
    }

    private static BFRowLinkUpNode upNode(String entity, long billId, long entryId) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(TableDefine.of(entity).getTableId(), billId, entryId));
        for (DynamicObject link : linksInto(entity, new QFilter("tbillid", "=", billId).and("tentryid", "=", entryId))) {
            BFRowLinkUpNode source = upNode(link.getString("sentity"), link.getLong("sbillid"), link.getLong("sentryid"));
            node.getSNodes().put(source.getRowId(), source);
        }
        return node;
    }

    private static DynamicObjectCollection linksInto(String entity, QFilter targetRows) {
        return QueryServiceHelper.query(Links.ENTITY, "sentity,sbillid,sentryid,tbillid,tentryid",
                new QFilter[]{new QFilter("tentity", "=", entity), targetRows});
    }

    private static void addRows(BFRowLinkUpNode node, List<BFRow> rows) {
        for (BFRowLinkUpNode source : node.getSNodes().values()) {
            rows.add(new BFRow(node.getRowId(), source.getRowId()));
            addRows(source, rows);
        }
    }
}
