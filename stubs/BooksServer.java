// Stand-in for the online library server (books-host.example), which can't be had here. It serves
// cat.php, se.php, desc.php and book.php from stubs/books.txt, over http on 127.0.0.1:80 and https
// on 127.0.0.1:443 with the self-signed certificate that the build makes (target/stubs.p12).
// stubs/hosts points books-host.example at it. Tests start it; alone (as root, after `mvn -B
// test-compile`): java stubs/BooksServer.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BooksServer {

    record Book(int id, int category, String genre, String title, String author, String desc, List<String> parts) {
    }

    static final char[] PASSWORD = "changeit".toCharArray();
    static List<Book> books = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start();
    }

    /**
     * Starts both servers once a JVM; later calls return at once.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.started") != null)
            return;
        for (String line : Files.readAllLines(Path.of("stubs/books.txt"))) {
            if (line.startsWith(">")) {
                books.get(books.size() - 1).parts().add(line.substring(1));
            } else if (!line.startsWith("#")) {
                String[] f = line.split("\t");
                books.add(new Book(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], new ArrayList<>()));
            }
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stubs.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Sets the JDK's TLS up now: once Robolectric puts Conscrypt first, that fails.
        ssl.createSSLEngine();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));

        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https)) {
            serve(server, "/cat.php", BooksServer::cat);
            serve(server, "/se.php", BooksServer::search);
            serve(server, "/desc.php", BooksServer::desc);
            serve(server, "/book.php", BooksServer::book);
            server.start();
        }
        System.setProperty("stubs.started", "true");
    }

    /**
     * g = category (0 = all), start = offset: that category's books from start, at most 6.
     */
    static String cat(Map<String, String> form) {
        int g = Integer.parseInt(form.get("g"));
        return array(books.stream().filter(b -> g == 0 || b.category() == g)
                .skip(Integer.parseInt(form.get("start"))).limit(6)
                .map(b -> "{\"id\":" + b.id() + ",\"title\":" + q(b.title()) + ",\"author\":" + q(b.author())
                        + ",\"desc\":" + q(b.desc()) + "}"));
    }

    /**
     * text: the books whose title or author holds it, ignoring case.
     */
    static String search(Map<String, String> form) {
        String text = form.get("text").toLowerCase();
        return array(books.stream()
                .filter(b -> b.title().toLowerCase().contains(text) || b.author().toLowerCase().contains(text))
                .map(b -> "{\"id\":" + b.id() + ",\"gender\":" + q(b.genre()) + ",\"title\":" + q(b.title())
                        + ",\"author\":" + q(b.author()) + "}"));
    }

    static String desc(Map<String, String> form) {
        return array(find(form).map(b -> "{\"desc\":" + q(b.desc()) + "}"));
    }

    /**
     * page: that part of the book (0 = the notes), or nothing past the last part.
     */
    static String book(Map<String, String> form) {
        int page = Integer.parseInt(form.get("page"));
        return array(find(form).filter(b -> page < b.parts().size()).map(b -> "{\"text\":" + q(b.parts().get(page)) + "}"));
    }

    static Stream<Book> find(Map<String, String> form) {
        return books.stream().filter(b -> form.get("id").equals(b.id() + ""));
    }

    static String array(Stream<String> items) {
        return items.collect(Collectors.joining(",", "[", "]"));
    }

    static String q(String s) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                json.append('\\').append(c);
            else if (c < ' ')
                json.append(String.format("\\u%04x", (int) c));
            else
                json.append(c);
        }
        return json.append('"').toString();
    }

    /**
     * Answers a form POST with the call's JSON array as text/html, or 500 when the form is wrong.
     */
    static void serve(HttpServer server, String path, Function<Map<String, String>, String> call) {
        server.createContext(path, (HttpExchange exchange) -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            byte[] body;
            int status = 200;
            try {
                body = call.apply(form).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                body = e.toString().getBytes(StandardCharsets.UTF_8);
                status = 500;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
