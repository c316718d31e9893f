/*
 * Static helpers for talking to the box's router: an empty-string test, a form-encoded HTTP POST
 * with basic authentication, and the router address derived from the box's own IPv4 address.
 */
package com.fenteria.router;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Posts params as a form with HTTP basic auth, the values form-encoded. Returns the body on
     * 200, the status code as text otherwise, and "" when the request fails.
     */
    public static String performPostCall(String url, HashMap<String, String> params, String username, String password) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Builds key=value pairs joined by '&'. Only values are URL-encoded, keys go in as
            // given, and the order follows the HashMap's iteration.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The header value is Base64 of username:password; NO_WRAP keeps it on one line so the
            // header has no line break.
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Any non-200 status, e.g. 401, is returned as the text "401" and the body is not
            // read.
            if (code != HttpURLConnection.HTTP_OK) {
                return String.valueOf(code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Copies the body in 4 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on every path, including the early status-code return and the IOException case.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The router is the gateway of the box's subnet: a.b.c.d gives a.b.c.1. The system property
     * ktvbox.routerAddr (host[:port]) overrides it.
     */
    public static String getRouterIpAddr(String eth0Ip) {
        int dot = eth0Ip.lastIndexOf('.');
        String routerIp = dot < 0 ? eth0Ip : eth0Ip.substring(0, dot) + ".1";
        return System.getProperty("ktvbox.routerAddr", routerIp);
    }
}
