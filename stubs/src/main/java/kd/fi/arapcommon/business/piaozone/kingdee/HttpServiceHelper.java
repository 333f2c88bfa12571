/* Replacement for the shared AR/AP module's HTTP client of the invoice cloud: GET with query
 * parameters and POST of a text body over plain HTTP; the reply body is the result. */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class HttpServiceHelper {
    private static final int TIMEOUT = 30000;

    public String doGet(String url, Map<String, Object> params) {
        StringBuilder full = new StringBuilder(url);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            full.append(full.indexOf("?") < 0 ? '?' : '&').append(encode(param.getKey())).append('=')
                    .append(encode(String.valueOf(param.getValue())));
        }
        return send("GET", full.toString(), null);
    }

    public String doPost(String url, String body) {
        return send("POST", url, body);
    }

    private static String send(String method, String url, String body) {
        String address = url.replaceAll("access_token=[^&]*", "access_token=***");
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new KDBizException("HTTP " + status + " from " + address);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new KDBizException(method + " " + address + " failed: " + e.getMessage());
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
