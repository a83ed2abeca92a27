/*
 * STAND-IN for the SDK's native library (shared part): what the shadows in this folder have in common: the loopback
 * rule, handles, the wire format of the projector stand-in (stubs/com/zenrolor/projector/ProjectorStandIn.java) and
 * their worker threads. Not part of the app or the SDK.
 */
package com.zenrolor.ieulite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

final class StandIns {
    static final int TIMEOUT_MILLIS = 3000;

    private StandIns() { }

    /** Traffic goes to loopback only: a target is an IPv4 literal in 127.0.0.0/8. */
    static boolean isLoopback(String ip) {
        return ip != null && ip.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    /** A handle is its kind letter and the device's address, so a handle is recognised by its content. */
    static byte[] handle(char kind, String ip) {
        return (kind + ip).getBytes(StandardCharsets.US_ASCII);
    }

    static String ipOf(byte[] handle, char kind) {
        return handle != null && handle.length > 1 && handle[0] == kind
                ? new String(handle, 1, handle.length - 1, StandardCharsets.US_ASCII) : null;
    }

    static String enc(Object v) { return URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8); }

    /** The fields of a reply line "WORD k=v k=v", values decoded; the first word is kept under "". */
    static Map<String, String> fields(String line) {
        Map<String, String> m = new HashMap<>();
        String[] w = line.trim().split(" ");
        m.put("", w[0]);
        for (int i = 1; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            if (eq > 0) m.put(w[i].substring(0, eq), URLDecoder.decode(w[i].substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A "WxH" size as {W, H}; null when the text is not one. */
    static int[] size(String wxh) {
        return wxh != null && wxh.matches("\\d+x\\d+")
                ? new int[]{Integer.parseInt(wxh.split("x")[0]), Integer.parseInt(wxh.split("x")[1])} : null;
    }

    static int intField(Map<String, String> m, String key, int otherwise) {
        String v = m == null ? null : m.get(key);
        return v != null && v.matches("-?\\d+") ? Integer.parseInt(v) : otherwise;
    }

    /** One command on a connection of its own; returns the reply line, or null without one. */
    static String exchange(String ip, int port, String command) {
        if (!isLoopback(ip)) return null;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), TIMEOUT_MILLIS);
            s.setSoTimeout(TIMEOUT_MILLIS);
            OutputStream out = s.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            return null;
        }
    }

    static ExecutorService worker(String name) {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /** Calls a private method of the SDK object, as the native library calls back into Java. */
    static Object call(Object target, String method, ClassParameter<?>... args) {
        return ReflectionHelpers.callInstanceMethod(target, method, args);
    }
}
