package kd.fi.ar.business.invoice;

import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票辅助方法。
 */
public class InvoiceHelper {

    /**
     * 是否经由发票应用的微服务访问发票云：未配置发票云地址时是。
     */
    public static boolean isMicroService() {
        return StringUtils.isEmpty(KingdeeInvoiceCloudConfig.getDomain());
    }

    /**
     * 是否数电发票号码：数电发票号码为20位数字，且没有发票代码。
     */
    public static boolean isEleByInvNo(String invoiceNo) {
        return invoiceNo != null && invoiceNo.trim().matches("\\d{20}");
    }
}
