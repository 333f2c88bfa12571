package kd.fi.ar.vo.baddebtnew;

/**
 * A source bill taking part in a bad-debt accrual, by its id.
 */
public class BadDebtCommonVO {
    /**
     * 单据主键
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "BadDebtCommonVO{id=" + id + '}';
    }
}
