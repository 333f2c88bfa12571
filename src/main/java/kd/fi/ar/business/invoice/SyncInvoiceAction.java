/*
 * Queries the status of an invoice by bill number and returns the raw response string. execute
 * picks one of two transports: when InvoiceHelper reports a microservice setup, it dispatches a
 * JSON body holding billNo to the doBusiness business service; otherwise it sends an HTTP GET to
 * the configured domain with the inherited access token in the query string. The constructor
 * stores the tax registration number in the inherited taxRegNum field, which execute itself does
 * not read.
 */
package kd.fi.ar.business.invoice;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractAction;
import kd.fi.arapcommon.dev.BeanFactory;

/**
 * 同步发票状态
 */
public class SyncInvoiceAction extends AbstractAction {

    private static Log    logger = LogFactory.getLog(SyncInvoiceAction.class);
    private String billNo;

    public SyncInvoiceAction(String taxRegNum, String billNo) {
        this.taxRegNum = taxRegNum;
        this.billNo = billNo;
    }

    public String execute() {
        if (InvoiceHelper.isMicroService()) {
            Map<String, String> billNoMap = new HashMap<>(8);
            billNoMap.put("billNo", billNo);
            String jsonStr = JSONObject.toJSONString(billNoMap);
            logger.info("SyncInvoiceAction -- jsonStr:" + jsonStr);
            try {
                // The result is cast to String. Any exception from the dispatch or the cast
                // surfaces as the same localized KDBizException.
                String response = (String) DispatchServiceHelper.invokeBizService("imc", "sim",
                        "FiInvoiceQueryServiceImpl", "doBusiness", new Object[]{jsonStr});
                return response;
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("同步发票状态接口交互失败，请检查相关配置。",
                        "SyncInvoiceAction_0", "fi-ar-business", new Object[0]));
            }
        } else {
             String domain = KingdeeInvoiceCloudConfig.getDomain();
             // token is the field inherited from AbstractAction and is appended as is. billNo is
             // not put in the path; it travels as a request parameter through paramMap.
             String url = domain+"/m17/bill/encrypt/invoice/query/billNo?access_token=" + token;
             Map<String, Object> paramMap = new HashMap<>();
             paramMap.put("billNo", billNo);
             logger.info("SyncInvoiceAction -- billNo="+billNo);
            // Unlike the dispatch branch, exceptions from doGet are not wrapped here and reach the
            // caller unchanged.
            HttpServiceHelper httpServiceHelper = BeanFactory.getBean(HttpServiceHelper.class);
          return httpServiceHelper.doGet(url,paramMap);
        }
    }

    public String desc() {
        return "SyncInvoiceAction";
    }

}
