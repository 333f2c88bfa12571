/* Host stand-in: the electronic-invoice cloud, a small HTTP server on this machine at the address of
 * the settings invoicecloud.host and invoicecloud.port (port 0: any free port, written back to the
 * setting when it starts; no host: no server). It checks the access token (invoicecloud.token),
 * opens each request body with the client keys (invoicecloud.clients; the key that opens it names
 * the client), keeps the invoices it issued and answers from them, as JSON {errcode, description,
 * data} with errcode "0000" for success:
 *   POST /m17/bill/encrypt/openinvoice/issue           issue invoice bills, or hold their application
 *   POST /m17/bill/encrypt/openinvoice/red/or/invalid  red-flush ("red") or void ("invalid") invoices
 *   GET  /m17/bill/encrypt/invoice/query/billNo        the invoices of a bill number
 *   POST /m5/bill/invoice/create                       issue a digital invoice under a serial number
 *   POST /m7/bill/invoice/serialno/pdf/query           the PDF address of an invoice by serial number
 *   POST /m7/bill/invoice/serialno/query               an invoice by serial number
 * An invoice's status here: "0" issued, "1" application held, "2" void, "3" red-flushed. The
 * invoice app's services (kd.bos.host.apps) read the same invoices. */
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.lang3.tuple.Pair;

import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.AES128;

public class InvoiceCloud {
    public static final String ISSUE = "/m17/bill/encrypt/openinvoice/issue";
    public static final String RED_OR_INVALID = "/m17/bill/encrypt/openinvoice/red/or/invalid";
    public static final String QUERY = "/m17/bill/encrypt/invoice/query/billNo";
    public static final String CREATE = "/m5/bill/invoice/create";
    public static final String PDF = "/m7/bill/invoice/serialno/pdf/query";
    public static final String SERIAL_QUERY = "/m7/bill/invoice/serialno/query";
    private static final List<JSONObject> invoices = new ArrayList<>();
    private static final Map<String, String> failures = new HashMap<>();
    private static final AtomicLong sequence = new AtomicLong();
    private static HttpServer server;

    /** Starts the cloud once and gives its address ("" when no host is set). */
    public static synchronized String start() {
        String host = Settings.get("invoicecloud.host");
        if (server == null && host != null && !host.isBlank()) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress(host.trim(), Integer.parseInt(Settings.get("invoicecloud.port"))), 0);
                created.createContext("/", InvoiceCloud::handle);
                // started from a daemon thread, so that the server's own thread is a daemon too
                Thread starter = new Thread(created::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.setProperty("invoicecloud.port", String.valueOf(created.getAddress().getPort()));
                server = created;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("the invoice cloud cannot start: " + e, e);
            }
        }
        return KingdeeInvoiceCloudConfig.getDomain();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!Objects.equals(query.get("access_token"), KingdeeInvoiceCloudConfig.getToken())) {
                reply = reply("0001", "The access_token is not valid.", null);
            } else if (QUERY.equals(path)) {
                reply = queryByBillNo(query.get("billNo"));
            } else {
                reply = answer(path, open(body));
            }
        } catch (RuntimeException e) {
            reply = reply("9999", String.valueOf(e), null);
        }
        byte[] out = (reply == null ? "" : reply.toJSONString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject answer(String path, JSONObject request) {
        if (request == null) {
            return reply("0002", "The request cannot be opened with a client key.", null);
        }
        switch (path) {
            case ISSUE:
                return issue(request.getJSONArray("invoices"), request.getString("clientTaxNo"));
            case RED_OR_INVALID:
                return redOrInvalid(request);
            case CREATE:
                return create(request);
            case PDF:
            case SERIAL_QUERY:
                JSONObject invoice = find("serialNo", request.getString("serialNo"), false);
                if (invoice == null) {
                    return reply("0003", "No invoice has serial number " + request.getString("serialNo") + ".", null);
                }
                return reply("0000", "success", PDF.equals(path) ? view(invoice, "serialNo", "pdfUrl") : view(invoice));
            default:
                return null;
        }
    }

    /** The request body opened with the first client key that fits, with the client's tax number as "clientTaxNo". */
    private static JSONObject open(String body) {
        for (Map.Entry<String, String> client : KingdeeInvoiceCloudConfig.getClientKeys().entrySet()) {
            try {
                JSONObject request = JSON.parseObject(AES128.decrypt(body, client.getValue()));
                request.put("clientTaxNo", client.getKey());
                return request;
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // not this client's key
            }
        }
        return null;
    }

    /** Issues the bills (autoIssue) or holds their applications; a bill issued already, or of
     * another seller than the client, is refused. */
    private static synchronized JSONObject issue(JSONArray bills, String clientTaxNo) {
        BigDecimal limit = new BigDecimal(Settings.get("invoicecloud.limit"));
        for (int i = 0; i < bills.size(); i++) {
            if (bills.getJSONObject(i).getBigDecimal("totalAmount").abs().compareTo(limit) > 0) {
                String description = "The amount of bill " + bills.getJSONObject(i).getString("billNo") + " exceeds the limit " + limit + ".";
                bills.forEach(bill -> failures.put(((JSONObject) bill).getString("billNo"), description));
                return reply("1779", description, null);
            }
        }
        JSONObject data = new JSONObject();
        JSONObject refused = null;
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String billNo = bill.getString("billNo");
            JSONObject held = find("billNo", billNo, true);
            JSONObject result;
            if (!clientTaxNo.equals(bill.getString("sellerTaxNo"))) {
                result = reply("0006", "The seller of bill " + billNo + " is not client " + clientTaxNo + ".", null);
            } else if (held != null && !"1".equals(held.getString("invoiceStatus"))) {
                result = reply("1004", "Bill " + billNo + " has been issued already.", null);
            } else {
                JSONObject invoice = held != null ? held : add(bill, "billNo", "sellerTaxNo", "buyerName", "buyerTaxNo",
                        "invoiceType", "red", "originalInvoiceCode", "originalInvoiceNo", "totalAmount", "totalTaxAmount");
                invoice.put("invoiceStatus", "1");
                JSONArray issued = new JSONArray();
                if (bill.getBooleanValue("autoIssue")) {
                    issueNumber(invoice, "ELE".equals(invoice.getString("invoiceType")));
                    JSONObject item = view(invoice, "invoiceCode", "invoiceNo", "invoiceDate");
                    item.put("pdfurl", invoice.getString("pdfUrl"));
                    issued.add(item);
                }
                failures.remove(billNo);
                result = reply("0000", "success", null);
                result.put("invoiceArray", issued);
            }
            if (!"0000".equals(result.getString("errcode"))) {
                failures.put(billNo, result.getString("description"));
                refused = refused == null ? result : refused;
            }
            data.put(billNo, result);
        }
        return refused == null ? reply("0000", "success", data)
                : reply(refused.getString("errcode"), refused.getString("description"), data);
    }

    /** Red-flushes (type "red", the red invoice filed under billNo) or voids issued invoices. */
    private static synchronized JSONObject redOrInvalid(JSONObject request) {
        boolean red = "red".equals(request.getString("type"));
        JSONArray data = new JSONArray();
        JSONArray invoiceData = request.getJSONArray("invoiceData");
        if (invoiceData == null || invoiceData.isEmpty()) {
            return reply("0005", "No invoice is given.", null);
        }
        List<JSONObject> blues = new ArrayList<>();
        for (int i = 0; i < invoiceData.size(); i++) {
            String code = invoiceData.getJSONObject(i).getString("invoiceCode");
            String no = invoiceData.getJSONObject(i).getString("invoiceNo");
            JSONObject invoice = findByNumber(code, no);
            if (invoice == null) {
                return reply("0003", "Invoice " + code + "/" + no + " was not found.", null);
            }
            if (!"0".equals(invoice.getString("invoiceStatus")) || invoice.getBooleanValue("red")) {
                return reply("0004", "Invoice " + code + "/" + no + " is not an issued blue invoice (status "
                        + invoice.getString("invoiceStatus") + ").", null);
            }
            blues.add(invoice);
        }
        for (JSONObject blue : blues) {
            blue.put("invoiceStatus", red ? "3" : "2");
            if (red) {
                JSONObject redInvoice = add(blue, "sellerTaxNo", "buyerName", "buyerTaxNo", "invoiceType");
                redInvoice.put("billNo", request.getString("billNo"));
                redInvoice.put("red", true);
                redInvoice.put("originalInvoiceCode", blue.getString("invoiceCode"));
                redInvoice.put("originalInvoiceNo", blue.getString("invoiceNo"));
                redInvoice.put("totalAmount", blue.getBigDecimal("totalAmount").negate());
                redInvoice.put("totalTaxAmount", blue.getBigDecimal("totalTaxAmount").negate());
                issueNumber(redInvoice, "".equals(blue.getString("invoiceCode")));
                data.add(view(redInvoice));
            } else {
                data.add(view(blue));
            }
        }
        return reply("0000", "success", data);
    }

    /** Issues a digital invoice under its serial number; a serial number used before gives "0505". */
    private static synchronized JSONObject create(JSONObject request) {
        String serialNo = request.getString("serialNo");
        if (serialNo == null || serialNo.isEmpty()) {
            return reply("0005", "The serial number is empty.", null);
        }
        if (find("serialNo", serialNo, false) != null) {
            return reply("0505", "The invoice of serial number " + serialNo + " has been issued already.", null);
        }
        JSONObject invoice = add(request, "serialNo", "buyerName", "buyerTaxNo", "originalInvoiceCode", "originalInvoiceNo",
                "totalAmount", "totalTaxAmount");
        invoice.put("sellerTaxNo", request.getString("clientTaxNo"));
        invoice.put("red", "1".equals(request.getString("type")));
        issueNumber(invoice, request.getBooleanValue("eleFlag"));
        return reply("0000", "success", view(invoice, "serialNo", "invoiceCode", "invoiceNo", "invoiceDate", "pdfUrl"));
    }

    /** The invoices of a bill number; "0580" when its last issue failed, "0579" when the cloud has none. */
    public static synchronized JSONObject queryByBillNo(String billNo) {
        JSONArray data = new JSONArray();
        invoices.stream().filter(invoice -> Objects.equals(billNo, invoice.getString("billNo"))).forEach(invoice -> data.add(view(invoice)));
        if (!data.isEmpty()) {
            return reply("0000", "success", data);
        }
        return failures.containsKey(billNo) ? reply("0580", failures.get(billNo), null)
                : reply("0579", "No invoice of bill " + billNo + " was found.", null);
    }

    /** The ids of the invoices with these (code, number) pairs; an empty code matches by number. */
    public static synchronized List<Long> findIds(List<Pair<String, String>> codeAndNumbers) {
        List<Long> ids = new ArrayList<>();
        for (Pair<String, String> pair : codeAndNumbers) {
            JSONObject invoice = findByNumber(pair.getLeft(), pair.getRight());
            if (invoice != null) {
                ids.add(invoice.getLong("id"));
            }
        }
        return ids;
    }

    private static JSONObject add(JSONObject from, String... keys) {
        JSONObject invoice = view(from, keys);
        invoice.put("id", sequence.incrementAndGet());
        invoices.add(invoice);
        return invoice;
    }

    /** Gives the invoice a code (none for a digital one), a number, a date and a PDF address. */
    private static void issueNumber(JSONObject invoice, boolean digital) {
        Date now = new Date();
        String year = new SimpleDateFormat("yy").format(now);
        long n = sequence.incrementAndGet();
        invoice.put("invoiceCode", digital ? "" : "0440" + year + "000001");
        invoice.put("invoiceNo", digital ? year + String.format("%018d", n) : String.format("%08d", n));
        invoice.put("invoiceDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        invoice.put("invoiceStatus", "0");
        invoice.put("pdfUrl", KingdeeInvoiceCloudConfig.getDomain() + "/pdf/" + invoice.getString("invoiceNo") + ".pdf");
    }

    /** The first invoice whose key has this value; blueOnly passes over red invoices. */
    private static JSONObject find(String key, String value, boolean blueOnly) {
        return invoices.stream().filter(invoice -> value != null && value.equals(invoice.getString(key)) && !(blueOnly && invoice.getBooleanValue("red")))
                .findFirst().orElse(null);
    }

    private static JSONObject findByNumber(String code, String no) {
        return invoices.stream().filter(invoice -> Objects.equals(no, invoice.getString("invoiceNo"))
                && (code == null || code.isEmpty() || code.equals(invoice.getString("invoiceCode")))).findFirst().orElse(null);
    }

    /** A copy of the invoice: the given keys, or all. */
    private static JSONObject view(JSONObject invoice, String... keys) {
        JSONObject copy = new JSONObject();
        if (keys.length == 0) {
            copy.putAll(invoice);
        }
        for (String key : keys) {
            if (invoice.containsKey(key)) {
                copy.put(key, invoice.get(key));
            }
        }
        return copy;
    }

    private static JSONObject reply(String errcode, String description, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", errcode);
        reply.put("description", description);
        reply.put("data", data);
        return reply;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
