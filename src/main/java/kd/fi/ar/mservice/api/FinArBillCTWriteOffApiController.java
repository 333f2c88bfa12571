/*
 * Exposes a POST endpoint that writes off financial receivable bills by bill number. It looks up
 * the ids of the named ar_finarbill bills that are not yet written off and builds one
 * AssignBillPushParam per id. It passes them all in one call to
 * ArWriteOffServiceImpl.assignBillPush. The returned primary keys go into an OperationResult
 * wrapped as success, and any exception from the service is returned as a failure result that
 * carries the stack trace text.
 */
package kd.fi.ar.mservice.api;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
import kd.fi.ar.mservice.api.writeoff.ArWriteOffServiceImpl;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.helper.ArApHelper;

@ApiController(value = "FinArBillCTWriteOffApiController", desc = "财务应收单冲销api")
public class FinArBillCTWriteOffApiController {

    private static final Log logger = LogFactory.getLog(FinArBillCTWriteOffApiController.class);

    @ApiPostMapping(value = "/finArWriteOff", desc = "冲销")
    public CustomApiResult<@ApiResponseBody OperationResult> finArWriteOff(@ApiParam(value = "billNos", required = true) List<String> billNos) {

        logger.info("FinArBillCTWriteOffApiController.params:" + billNos);
        // Bill numbers that match no bill drop out silently, and a duplicated number still yields
        // its bill once, because the query returns matching rows.
        QFilter filter = new QFilter("billno", "in", billNos);
        filter.and("hadwrittenoff", "=", false);// 是否核销
        //未核销的，手工冲销
        DynamicObjectCollection bills = QueryServiceHelper.query("ar_finarbill", "id", filter.toArray(), null, -1);
        List<Long> billIds = bills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        OperationResult result = new OperationResult();
        // If every number is unknown or already written off, the call returns success with an
        // empty OperationResult and the write-off service is never called.
        if (billIds.isEmpty()) {
            return CustomApiResult.success(result);
        }
        ArWriteOffServiceImpl arWriteOffService = new ArWriteOffServiceImpl();
        List<AssignBillPushParam> paramList = new ArrayList<>(billIds.size());
        for (Long finId : billIds) {
            paramList.add(new AssignBillPushParam(finId));
        }
        try {
            // Every id goes through in one call, so a single exception fails the whole request
            // rather than only one bill.
            List<Object> successPks = arWriteOffService.assignBillPush("ar_finarbill", paramList);
            result.setSuccessPkIds(successPks);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            // The full stack trace text is appended to the error code's message and sent back to
            // the caller.
            String stackTraceMessage = ArApHelper.getStackTraceMessage(e);
            logger.info("FinArBillCTWriteOffApiController error message:" + stackTraceMessage);
            return CustomApiResult.fail(ApiErrorCode.AR_WRITEOFF_002.getCode(), ApiErrorCode.AR_WRITEOFF_002.getErrorMsg() + stackTraceMessage);

        }
    }
}
