// Stand-in for the shortcuts server that services.KeyboardServices calls
// (http://shortcuts-host.example/apps/keyboardshortcuts/api/defaultapi/), which can't be had here.
// A small HTTP server on loopback (the JDK's com.sun.net.httpserver) that answers the nine GET
// calls of KeyboardServices with JSON in the field names of Shortcuts.Shortcut, Apps.App and
// Categories.Category, computed from its own data file (data.json beside this file). The app
// reaches it through the JVM proxy setting -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// "Today" is read from Joda's clock, the clock the app reads, so a test that fixes it picks the day.
package shortcutsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;

public class ShortcutsServer implements HttpHandler {

    public static final String DATA = "stubs/shortcutsserver/data.json";
    static final String PATH = "/apps/keyboardshortcuts/api/defaultapi/";

    private final JsonObject data;
    private final HttpServer server;

    /** Serves dataFile on 127.0.0.1:port (0 picks a free port). */
    public ShortcutsServer(int port, File dataFile) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
        try {
            data = new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the whole URL; getPath() is the same either way.
        String call = exchange.getRequestURI().getPath().substring(PATH.length());
        JsonElement answer = answer(call, query(exchange.getRequestURI().getRawQuery()));
        byte[] body = (answer == null ? "" : answer.toString()).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The answer to one call, or null (404) when the data holds nothing for it. */
    JsonElement answer(String call, Map<String, String> q) {
        if (call.equals("GetShortcuts")) {
            return q.containsKey("appId") ? matching("Shortcuts", "AppId", q.get("appId"))
                    : newer("Shortcuts", q.get("lastModOn"));
        } else if (call.equals("GetApps")) {
            return newer("Apps", q.get("lastModOn"));
        } else if (call.equals("GetShortcut")) {
            return first(matching("Shortcuts", "ShortcutId", q.get("shortcutId")));
        } else if (call.equals("GetCategory")) {
            return first(matching("Categories", "CatId", q.get("catId")));
        } else if (call.equals("GetApp") || call.equals("ReportProblem")) {
            if (call.equals("ReportProblem")) System.out.println("Problem reported for app " + q.get("appId"));
            return first(matching("Apps", "AppId", q.get("appId")));
        } else if (call.equals("GetNotificationForToday")) {
            return notificationOn(LocalDate.now().toString());
        } else if (call.equals("GetNotificationForNow")) {
            String now = q.get("now");
            return now == null || now.length() < 10 ? null : notificationOn(now.substring(0, 10));
        }
        return null;
    }

    /** Records modified after lastModOn (ISO date-times compare as text, as the app sorts them). */
    private JsonArray newer(String table, String lastModOn) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(table)) {
            if (lastModOn == null || e.getAsJsonObject().get("LastModOn").getAsString().compareTo(lastModOn) > 0) {
                result.add(e);
            }
        }
        return result;
    }

    private JsonArray matching(String table, String field, String value) {
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(table)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                result.add(e);
            }
        }
        return result;
    }

    private static JsonElement first(JsonArray records) {
        return records.size() == 0 ? null : records.get(0);
    }

    /** The notification the data holds for day (yyyy-MM-dd), without its Date. */
    private JsonElement notificationOn(String day) {
        JsonArray found = matching("Notifications", "Date", day);
        if (found.size() == 0) return null;
        JsonObject notification = new JsonObject();
        for (Map.Entry<String, JsonElement> field : found.get(0).getAsJsonObject().entrySet()) {
            if (!field.getKey().equals("Date")) notification.add(field.getKey(), field.getValue());
        }
        return notification;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    /** By hand: ShortcutsServer [port [data file]]; serves until stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        ShortcutsServer server = new ShortcutsServer(port, new File(args.length > 1 ? args[1] : DATA));
        System.out.println("Shortcuts server stand-in on 127.0.0.1:" + server.port()
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port());
    }
}
