/*
 * Two static checks: one defers to the cloud configuration, the other tests the shape of a number.
 */
package kd.fi.ar.business.invoice;

import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 发票辅助方法。
 */
public class InvoiceHelper {

    /**
     * 是否经由发票应用的微服务访问发票云：由发票云配置的微服务模式决定。
     */
    public static boolean isMicroService() {
        return KingdeeInvoiceCloudConfig.isMicroService();
    }

    /**
     * 是否数电发票号码：数电发票号码为20位数字，且没有发票代码。
     */
    public static boolean isEleByInvNo(String invoiceNo) {
        // After trimming, " 01234567890123456789 " passes, while null or a 19-digit number fails.
        return invoiceNo != null && invoiceNo.trim().matches("\\d{20}");
    }
}
