/* Host stand-in: the button a message box was closed with. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
