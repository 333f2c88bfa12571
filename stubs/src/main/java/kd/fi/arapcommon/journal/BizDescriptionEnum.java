/* Replacement for the shared AR/AP module's journal business descriptions: what a journal row
 * records (a receivable, a receipt, a pre-receipt). */
package kd.fi.arapcommon.journal;

public enum BizDescriptionEnum {
    fin, rec, received
}
