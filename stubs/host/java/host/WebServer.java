package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app's two servers, which this machine can't reach: the remote config and the
 * gallery. An HTTP server on 127.0.0.1 and a free port that serves the files of a folder; its
 * gallery page (GALLERY_PAGE) lists, as <img src="..."> links to itself, the image files that are
 * in the folder's pictures/ at that moment. The config is the folder's config_v1.json.
 */
public class WebServer {
    public static final String GALLERY_PAGE = "/pic_https.htm";
    public static final String CONFIG = "/config_v1.json";

    public final File folder;
    private final HttpServer server;
    /** The paths it has answered, in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());

    public WebServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public File pictures() {
        return new File(folder, "pictures");
    }

    public void writeConfig(String json) throws IOException {
        Files.write(new File(folder, CONFIG.substring(1)).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals(GALLERY_PAGE)) {
            StringBuilder page = new StringBuilder("<html><body>\n<h1>Gallery</h1>\n");
            String[] names = pictures().list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    if (name.endsWith(".png") || name.endsWith(".jpg")) {
                        page.append("<p>").append(name).append(": <img src=\"").append(url("/pictures/" + name))
                                .append("\" alt=\"").append(name).append("\"></p>\n");
                    }
                }
            }
            body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        served.add(path);
    }
}
