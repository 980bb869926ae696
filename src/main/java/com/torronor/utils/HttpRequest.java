/*
 * Sends one GET or POST through HttpURLConnection and always returns text. That text is the
 * response body, the error body for status 400 and above, an empty string when there is no body,
 * or the exception's toString on any failure. Both public methods go through send, which first
 * applies the server.base redirect, so tests can aim every call at a local server without changing
 * the addresses.
 */
package com.torronor.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 网络请求：返回应答的内容，出错时返回错误信息，不返回 null。
 * 设置了系统属性 server.base（如 http://127.0.0.1:8088）时，用它代替地址的协议和主机。
 */
public class HttpRequest {

    public static String doGet(String url, String params) {
        // The '?' is added even when params is empty. params is sent as given, so it must already
        // be URL-encoded.
        return send("GET", url + "?" + params, null);
    }

    public static String doPost(String url, String params) {
        return send("POST", url, params);
    }

    private static String send(String method, String url, String body) {
        String base = System.getProperty("server.base");
        if (base != null) {
            // The pattern matches a lowercase scheme and everything up to the first slash after
            // "://", so only the scheme, host and port are swapped and the path and query stay.
            url = url.replaceFirst("^[a-z]+://[^/]+", base);
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream output = conn.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For error statuses getInputStream throws, so the error stream is read instead. The
            // error stream can be null when the server sent no body.
            InputStream input = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (input == null) {
                return "";
            }
            try (InputStream in = input) {
                return FileHelper.readText(in);
            }
        } catch (Exception e) {
            // A refused connection comes back as "java.net.ConnectException: ...", which
            // FlowTest's last test expects to see in the failure line.
            return e.toString();
        }
    }
}
