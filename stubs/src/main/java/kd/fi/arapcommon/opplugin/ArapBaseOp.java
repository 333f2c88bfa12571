/* Replacement for the shared AR/AP module's base of operation plug-ins: the host's operation
 * plug-in with its events, option and result. */
package kd.fi.arapcommon.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class ArapBaseOp extends AbstractOperationServicePlugIn {
}
