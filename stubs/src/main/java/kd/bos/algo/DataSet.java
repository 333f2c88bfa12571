/* Host stand-in: a data set over in-memory rows (maps keyed by field name), as QueryServiceHelper
 * and DB give them: iteration, union (the rows of both, in order), isEmpty and close. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(all);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
