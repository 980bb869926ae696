/*
 * Stand-in for the carrier's web service (the three addresses under /god/ that MainActivity calls),
 * which can't be had here. It keeps, per number, the last code it sent, and keeps each SMS that it
 * would text instead of sending it: a phone network is a device. Run alone:
 *     java stubs/FlowServer.java <port>
 * and point the app at it with the system property server.base=http://127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlowServer {

    /** The texts this service would have sent, oldest first. */
    public final List<String> sms = new CopyOnWriteArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public FlowServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/god/yiLiCard/numberCheck", exchange -> {
            String number = form(exchange.getRequestURI().getRawQuery()).get("number");
            answer(exchange, isNumber(number) ? "{\"code\":\"30\"}"
                    : "{\"code\":\"31\",\"msg\":\"号码" + number + "不正确\"}");
        });
        server.createContext("/god/AirCheckMessage/sendCaptcha", exchange -> {
            String number = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("phoneVal");
            if (!isNumber(number)) {
                answer(exchange, "{\"RespCode\":\"2114\",\"RespMsg\":\"号码" + number + "不正确\"}");
                return;
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(number, code);
            String text = "您正在进行领流量验证码校验，验证码" + code + "，有效期5分钟。";
            sms.add(text);
            System.out.println("SMS to " + number + ": " + text);
            answer(exchange, "{\"RespCode\":\"0000\",\"RespMsg\":\"验证码已发送至" + number + "\"}");
        });
        server.createContext("/god/qingPiCard/flowExchange", exchange -> {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String number = query.get("number");
            String captcha = query.get("captcha");
            answer(exchange, captcha != null && codes.remove(number, captcha)
                    ? "{\"respCode\":\"0000\",\"respMsg\":\"号码" + number + "领取成功\"}"
                    : "{\"respCode\":\"5002\",\"respMsg\":\"验证码" + captcha + "错误或已使用\"}");
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean isNumber(String number) {
        return number != null && number.matches("\\d{11}");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FlowServer server = new FlowServer(Integer.parseInt(args[0]));
        System.out.println("FlowServer listening on http://127.0.0.1:" + server.port());
    }
}
