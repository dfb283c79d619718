package sentry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/*
 * Stand-in for a Sentry server, for runs and tests on this machine: an HTTP endpoint on 127.0.0.1
 * that accepts Sentry envelopes at /api/<project>/envelope/ (plain or gzip), splits each envelope into
 * its items and prints every item header and payload. Items are also kept in {@link #items} for tests.
 * Point the app at it with the DSN {@link #dsn()}, e.g. http://stub@127.0.0.1:<port>/1.
 * Run alone: java stubs/sentry/SentryStub.java [port]
 */
public final class SentryStub {
    private static final Pattern LENGTH = Pattern.compile("\"length\"\\s*:\\s*(\\d+)");
    private static final Pattern EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"([0-9a-f]+)\"");

    /** Each received item as its header line, a newline, and its payload. */
    public final BlockingQueue<String> items = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public SentryStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String dsn() {
        return "http://stub@127.0.0.1:" + server.getAddress().getPort() + "/1";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 404;
        String answer = "{}";
        if (exchange.getRequestURI().getPath().matches("/api/[^/]+/envelope/?")) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String header = parse(in.readAllBytes());
            Matcher id = EVENT_ID.matcher(header);
            answer = id.find() ? "{\"id\":\"" + id.group(1) + "\"}" : "{}";
            code = 200;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Splits an envelope: a header line, then items of a header line and a payload of "length" bytes or one line. */
    private String parse(byte[] data) {
        int[] pos = {0};
        String envelopeHeader = line(data, pos);
        System.out.println("[sentry-stub] envelope " + envelopeHeader);
        while (pos[0] < data.length) {
            String itemHeader = line(data, pos);
            if (itemHeader.isEmpty()) continue;
            Matcher length = LENGTH.matcher(itemHeader);
            String payload;
            if (length.find()) {
                int n = Math.min(Integer.parseInt(length.group(1)), data.length - pos[0]);
                payload = new String(data, pos[0], n, StandardCharsets.UTF_8);
                pos[0] += n;
                if (pos[0] < data.length && data[pos[0]] == '\n') pos[0]++;
            } else {
                payload = line(data, pos);
            }
            System.out.println("[sentry-stub] item " + itemHeader + "\n" + payload);
            items.add(itemHeader + "\n" + payload);
        }
        return envelopeHeader;
    }

    private static String line(byte[] data, int[] pos) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos[0] < data.length && data[pos[0]] != '\n') out.write(data[pos[0]++]);
        pos[0]++;
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        SentryStub stub = new SentryStub(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[sentry-stub] listening; DSN " + stub.dsn());
    }
}
