// Stand-in for the update server (acme.example): serves a folder over HTTP on 127.0.0.1. The
// setting update.server (host:port, set by start()) points the app's https://acme.example/...
// requests at it; the app's code keeps its address.
package com.weltezo.flasher;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

class UpdateServer {
    final HttpServer http;

    UpdateServer(File dir) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            File f = new File(dir, x.getRequestURI().getPath());
            boolean ok = f.isFile() && !x.getRequestURI().getPath().contains("..");
            byte[] body = ok ? Files.readAllBytes(f.toPath()) : "not found".getBytes();
            x.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream o = x.getResponseBody()) { o.write(body); }
        });
        http.start();
        System.setProperty("update.server", "127.0.0.1:" + http.getAddress().getPort());
        route();
    }

    /** Sends https requests for acme.example to the host:port in the setting update.server. */
    static synchronized void route() {
        if (System.getProperty("update.routed") != null) return;
        System.setProperty("update.routed", "1");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!"acme.example".equals(u.getHost())) throw new IOException("no network here: " + u.getHost());
                return new URL("http://" + System.getProperty("update.server") + u.getFile()).openConnection();
            }
        });
    }

    void stop() { http.stop(0); }
}
