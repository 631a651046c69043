/*
 * Stand-in for the metro Wi-Fi's captive portal, which can't be reached from here: a plain HTTP
 * server on 127.0.0.1. It is also the HTTP proxy that the JVM's http.proxyHost/http.proxyPort
 * point at, so it reads the absolute URI of each proxied request and answers as the portal would.
 * A client that has not logged in is redirected to the login page; the login page opens a session
 * (cookie) with fresh csrf.sign/csrf.ts values; a POST that sends them back with that session's
 * cookie logs the client's address in, and from then on every page answers 200.
 */
package portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CaptivePortal implements Runnable {
    private static final String SESSION_COOKIE = "portal_session";

    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    /** Session id to its {csrf.sign, csrf.ts}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Set<InetAddress> loggedIn = ConcurrentHashMap.newKeySet();

    public CaptivePortal() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "captive-portal");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String loginPage() {
        return "http://127.0.0.1:" + port() + "/login";
    }

    public void stop() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                handle(socket);
            } catch (IOException | RuntimeException e) {
                // a broken or malformed request ends only its own connection
            }
        }
    }

    /** Answers one request; every answer closes the connection. */
    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] requestLine = in.readLine().split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length; ) {
            read += Math.max(0, in.read(body, read, body.length - read));
        }

        URI uri = URI.create(requestLine[1]);
        InetAddress client = socket.getInetAddress();
        // Proxied requests carry an absolute URI; the portal's own pages are asked for directly.
        boolean login = !uri.isAbsolute() && "/login".equals(uri.getPath());
        OutputStream out = socket.getOutputStream();

        if (login && "POST".equals(requestLine[0])) {
            Map<String, String> form = parse(new String(body), "&");
            String[] csrf = sessions.get(parse(headers.getOrDefault("cookie", ""), ";").getOrDefault(SESSION_COOKIE, ""));
            if (csrf != null && csrf[0].equals(form.get("csrf.sign")) && csrf[1].equals(form.get("csrf.ts"))) {
                loggedIn.add(client);
                respond(out, "200 OK", "", "<html><body>Welcome</body></html>");
            } else {
                respond(out, "403 Forbidden", "", "<html><body>Login failed</body></html>");
            }
        } else if (login) {
            String session = token();
            String[] csrf = {token(), Long.toString(System.currentTimeMillis() / 1000)};
            sessions.put(session, csrf);
            respond(out, "200 OK", "Set-Cookie: " + SESSION_COOKIE + "=" + session + "; Max-Age=3600; Path=/\r\n",
                    "<html><body><form method=\"post\">\n"
                    + "<input type=\"hidden\" name=\"promogoto\" value=\"\">\n"
                    + "<input type=\"hidden\" name=\"csrf.sign\" value=\"" + csrf[0] + "\">\n"
                    + "<input type=\"hidden\" name=\"csrf.ts\" value=\"" + csrf[1] + "\">\n"
                    + "<button type=\"submit\">Log in</button></form></body></html>");
        } else if (loggedIn.contains(client)) {
            respond(out, "200 OK", "", "<html><body>" + uri + "</body></html>");
        } else {
            respond(out, "302 Found", "Location: " + loginPage() + "\r\n", "");
        }
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void respond(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\n" + headers
                + "Content-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
