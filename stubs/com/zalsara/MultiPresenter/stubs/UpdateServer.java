// Stand-in for the update server: a tiny HTTP server on loopback that answers VersionChecker's fixed URL
// (.../multipresenter_version_android.xml) with <multipresenter appVersion="..."/> carrying the version it is given.
// VersionChecker reaches it through the JVM's standard proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Start: java stubs/com/zalsara/MultiPresenter/stubs/UpdateServer.java VERSION [PORT]
package com.zalsara.MultiPresenter.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class UpdateServer implements Runnable, AutoCloseable {
    static final String FILE = "/multipresenter_version_android.xml";

    private final ServerSocket server;
    private volatile String version;
    private volatile String lastRequest;

    public UpdateServer(String version, int port) throws IOException {
        this.version = version;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "UpdateServer");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    public void setVersion(String version) { this.version = version; }

    /** Request line of the last request received, e.g. "GET http://host/...xml HTTP/1.1" through a proxy. */
    public String lastRequest() { return lastRequest; }

    /** Points this JVM's HTTP traffic at the server (the standard proxy settings). */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    @Override public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                serve(s);
            } catch (IOException e) {
                // closed, or the client went away: take the next one
            }
        }
    }

    private void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        if (request == null) return;
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
        lastRequest = request;
        String[] parts = request.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        byte[] body;
        String status;
        if (!parts[0].equals("GET")) {
            status = "405 Method Not Allowed";
            body = new byte[0];
        } else if (path.endsWith(FILE)) {
            status = "200 OK";
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<multipresenter appVersion=\"" + version + "\"/>\n")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            status = "404 Not Found";
            body = new byte[0];
        }
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    @Override public void close() throws IOException { server.close(); }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer VERSION [PORT]");
            System.exit(2);
        }
        UpdateServer u = new UpdateServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("update server on 127.0.0.1:" + u.port() + " serving appVersion=" + args[0]
                + "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + u.port());
        Thread.currentThread().join();
    }
}
