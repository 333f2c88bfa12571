/*
 * Lists the levels a confirmation can apply at: head, plan entry, entry.
 */
package kd.fi.ar.enums;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public enum ConfirmModeEnum {
    head,
    planEntry,
    entry
}
