/* Host stand-in: the kind of a confirmation box. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
