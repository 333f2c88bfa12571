/* Host stand-in: the bill statuses that the operation pipeline sets: A saved, B submitted, C audited, D
 * invalidated. */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C, D
}
