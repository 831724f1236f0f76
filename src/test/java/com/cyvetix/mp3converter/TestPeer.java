package com.cyvetix.mp3converter;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tests' conversion server on 127.0.0.1 port 80 (uploadFile reaches no other port): it answers
 * each call with what the test put in answers, under the SOAP method, "upload" or the path of a GET,
 * and keeps what it got under the same key.
 */
class TestPeer {

    final Map<String, String> answers = new ConcurrentHashMap<>();
    final Map<String, String> requests = new ConcurrentHashMap<>();
    volatile int code = 200;
    volatile int cutAt = Integer.MAX_VALUE;
    private final HttpServer server;

    TestPeer() throws IOException {
        useAndroidHttpStack();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A device's HttpURLConnection is OkHttp's: it takes the header that uploadFile sets. Once per JVM. */
    static void useAndroidHttpStack() {
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
        }
    }

    static String soap(String method, boolean status, String value) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result xmlns:a=\"urn:test\">"
                + "<a:description>" + (status ? "" : "unknown") + "</a:description><a:status>" + status + "</a:status>"
                + "<a:value>" + value + "</a:value></" + method + "Result></" + method + "Response></s:Body></s:Envelope>";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        String path = exchange.getRequestURI().getPath();
        String key = action != null ? action.substring(action.lastIndexOf('/') + 1)
                : path.startsWith("/AVFileService/") ? "upload" : path;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.put(key, exchange.getRequestURI() + " " + body);
        byte[] answer = answers.getOrDefault(key, "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer, 0, Math.min(cutAt, answer.length));
        exchange.close();
    }

    void stop() {
        server.stop(0);
    }
}
