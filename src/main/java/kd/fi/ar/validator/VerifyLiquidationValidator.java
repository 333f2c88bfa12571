/*
 * Runs the shared liquidation verify checks for the receivable side, supplying the ar_liquidation
 * entity and isAp false.
 */
package kd.fi.ar.validator;

import kd.fi.arapcommon.validator.AbsVerifyLiquidationValidator;

public class VerifyLiquidationValidator extends AbsVerifyLiquidationValidator {

	@Override
	public void validate() {
		super.validate();
	}

	@Override
	protected String getBillEntity() {
		return "ar_liquidation";
	}

	@Override
	protected boolean isAp() {
		return false;
	}

}
