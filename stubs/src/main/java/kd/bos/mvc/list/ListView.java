/* Host stand-in: the plain view of a bill list, which knows the bill form it lists. Its bill list
 * control is "billlistap"; selecting a bill by id selects its row there, with the bill's org as the
 * row's main org. Its rows are the stored bills' rows of entry "entry"; a click on a row selects
 * that bill and entry row. The main orgs chosen in the list's filter are held as given. Its
 * operations run on the selected bills. The list of an ar_* entity carries app ar. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.host.PlainView;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

public class ListView extends PlainView implements IListView {
    private final String billFormId;
    private final List<Long> selectedMainOrgIds = new ArrayList<>();

    public ListView(String billFormId) {
        this.billFormId = billFormId;
        putControl("billlistap", new BillList());
        if (billFormId.startsWith("ar_")) {
            getFormShowParameter().setAppId("ar");
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** Selects the row of the stored bill with this id. */
    public void select(Object pk) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pk);
        DynamicObject bill = Store.get(billFormId, pk);
        if (bill != null && bill.getDynamicObject("org") != null) {
            row.setMainOrgId(bill.getLong("org.id"));
        }
        ((BillList) getControl("billlistap")).select(row);
    }

    /** A click on the n-th row of the list: its bill and entry row are selected. */
    public void clickRow(int rowIndex) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : Store.all(billFormId)) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(bill.getPkValue());
                row.setEntryPrimaryKeyValue(entry.getPkValue());
                rows.add(row);
            }
        }
        ((BillList) getControl("billlistap")).select(rows.get(rowIndex));
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    @Override
    protected String getEntityId() {
        return billFormId;
    }

    @Override
    protected Object[] getOperationPks() {
        return getSelectedRows().getPrimaryKeyValues();
    }
}
