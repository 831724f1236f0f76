// Stand-in for the conversion server that the app calls (its services AVService, AVUrlService and
// AVFileService), which can't be had here. Run it with `java stubs/AVServer.java`; it needs Debian's
// ffmpeg. It listens on 127.0.0.1 port 80, answers the calls as ConversionClient reads them, really
// converts with ffmpeg, and prints each call.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class AVServer {

    static final List<String> AUDIO = List.of("mp3", "wav", "ogg", "flac", "m4a", "aac");
    static final List<String> SOURCES = Stream.concat(AUDIO.stream(), Stream.of("mp4", "mkv", "avi", "mov", "webm")).toList();
    static final Map<String, String> statuses = new ConcurrentHashMap<>();
    static final Map<String, Path> outputs = new ConcurrentHashMap<>();
    static final AtomicInteger lastId = new AtomicInteger();
    static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Files.createTempDirectory("avserver");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/AVService/AVService.svc", AVServer::soap);
        server.createContext("/AVUrlService/AVUrlService.svc", AVServer::soap);
        server.createContext("/AVFileService/AVFileService.svc/Convert/", AVServer::upload);
        server.createContext("/download/", AVServer::download);
        server.start();
        System.out.println("AVServer on http://127.0.0.1/, files in " + folder);
    }

    static void soap(HttpExchange exchange) throws IOException {
        String method;
        Map<String, String> params = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node call = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
            method = call.getLocalName();
            for (Node param = call.getFirstChild(); param != null; param = param.getNextSibling())
                params.put(param.getLocalName(), param.getTextContent());
        } catch (Exception e) {
            send(exchange, 400, e.toString());
            return;
        }
        System.out.println(method + " " + params);
        String host = exchange.getLocalAddress().getAddress().getHostAddress();
        String value = null;
        switch (method) {
            case "GetInstance":
                value = host;
                break;
            case "GetDestinationFormatsFor":
                if (SOURCES.contains(params.get("sourceFormat")))
                    value = others(AUDIO, params.get("sourceFormat"));
                break;
            case "GetSourceFormatsFor":
                if (AUDIO.contains(params.get("destinationFormat")))
                    value = others(SOURCES, params.get("destinationFormat"));
                break;
            case "Convert":
                value = start(params.get("sourceFormat"), params.get("destinationFormat"), params.get("url"), null);
                break;
            case "GetConversionStatus":
                String status = statuses.get(params.get("conversionId"));
                if (status != null)
                    value = "<a:result>http://" + host + "/download/" + params.get("conversionId") + "</a:result>"
                            + "<a:status>" + status + "</a:status>";
                break;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        send(exchange, 200, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result xmlns:a=\"urn:AVServer\">"
                + "<a:description>" + (value == null ? "Unknown format or conversion id" : "") + "</a:description>"
                + "<a:status>" + (value != null) + "</a:status><a:value>" + (value == null ? "" : value) + "</a:value>"
                + "</" + method + "Result></" + method + "Response></s:Body></s:Envelope>");
    }

    /** POST .../Convert/{platformId}/{appId}/{device}/{sourceFormat}/{destinationFormat}/_/{pushId}/{paid} */
    static void upload(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        System.out.println("Upload " + exchange.getRequestURI() + ", " + bytes.length + " bytes");
        String id = start(parts[parts.length - 5], parts[parts.length - 4], null, bytes);
        send(exchange, 200, id == null
                ? "<Value><description>Unknown format</description><status>false</status><value></value></Value>"
                : "<Value><description></description><status>true</status><value>" + id + "</value></Value>");
    }

    static void download(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/download/".length());
        System.out.println("Download " + id + ": " + statuses.get(id));
        if ("Completed".equals(statuses.get(id)))
            send(exchange, 200, Files.readAllBytes(outputs.get(id)));
        else
            send(exchange, 404, "Not found");
    }

    /** Keeps the source (the uploaded bytes, or what the URL serves) and converts it in the background. */
    static String start(String sourceFormat, String destinationFormat, String url, byte[] bytes) {
        if (!SOURCES.contains(sourceFormat) || !AUDIO.contains(destinationFormat) || sourceFormat.equals(destinationFormat))
            return null;
        String id = String.valueOf(lastId.incrementAndGet());
        Path input = folder.resolve(id + "-source." + sourceFormat);
        outputs.put(id, folder.resolve(id + "." + destinationFormat));
        statuses.put(id, "Converting");
        new Thread(() -> {
            String status = "Failed";
            try {
                if (url != null)
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofFile(input));
                else
                    Files.write(input, bytes);
                Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", input.toString(), "-vn",
                        outputs.get(id).toString()).inheritIO().start();
                if (ffmpeg.waitFor() == 0)
                    status = "Completed";
            } catch (Exception e) {
                e.printStackTrace();
            }
            statuses.put(id, status);
            System.out.println("Conversion " + id + ": " + status);
        }).start();
        return id;
    }

    static String others(List<String> formats, String format) {
        List<String> others = new ArrayList<>(formats);
        others.remove(format);
        return String.join(" ", others);
    }

    static void send(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
