/* Host stand-in: what a list is to be shown with: the bill form it lists and its filter; whether it
 * is a lookup, shows its title and is shown with the user's rights mean nothing to a plain view. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setHasRight(boolean hasRight) {
    }
}
