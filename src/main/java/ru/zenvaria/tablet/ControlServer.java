/*
 * Runs a small blocking HTTP/1.x server that lets a controller send screen and app commands and
 * lets a browser on the local network perform one-time setup. A daemon thread accepts connections
 * and hands each to a two-thread pool, where serve() calls handle() to parse the request and
 * always writes exactly one response before closing the socket. handle() checks source IP,
 * headers, Host, key and rate, then asks the Backend to run a command; setup paths branch to
 * setup(), which serves static assets, redeems a six-digit code and proxies MQTT settings. The
 * closed flag, client set and rate window are shared across the accept thread, workers and
 * close().
 */
package ru.zenvaria.tablet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ControlServer implements AutoCloseable {
    private final ServerSocket listener;

    /**
     * Two fixed threads plus a queue of four, so at most six connections are in flight; a seventh
     * is rejected in accept() and closed without any response.
     */
    private final ThreadPoolExecutor workers =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(4));

    /**
     * Concurrent set because sockets are added on the accept thread, removed on worker threads and
     * iterated by close() from any thread.
     */
    private final Set<Socket> clients =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Timestamps of recent admitted commands, shared by all clients; guarded by the monitor taken
     * in rateAllowed().
     */
    private final ArrayDeque<Long> requests = new ArrayDeque<>();

    private final Backend backend;

    /**
     * Volatile so the accept loop and workers see a close() made on another thread.
     */
    private volatile boolean closed;

    public ControlServer(InetAddress address, int port, Backend backend)
            throws IOException {

        this.backend = backend;
        listener = new ServerSocket();
        listener.setReuseAddress(true);

        try {
            // Backlog of 8 pending connections; if binding fails, the listener and unused pool are
            // released before the exception reaches the caller.
            listener.bind(new InetSocketAddress(address, port), 8);
        }
        catch (IOException exception) {
            listener.close();
            workers.shutdownNow();
            throw exception;
        }

        // Daemon so a forgotten server does not keep the JVM alive; the thread runs until closed
        // is set.
        Thread thread = new Thread(this::accept, "zenvaria-http");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    public static boolean privateIpv4(String value) {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))
            return false;

        String[] parts = value.split("\\.");
        int[] octets = new int[4];

        for (int index = 0; index < 4; index++) {
            octets[index] = Integer.parseInt(parts[index]);

            // Rejects octets above 255 and any leading zero, since "010" parses to 10 and 10
            // prints back as "10", not "010".
            if (octets[index] > 255
                    || !parts[index].equals(Integer.toString(octets[index]))) {

                return false;
            }
        }

        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    private void accept() {
        while (!closed) {
            try {
                // Closing the listener in close() makes this call throw, which ends the loop
                // because closed is already true.
                Socket client = listener.accept();
                // Limits each single read to 2.5 seconds; handle() also enforces a 3-second total
                // deadline across reads.
                client.setSoTimeout(2_500);
                clients.add(client);

                try {
                    workers.execute(() -> serve(client));
                }
                catch (RejectedExecutionException exception) {
                    clients.remove(client);
                    client.close();
                }
            }
            catch (IOException exception) {
                // Any unexpected accept failure while still open shuts the whole server down
                // rather than spinning on a broken listener.
                if (!closed)
                    close();
            }
        }
    }

    /**
     * Sliding window of 30 admitted commands per 10 seconds across all clients: stale timestamps
     * are dropped from the front, then the request is admitted only if fewer than 30 remain.
     */
    private synchronized boolean rateAllowed() {
        long now = System.nanoTime();

        while (!requests.isEmpty()
                && now - requests.peekFirst() > TimeUnit.SECONDS.toNanos(10)) {
            requests.removeFirst();
        }

        if (requests.size() >= 30)
            return false;

        requests.addLast(now);
        return true;
    }

    private void serve(Socket socket) {
        Reply reply = null;

        // Try-with-resources closes the socket before the finally block runs, so afterResponse
        // executes after the client is disconnected, even when writing failed.
        try (Socket client = socket) {
            try {
                reply = handle(client);
            }
            catch (SocketTimeoutException exception) {
                reply = Reply.error(408, "timeout", "Истекло время запроса.");
            }
            catch (IOException | IllegalArgumentException exception) {
                reply = Reply.error(400, "bad_request", "Некорректный HTTP-запрос.");
            }
            catch (Exception exception) {
                reply = Reply.error(500, "internal_error",
                        "Не удалось обработать команду.");
            }

            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count, not the character count, because the bodies
            // contain Cyrillic text; Connection: close matches the one-request-per-socket design.
            String headers =
                    "HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
                            + "Content-Type: " + reply.contentType
                            + "; charset=utf-8\r\n"
                            + "Content-Length: " + body.length + "\r\n"
                            + "Connection: close\r\n"
                            + "Cache-Control: no-store\r\n"
                            + "X-Content-Type-Options: nosniff\r\n"
                            + "Referrer-Policy: no-referrer\r\n"
                            + "X-Frame-Options: DENY\r\n"
                            + "Content-Security-Policy: default-src 'none'; "
                            + "script-src 'self'; style-src 'self'; "
                            + "connect-src 'self'; img-src 'self'; "
                            + "base-uri 'none'; frame-ancestors 'none'; "
                            + "form-action 'self'\r\n\r\n";

            OutputStream output = client.getOutputStream();
            output.write(headers.getBytes(StandardCharsets.US_ASCII));
            output.write(body);
            output.flush();
        }
        catch (IOException ignored) {
            // The client disappeared before the response was delivered.
        }
        finally {
            clients.remove(socket);
            if (reply != null && reply.afterResponse != null)
                reply.afterResponse.run();
        }
    }

    private Reply handle(Socket client) throws IOException {
        // Checked before any bytes are read so a disabled server answers immediately without
        // parsing.
        if (closed || !backend.enabled()) {
            return Reply.error(503, "disabled", "Управление выключено.");
        }

        InputStream input = client.getInputStream();
        // Single-element array so line() can keep a running byte total across the request line and
        // all header lines, capping the whole head at 8192 bytes.
        int[] used = {0};
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        String requestLine = line(input, used, deadline);

        String[] parts = requestLine.split(" ", -1);
        // Splitting with limit -1 keeps empty fields, so doubled or trailing spaces give more than
        // three parts and are rejected.
        if (parts.length != 3 || !parts[2].matches("HTTP/1\\.[01]"))
            throw new IOException();

        String path = parts[1];
        String method = parts[0];
        boolean setupPath = Arrays.asList("/", "/setup", "/setup/", "/setup.css",
                "/setup.js", "/setup/key", "/setup/mqtt",
                "/setup/close").contains(path);

        // Non-setup paths are limited to the one configured IP before headers are even read; setup
        // paths skip this and are instead restricted to private or loopback sources in setup().
        if (!setupPath && !client.getInetAddress().getHostAddress()
                .equals(backend.allowedIp())) {

            return Reply.error(403, "ip_denied",
                    "Адрес отправителя не разрешён.");
        }

        Map<String, String> headers = new HashMap<>();
        int headerCount = 0;
        while (true) {
            String value = line(input, used, deadline);
            if (value.isEmpty())
                break;
            // Allows at most 40 header lines; the 41st throws.
            if (headerCount++ >= 40)
                throw new IOException();

            int separator = value.indexOf(':');
            // A missing colon gives -1 and a colon at index 0 gives an empty name; both are
            // rejected.
            if (separator < 1)
                throw new IOException();

            String name =
                    value.substring(0, separator).toLowerCase(Locale.ROOT);
            String headerValue = value.substring(separator + 1).trim();

            // Repeated header names are rejected instead of one silently overriding the other, so
            // Host, Origin or the key cannot be supplied twice.
            if (!name.matches("[a-z0-9-]+")
                    || headers.put(name, headerValue) != null) {
                throw new IOException();
            }
        }

        String local = client.getLocalAddress().getHostAddress();
        String host = headers.get("host");
        String expectedHost =
                local + (port() == 80 ? "" : ":" + port());

        if (!expectedHost.equals(host)) {
            return Reply.error(403, "host_denied",
                    "Используйте локальный IP-адрес планшета и порт.");
        }

        if (setupPath) {
            return setup(client, input, method, path, headers, host, deadline);
        }

        // Requests carrying browser-added headers are refused for commands, so only non-browser
        // clients reach key checking.
        if (headers.containsKey("origin")
                || headers.containsKey("sec-fetch-site")) {
            return Reply.error(403, "browser_denied",
                    "Команды доступны только контроллеру.");
        }

        String key = headers.get("x-zenvaria-key");
        String token = backend.token();

        // Tokens shorter than 32 characters disable command access entirely; MessageDigest.isEqual
        // compares without stopping at the first differing byte.
        if (key == null || token == null || token.length() < 32
                || !MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                key.getBytes(StandardCharsets.UTF_8))) {
            return Reply.error(401, "unauthorized",
                    "Неверный ключ управления.");
        }

        // Commands take no body: Content-Length must be absent or exactly "0", and chunked bodies
        // are refused.
        if (headers.containsKey("transfer-encoding")
                || !"0".equals(headers.getOrDefault("content-length", "0"))) {
            return Reply.error(400, "body_not_allowed",
                    "Команда отправляется с пустым телом.");
        }

        String command;
        if ("/api/v1/status".equals(path)) {
            if (!"GET".equals(method)) {
                return Reply.error(405, "method_not_allowed",
                        "Для состояния используйте GET.");
            }
            command = "status";
        }
        else {
            command = switch (path) {
                case "/api/v1/screen/on" -> "screen_on";
                case "/api/v1/screen/off" -> "screen_off";
                case "/api/v1/apps/loxone" -> "loxone";
                case "/api/v1/apps/zenvaria" -> "zenvaria";
                default -> null;
            };

            // For command paths the 404 for an unknown path is decided before the method check,
            // whereas the status path checks its method first.
            if (command == null) {
                return Reply.error(404, "not_found",
                        "Неизвестная команда.");
            }
            if (!"POST".equals(method)) {
                return Reply.error(405, "method_not_allowed",
                        "Для команды используйте POST.");
            }
        }

        // Placed after authentication so rejected keys never consume slots in the shared window.
        if (!rateAllowed()) {
            return Reply.error(429, "rate_limited",
                    "Слишком много запросов. Повторите через 10 секунд.");
        }

        // Re-checked because the backend may have been disabled while headers were being read.
        if (closed || !backend.enabled()) {
            return Reply.error(503, "disabled", "Управление выключено.");
        }

        return backend.execute(command);
    }

    private Reply setup(Socket client, InputStream input, String method, String path,
            Map<String, String> headers, String host, long deadline)
            throws IOException {

        // Setup is limited to RFC 1918 IPv4 or loopback peers; an IPv6 private peer fails
        // privateIpv4 and is refused.
        if (!privateIpv4(client.getInetAddress().getHostAddress())
                && !client.getInetAddress().isLoopbackAddress()) {

            return Reply.error(403, "ip_denied",
                    "Настройка доступна из локальной сети.");
        }

        WebSetupSession session = backend.webSetup();
        // Backends that keep the default webSetup() make every setup path answer 404.
        if (session == null) {
            return Reply.error(404, "not_found",
                    "Страница настройки недоступна.");
        }
        if (headers.containsKey("transfer-encoding")) {
            return Reply.error(400, "body_not_allowed", "Некорректный запрос.");
        }

        if (!"/setup/key".equals(path) && !"/setup/mqtt".equals(path)
                && !"/setup/close".equals(path)) {

            if (!"GET".equals(method)) {
                return Reply.error(405, "method_not_allowed",
                        "Откройте страницу настройки в браузере.");
            }
            if (!"0".equals(headers.getOrDefault("content-length", "0"))) {
                return Reply.error(400, "body_not_allowed", "Некорректный запрос.");
            }

            // Both "/", "/setup" and "/setup/" map to index.html; only the two exact asset paths
            // select another file.
            String assetName = "/setup.js".equals(path) ? "setup.js"
                            : "/setup.css".equals(path) ? "setup.css" : "index.html";
            String body = backend.webAsset(assetName);
            if (body == null) {
                return Reply.error(503, "setup_unavailable",
                        "Не удалось открыть страницу настройки.");
            }
            String type = assetName.endsWith(".js") ? "text/javascript"
                    : assetName.endsWith(".css") ? "text/css" : "text/html";
            return new Reply(200, body, type);
        }

        boolean mqttRead = "/setup/mqtt".equals(path) && "GET".equals(method);
        if (!"POST".equals(method) && !mqttRead) {
            return Reply.error(405, "method_not_allowed",
                    "Введите одноразовый код на странице настройки.");
        }
        String origin = headers.get("origin");
        String expectedOrigin = "http://" + host;

        if ((!mqttRead && !expectedOrigin.equals(origin))
                || (mqttRead && headers.containsKey("origin")
                        && !expectedOrigin.equals(origin))
                || !"1".equals(headers.get("x-zenvaria-setup"))
                || (headers.get("sec-fetch-site") != null
                        && !"same-origin".equals(headers.get("sec-fetch-site")))) {

            return Reply.error(403, "origin_denied",
                    "Откройте страницу непосредственно по IP планшета.");
        }

        // Every setup action except code redemption requires the session value that a successful
        // /setup/key reply returned.
        if (!"/setup/key".equals(path)) {
            String access = headers.get("x-zenvaria-session");
            if (!session.authorized(access)) {
                return Reply.error(401, "setup_closed",
                        "Откройте доступ с ПК на планшете заново.");
            }
            if (mqttRead || "/setup/close".equals(path)) {
                if (!"0".equals(headers.getOrDefault("content-length", "0"))) {
                    return Reply.error(400, "invalid_request", "Некорректный запрос.");
                }
                if ("/setup/close".equals(path)) {
                    session.close();
                    return new Reply(200, "{\"ok\":true}");
                }
                return backend.webMqtt("GET", "", access);
            }

            // Spaces are stripped and case ignored, so "application/x-www-form-urlencoded;
            // charset=utf-8" also matches.
            if (!"application/x-www-form-urlencoded;charset=UTF-8".equalsIgnoreCase(
                    headers.getOrDefault("content-type", "").replace(" ", ""))) {
                return Reply.error(400, "invalid_request", "Некорректный формат настроек.");
            }
            String lengthText = headers.getOrDefault("content-length", "");
            // The regex admits 1 to 99999 with no leading zero, which keeps parseInt from
            // overflowing; the size is then capped at 16384 bytes.
            if (!lengthText.matches("[1-9][0-9]{0,4}")) {
                return Reply.error(400, "invalid_request", "Некорректный размер настроек.");
            }
            int length = Integer.parseInt(lengthText);
            if (length > 16_384) {
                return Reply.error(400, "invalid_request", "Слишком большой запрос.");
            }
            byte[] bodyBytes = readBody(input, length, deadline);
            return backend.webMqtt("POST",
                    new String(bodyBytes, StandardCharsets.UTF_8), access);
        }

        // The code request must be a six-byte text/plain body, matching the six-digit code shown
        // on the tablet.
        if (!"6".equals(headers.get("content-length"))
                || !"text/plain;charset=UTF-8".equalsIgnoreCase(
                headers.getOrDefault("content-type", "").replace(" ", ""))) {

            return Reply.error(400, "invalid_request",
                    "Введите шестизначный код с планшета.");
        }

        byte[] body = readBody(input, 6, deadline);
        // Re-checked after the body read, since the server may have been disabled or closed while
        // waiting for the six bytes.
        if (closed || !backend.enabled()) {
            return Reply.error(503, "disabled", "Управление выключено.");
        }

        WebSetupSession.Result result = session.redeem(
                new String(body, StandardCharsets.US_ASCII));

        if (result.key == null) {
            // A locked session reports 429 so the client can tell lockout apart from a wrong code,
            // which reports 401.
            return Reply.error("setup_locked".equals(result.status) ? 429 : 401,
                    result.status,
                    "Откройте доступ с ПК на планшете и проверьте "
                            + "одноразовый код.");
        }

        // The allowed address is echoed only when it is a private IPv4 literal; otherwise an empty
        // string is sent.
        String allowedIp = privateIpv4(backend.allowedIp())
                ? backend.allowedIp() : "";

        return new Reply(200,
                "{\"ok\":true,\"key\":\"" + result.key
                        + "\",\"session\":\"" + result.access
                        + "\",\"header\":\"X-ZenvaRia-Key: " + result.key
                        + "\",\"allowed_ip\":\"" + allowedIp
                        + "\",\"port\":" + port() + "}");
    }

    /**
     * Reads one byte at a time so the deadline is checked before every byte; an early end of
     * stream becomes an IOException and thus a 400.
     */
    private static byte[] readBody(InputStream input, int length, long deadline)
            throws IOException {
        byte[] body = new byte[length];

        for (int index = 0; index < body.length; index++) {
            if (System.nanoTime() > deadline)
                throw new SocketTimeoutException();
            int value = input.read();
            if (value < 0)
                throw new IOException();
            body[index] = (byte) value;
        }

        return body;
    }

    /**
     * Returns one CRLF-terminated line without the terminator; a bare LF or any byte outside
     * printable ASCII 32..126 throws.
     */
    private static String line(InputStream input, int[] used, long deadline)
            throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        while (System.nanoTime() <= deadline) {
            int value = input.read();
            // The size check runs before the current byte is stored, so a line of 2048 characters
            // passes but a 2049th character fails on the next read, even if that read is the CR.
            if (value < 0 || ++used[0] > 8_192 || result.size() > 2_048)
                throw new IOException();
            if (value == '\r') {
                // The LF is read without another deadline check, so this final read is bounded
                // only by the socket timeout.
                if (input.read() != '\n')
                    throw new IOException();
                used[0]++;
                return result.toString("US-ASCII");
            }
            if (value < 32 || value > 126)
                throw new IOException();
            result.write(value);
        }

        throw new SocketTimeoutException();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 202 -> "Accepted";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 408 -> "Request Timeout";
            case 409 -> "Conflict";
            case 429 -> "Too Many Requests";
            case 503 -> "Service Unavailable";
            // Covers 500 and any status not listed here.
            default -> "Internal Server Error";
        };
    }

    @Override
    public void close() {
        // Set first so the accept thread, which wakes with an exception once the listener closes,
        // sees closed and exits instead of calling close() again.
        closed = true;
        WebSetupSession session = backend.webSetup();
        if (session != null)
            session.close();

        try {
            listener.close();
        }
        catch (IOException ignored) {
        }

        for (Socket client : clients) {
            try {
                client.close();
            }
            catch (IOException ignored) {
            }
        }

        // Interrupts busy workers and drops queued connections; sockets already closed above make
        // their pending reads fail quickly.
        workers.shutdownNow();
    }

    public interface Backend {
        boolean enabled();
        String allowedIp();
        String token();
        Reply execute(String command);
        /**
         * The default methods let a command-only backend run without setup support: no session, no
         * assets, and MQTT settings answered with 503.
         */
        default WebSetupSession webSetup() {return null;}
        default String webAsset(String name) {return null;}
        default Reply webMqtt(String method, String body, String session) {
            return Reply.error(503, "unavailable", "Настройки MQTT недоступны.");
        }
    }

    public static final class Reply {
        public final int status;
        /**
         * Holds the response body for every content type, including the HTML, CSS and JavaScript
         * assets.
         */
        public final String body;
        public final String contentType;
        /**
         * Optional hook that serve() runs after the socket is closed, so the response is delivered
         * before any side effect such as closing the app or turning off the screen.
         */
        public final Runnable afterResponse;

        public Reply(int status, String body) {
            this(status, body, "application/json");
        }

        public Reply(int status, String body, String contentType) {
            this(status, body, contentType, null);
        }

        public Reply(int status, String body, String contentType, Runnable afterResponse) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
            this.afterResponse = afterResponse;
        }

        /**
         * The error code and message are placed into the JSON body as given, with no escaping
         * applied.
         */
        public static Reply error(int status, String error, String message) {
            return new Reply(status,
                    "{\"ok\":false,\"error\":\"" + error
                            + "\",\"message\":\"" + message + "\"}");
        }
    }
}
