/*
 * Stands in for the web server of the native library behind LibIMC (mediacenter_evrimex with microhttpd_evrimex, not in
 * the repository and not to be had), through which another device works the app: remote keys, what plays, volume,
 * settings and messages. It runs while the "webserver" setting is on, on "webserver_port" of 127.0.0.1 only, and
 * answers only requests with the user name "webserver_username" and the password prop "webserver_password" (HTTP basic
 * authentication; 401 otherwise). Plain text in and out; it does nothing of its own but call the app's code (the
 * members the native code called back) and tell what the players last reported through LibIMC.setPlaying*.
 * ShadowLibIMC follows the settings the app passes on with follow(). Paths (GET reads, POST sets with the body;
 * 404 for another path, 500 when the app's code fails):
 *   POST /key?key=K        body: the value (default 0); RemotePlayer.sendKey(K, value), answers its result code
 *   POST /play, /stop      RemotePlayer.play() (the demo list), RemotePlayer.stop()
 *   GET  /playing          what the players reported: index, title, state, position, duration, a list= line an item
 *   GET|POST /volume, /mute   Renderer.getVolume/setVolume (0-100), getMute/setMute (true or false)
 *   GET|POST /setting?key=K   Mediacenter.getSetting / setSetting then refreshAll; GET adds label= (getString(K)),
 *                          entries= and values= lines (getArray(K + "_entries") / K + "_values") where the app has them
 *   POST /message[?error=true] body: the text (@string/name names a string of the app); Mediacenter.displayMessage
 */
package com.evrimex.host;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.media.Renderer;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NativeWebServer {

    private static HttpServer sServer;
    private static int sPort;
    private static final LinkedHashMap<String, Object> sPlaying = new LinkedHashMap<>();

    private NativeWebServer() {
    }

    /** Starts, stops or moves the server as the settings the app passed on say. */
    static synchronized void follow() {
        boolean on = NativeSettings.isOn("webserver");
        int port = NativeListing.parseInt(NativeSettings.get("webserver_port"));
        if (sServer != null && (!on || port != sPort)) {
            sServer.stop(0);
            sServer = null;
        }
        if (sServer != null || !on || port <= 0) return;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", NativeWebServer::handle).setAuthenticator(new BasicAuthenticator("Mediacenter") {
                @Override
                public boolean checkCredentials(String user, String password) {
                    return user.equals(NativeSettings.get("webserver_username"))
                            && password.equals(ShadowLibIMC.getprop("webserver_password", true));
                }
            });
            server.start();
            sServer = server;
            sPort = port;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** What a player reports (LibIMC.setPlaying*); null forgets it. */
    static void playing(String name, Object value) {
        synchronized (sPlaying) {
            if (value != null) sPlaying.put(name, value);
            else sPlaying.remove(name);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 404;
        try {
            answer = answer(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = null;
            status = 500;
        }
        byte[] data = (answer != null ? answer + "\n" : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer != null ? 200 : status, data.length > 0 ? data.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String answer(HttpExchange exchange) throws IOException {
        boolean set = "POST".equals(exchange.getRequestMethod());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String key = query(exchange, "key");
        Mediacenter app = Mediacenter.getInstance();
        switch (exchange.getRequestURI().getPath()) {
            case "/key":
                return String.valueOf(RemotePlayer.sendKey(NativeListing.parseInt(key), NativeListing.parseInt(body)));
            case "/play":
                RemotePlayer.play();
                return "";
            case "/stop":
                RemotePlayer.stop();
                return "";
            case "/playing":
                StringBuilder lines = new StringBuilder();
                synchronized (sPlaying) {
                    for (Map.Entry<String, Object> entry : sPlaying.entrySet()) lines(lines, entry.getKey(), entry.getValue());
                }
                return lines.toString().trim();
            case "/volume":
                if (set) Renderer.setVolume(NativeListing.parseInt(body));
                return String.valueOf(Renderer.getVolume());
            case "/mute":
                if (set) Renderer.setMute(Boolean.parseBoolean(body));
                return String.valueOf(Renderer.getMute());
            case "/setting":
                if (key == null) return null;
                if (set) {
                    app.setSetting(key, body);
                    app.refreshAll();
                    return app.getSetting(key);
                }
                StringBuilder setting = new StringBuilder(String.valueOf(app.getSetting(key)));
                lines(setting, "label", app.getString(key));
                lines(setting, "entries", app.getArray(key + "_entries"));
                lines(setting, "values", app.getArray(key + "_values"));
                return setting.toString();
            case "/message":
                app.displayMessage(body, "true".equals(query(exchange, "error")));
                return "";
        }
        return null;
    }

    /** A name=value line, one for each item of a list or array; none for null. */
    private static void lines(StringBuilder lines, String name, Object value) {
        if (value instanceof List) value = ((List<?>) value).toArray();
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) lines(lines, name, item);
        } else if (value != null) {
            lines.append('\n').append(name).append('=').append(value);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name)) return URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8);
        }
        return null;
    }
}
