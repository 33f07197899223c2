// Stand-in for the news server at newsmap.example, which can't be had: a small HTTP server on the
// JDK's com.sun.net.httpserver that answers the app's two POST requests from stubs/news.tsv.
package newsmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NewsServer {

    /** The columns of news.tsv, which also name the XML elements of a news item. */
    static final String[] COLUMNS = {"id", "country", "cat_id", "category", "date", "source", "name",
            "content_prev", "url", "url_related"};

    /** Starts the server on a free port of this machine and returns that port. */
    public static int start() throws IOException {
        List<Map<String, String>> news = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/news.tsv"))) {
            if (line.startsWith("#")) continue;
            Map<String, String> item = new HashMap<>();
            String[] cells = line.split("\t");
            for (int i = 0; i < COLUMNS.length; i++) item.put(COLUMNS[i], cells[i]);
            news.add(item);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/news/cats", exchange -> reply(exchange, categories(news, form(exchange))));
        server.createContext("/api/news", exchange -> reply(exchange, list(news, form(exchange))));
        server.start();
        return server.getAddress().getPort();
    }

    /** One item for each category that has news in the country, by category id. */
    static String categories(List<Map<String, String>> news, Map<String, String> form) {
        Map<Integer, String> cats = new TreeMap<>();
        for (Map<String, String> item : news) {
            if (item.get("country").equals(form.get("country")))
                cats.put(Integer.valueOf(item.get("cat_id")), item.get("category"));
        }
        StringBuilder xml = new StringBuilder();
        cats.forEach((id, name) -> xml.append("<item><id>").append(id).append("</id><name>")
                .append(escape(name)).append("</name></item>"));
        return xml.toString();
    }

    /**
     * A header item (title, sum, next), then the news: those named in favorites_ids in that order,
     * or else the country's news in cat_id (0 for all), newest first.
     */
    static String list(List<Map<String, String>> news, Map<String, String> form) {
        List<Map<String, String>> found = new ArrayList<>();
        String title;
        String favorites = form.get("favorites_ids");
        if (favorites != null) {
            title = "Favorites";
            for (String id : favorites.split(",")) {
                for (Map<String, String> item : news) {
                    if (item.get("id").equals(id)) found.add(item);
                }
            }
        } else {
            String cat = form.getOrDefault("cat_id", "0");
            title = "All news";
            for (Map<String, String> item : news) {
                if (!item.get("country").equals(form.get("country"))) continue;
                if (item.get("cat_id").equals(cat)) title = item.get("category");
                if (cat.equals("0") || item.get("cat_id").equals(cat)) found.add(item);
            }
            found.sort(Comparator.comparing((Map<String, String> item) -> item.get("date")).reversed());
        }
        StringBuilder xml = new StringBuilder("<item><title>").append(escape(title))
                .append("</title><sum>").append(found.size()).append("</sum><next>0</next></item>");
        for (Map<String, String> item : found) {
            xml.append("<item>");
            for (String column : COLUMNS) {
                xml.append('<').append(column).append('>').append(escape(item.get(column)))
                        .append("</").append(column).append('>');
            }
            xml.append("</item>");
        }
        return xml.toString();
    }

    /** The form body, "&xml=1&country=...", as names and decoded values. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void reply(HttpExchange exchange, String items) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>" + items + "</items>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
