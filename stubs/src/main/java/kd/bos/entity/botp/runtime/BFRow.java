/* Host stand-in: one link between rows: the target row (id) and the source row it was made from (sId). */
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
