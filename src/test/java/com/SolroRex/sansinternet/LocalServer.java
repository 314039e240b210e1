package com.SolroRex.sansinternet;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A test's HTTP server on 127.0.0.1 at a free port, for streams and remote files; closed when the test ends. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** The URL of path on this server. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers the requests for path with handler; returns the URL of path. */
    String handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return url(path);
    }

    /** Serves body at path with the given status and type (none when null); returns the URL of path. */
    String serve(String path, int status, String contentType, byte[] body) {
        return handle(path, exchange -> {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
