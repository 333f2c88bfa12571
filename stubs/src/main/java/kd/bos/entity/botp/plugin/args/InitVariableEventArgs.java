/* Host stand-in: the event with which a conversion starts its plug-ins. */
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
