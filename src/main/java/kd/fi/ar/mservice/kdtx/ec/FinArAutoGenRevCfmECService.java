/*
 * Runs the transaction step that turns AR finance bills into revenue confirmation bills. invoke
 * walks srcPksList, and each inner list is pushed through the finarrevcfm rule. The new bills are
 * stamped as generated by parameter and unverified, then saved as one batch. Batches run in list
 * order, each with its own push and save.
 */
package kd.fi.ar.mservice.kdtx.ec;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 财务应收单自动生成收入确认单：RevCfmBillSerivceHelper.genRevCfmBill 登记的事务（ar_autorevcfm）。
 * 按 srcPksList 的每一批应收单，经单据转换生成收入确认单并保存。ServiceFactory 的 AutoRevcfm 指向本类。
 */
public class FinArAutoGenRevCfmECService {
    private static final Log logger = LogFactory.getLog(FinArAutoGenRevCfmECService.class);

    /** 应收单生成收入确认单的转换规则 */
    private static final String RULE_ID = "finarrevcfm";

    public void invoke(CommonParam param) {
        // Each element of srcPksList must itself be a list of ids; any other type fails the cast.
        for (Object srcPks : (List<?>) param.get("srcPksList")) {
            genRevCfmBills((List<?>) srcPks);
        }
    }

    private void genRevCfmBills(List<?> srcPks) {
        // Ids are read as Number, so Integer and Long pks both work; for example, 12 becomes 12L.
        List<Long> billIds = srcPks.stream().map(pk -> ((Number) pk).longValue()).collect(Collectors.toList());
        List<DynamicObject> revcfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", RULE_ID, billIds);
        // 按参数生成、未核销
        for (DynamicObject revcfmBill : revcfmBills) {
            revcfmBill.set("billsrctype", BillSrcTypeEnum.PARAM.getValue());
            revcfmBill.set("verifystatus", ARVerifyStatusEnum.UNVERIFY.getValue());
        }
        // Saved through the save operation so its result can be asserted and its success ids
        // logged.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                revcfmBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(saveResult);
        logger.info("FinArAutoGenRevCfmECService srcPks:" + srcPks + ", revcfm bills:" + saveResult.getSuccessPkIds());
    }
}
