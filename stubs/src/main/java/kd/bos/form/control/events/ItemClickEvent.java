/* Host stand-in: a click on a toolbar or menu item. */
package kd.bos.form.control.events;

public class ItemClickEvent {
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(String itemKey, String operationKey) {
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
