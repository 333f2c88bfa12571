/* Host stand-in: the bill list control of a list form. Selecting a row focuses it and adds it to
 * the selected rows. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    public void select(ListSelectedRow row) {
        focusRow = row;
        selectedRows.add(row);
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
