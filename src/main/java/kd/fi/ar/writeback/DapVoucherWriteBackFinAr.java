/*
 * Runs the shared voucher write-back, then maps each bill id to its voucher's id and passes that
 * map, the operation value and the bill entity number to the receivable extension hook.
 */
package kd.fi.ar.writeback;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.writeback.AbstractDapVoucherWriteBack;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 凭证回写处理类
 *
 */
public class DapVoucherWriteBackFinAr extends AbstractDapVoucherWriteBack {


	@Override
	@SdkDeprecated
	public void writeBack(VoucherOperation op, String billEntityNo, Map<Long, Voucher> vchMap) {
		super.writeBack(op, billEntityNo, vchMap);
		// Keys are bill ids and values are voucher ids; an empty vchMap gives an empty map that is
		// still passed on.
		Map<Long, Long> billIdMap = new HashMap<>(8);
		vchMap.forEach((billId, vch) -> {
			billIdMap.put(billId, vch.getId());
		});
		BizExtendHelper.afterGenerateVoucherArExt(op.getValue(),billEntityNo,billIdMap);
	}


}
