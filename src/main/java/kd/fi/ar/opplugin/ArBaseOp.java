package kd.fi.ar.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 应收操作插件基类
 * The AR operation plug-ins (bill reversal, invoice operations) extend it; they call its
 * events through super and read the running operation's result (operationResult).
 */
public abstract class ArBaseOp extends AbstractOperationServicePlugIn {
}
