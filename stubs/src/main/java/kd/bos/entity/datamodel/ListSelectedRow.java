/* Host stand-in: a selected row of a list: the bill's primary key and, for an entry row, the
 * entry's and the entry's key; and the bill's main org. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private Object mainOrgId;
    private String entryEntityKey;

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Object mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    @Override
    public String toString() {
        return primaryKeyValue + "/" + entryPrimaryKeyValue;
    }
}
