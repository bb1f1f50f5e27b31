/* Stand-in for the host application's API (see README): only the members this plug-in calls. */
package org.jkiss.dbeaver.ui.browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.osgi.framework.Bundle;

/**
 * One HTTP server on the loopback address, shared by every handle; each handle serves its own
 * resources under its own path prefix. The server stops when the last handle is closed.
 */
public class LocalResourceHttpServer {
    private static final Map<String, Resource<InputStream>> resources = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static int handleCount;
    private static int lastHandleId;

    public static synchronized Handle acquire() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "Local resource server");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", LocalResourceHttpServer::serve);
            server.start();
        }
        handleCount++;
        return new Handle("/" + (++lastHandleId) + "/");
    }

    private static synchronized void release(Handle handle) {
        resources.keySet().removeIf(path -> path.startsWith(handle.prefix));
        if (--handleCount == 0) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Resource<InputStream> resource = resources.get(exchange.getRequestURI().getPath());
        byte[] body;
        try (InputStream stream = resource == null ? null : resource.open()) {
            body = stream == null ? null : stream.readAllBytes();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", contentType(exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1);
        return switch (extension) {
            case "html" -> "text/html; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "js" -> "text/javascript; charset=utf-8";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            default -> "application/octet-stream";
        };
    }

    public static final class Handle implements AutoCloseable {
        private final String prefix;
        private boolean closed;

        private Handle(String prefix) {
            this.prefix = prefix;
        }

        public void addResource(String path, Resource<InputStream> resource) {
            resources.put(prefix + path, resource);
        }

        public void addTextResource(String path, Resource<String> resource) {
            resources.put(prefix + path, resource.map(text -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        }

        /** Registers every file under the bundle folder root, by its path below that folder. */
        public void addBundleResources(Bundle bundle, String root, BiConsumer<String, URL> register) {
            var entries = bundle.findEntries(root, "*", true);
            for (URL url : entries == null ? Collections.<URL>emptyList() : Collections.list(entries)) {
                String path = url.getPath();
                int start = path.lastIndexOf("/" + root + "/");
                if (start >= 0 && !path.endsWith("/")) {
                    register.accept(path.substring(start + root.length() + 2), url);
                }
            }
        }

        public String getUrl(String path) {
            return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + prefix + path;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                release(this);
            }
        }
    }

    @FunctionalInterface
    public interface Resource<T> {
        T open() throws IOException;

        /** The stream's content as UTF-8 text. */
        static Resource<String> of(Resource<InputStream> stream) {
            return () -> {
                try (InputStream in = stream.open()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            };
        }

        default <R> Resource<R> map(Function<T, R> mapper) {
            return () -> mapper.apply(open());
        }
    }
}
