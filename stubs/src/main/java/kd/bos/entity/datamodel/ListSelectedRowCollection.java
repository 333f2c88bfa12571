/* Host stand-in: the selected rows of a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** The bills' primary keys, each once. */
    public Object[] getPrimaryKeyValues() {
        LinkedHashSet<Object> pks = new LinkedHashSet<>();
        forEach(row -> pks.add(row.getPrimaryKeyValue()));
        return pks.toArray();
    }
}
