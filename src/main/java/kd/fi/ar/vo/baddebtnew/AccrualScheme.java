package kd.fi.ar.vo.baddebtnew;

/**
 * The bad-debt accrual scheme an accrual run works under (see BadDebtContext, which refuses a run
 * without one). The accrual engine that reads its rules is not part of this module.
 */
public class AccrualScheme {
}
