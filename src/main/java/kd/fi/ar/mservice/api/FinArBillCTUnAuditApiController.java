/*
 * Reverses the audit of write-off ar_finarbill records selected by their source bill numbers. The
 * endpoint queries the matching bill ids and runs the unaudit operation on all of them in one
 * call. It then maps the outcome to a success or fail API result.
 */
package kd.fi.ar.mservice.api;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.helper.OperationHelper;

@ApiController(value = "FinArBillCTUnAuditApiController", desc = "财务应收单冲销单反审核api")
public class FinArBillCTUnAuditApiController {
    private static final Log logger = LogFactory.getLog(FinArBillCTUnAuditApiController.class);

    @ApiPostMapping(value = "/finArWriteOffUnAudit", desc = "冲销单反审核")
    public CustomApiResult<kd.bos.entity.operate.result.@ApiResponseBody OperationResult> finArWriteOffUnAudit(
            @ApiParam(value = "srcBillNos", required = true) List<String> srcBillNos) {
        logger.info("FinArBillCTUnAuditApiController.params:"+srcBillNos);
        // Only bills with billstatus C and iswrittenoff true are selected, so other bills with the
        // same source numbers are left untouched.
        QFilter filter = new QFilter("sourcebillno", "in", srcBillNos);
        filter.and("billstatus","=","C");
        filter.and("iswrittenoff","=",Boolean.TRUE);
        DynamicObjectCollection bills = QueryServiceHelper.query("ar_finarbill", "id",
                filter.toArray(), null, -1);
        List<Object> writeOffBillIds = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        OperationResult opResult = new OperationResult();
        // When nothing matches, it returns success with an empty OperationResult and runs no
        // operation.
        if (writeOffBillIds.isEmpty()) {
            return CustomApiResult.success(opResult);
        }
        try {
            opResult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", writeOffBillIds.toArray(),
                    OperateOption.create());
            OperationHelper.assertResult(opResult);
            return CustomApiResult.success(opResult);
        } catch (Exception e) {
            logger.info("FinArBillCTUnAuditApiController error message:" +e.getMessage());
            return CustomApiResult.fail(ApiErrorCode.AR_UNWRITEOFF_003.getCode(),ApiErrorCode.AR_UNWRITEOFF_003.getErrorMsg()+e.getMessage());
        }
    }
}
