/* Replacement for the shared AR/AP module's invoice-cloud configuration, read from the host
 * settings: the cloud's address (invoicecloud.host and invoicecloud.port; no host, no address),
 * its access token (invoicecloud.token) and the clients' encryption keys per seller tax number
 * (invoicecloud.clients = taxno:key,taxno:key), and whether it is reached through the invoice app's
 * services (invoicecloud.microservice = true/false). */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Settings;

public class KingdeeInvoiceCloudConfig {

    public static String getDomain() {
        String host = Settings.get("invoicecloud.host");
        return host == null || host.isBlank() ? "" : "http://" + host.trim() + ":" + Settings.get("invoicecloud.port");
    }

    public static boolean isMicroService() {
        return Boolean.parseBoolean(Settings.get("invoicecloud.microservice"));
    }

    public static String getToken() {
        return Settings.get("invoicecloud.token");
    }

    /** The client configuration (taxno, encrypt_key) of a seller tax number. */
    public static DynamicObject getClientConfig(String taxNo) {
        String key = getClientKeys().get(taxNo);
        if (key == null) {
            throw new KDBizException("No invoice cloud client is configured for tax number " + taxNo + ".");
        }
        DynamicObject config = new DynamicObject(new DynamicObjectType("invoicecloud_client"));
        config.set("taxno", taxNo);
        config.set("encrypt_key", key);
        return config;
    }

    /** The encryption key of each configured seller tax number. */
    public static Map<String, String> getClientKeys() {
        Map<String, String> keys = new LinkedHashMap<>();
        String clients = Settings.get("invoicecloud.clients");
        for (String client : clients == null ? new String[0] : clients.split(",")) {
            int colon = client.indexOf(':');
            if (colon > 0) {
                keys.put(client.substring(0, colon).trim(), client.substring(colon + 1).trim());
            }
        }
        return keys;
    }
}
