/*
 * STAND-IN for a projector (a device), not part of the app or the SDK. It lets the app, under Robolectric, and the
 * tests reach a "projector" over loopback. Plain JDK only, so it also runs as a single source file.
 *
 * One line protocol of its own; every value is URL-encoded (UTF-8), fields are key=value separated by spaces.
 * - Search, UDP 5320 (0.0.0.0, for broadcasts, and its own address, for unicasts):
 *     "SEARCH <target>"  ->  "FOUND name= address= mask= mac= resolution=WxH status=<key> caps= type= lan= [pin=<hex>]"
 *   answered when the target is its own address, or a broadcast (last octet 255).
 * - Control, TCP 7142 on its address, one command a line, each answered by "OK <state>" or "ERR <reason>":
 *     INFO | POWER ON|OFF | PICTURE MUTE|FREEZE|RESUME | SOUND MUTE|RESUME | VOLUME UP|DOWN|<n> | SOURCE <type>
 * - Image transfer, TCP 7143 (the port that the SDK's stand-in library names) on its address, a session a connection:
 *     HELLO <user> | POWERON | CONNECT <user> <mute 0|1> | FRAME <w> <h> <length> + the JPEG bytes | PMUTE 0|1
 *     | NAME <user> | INFO SHOW|HIDE | SCREEN MAX|MIN | PRESENTER | BYE,  answered by "OK <session>" or "ERR <reason>";
 *   "EVT POWEROFF" is sent to every session when the projector is switched off, which then closes them.
 * The last frame received is written to an image file (JPEG).
 *
 * Start: java stubs/com/zenrolor/projector/ProjectorStandIn.java --name "Room A" --mac 0011223344aa
 *          --resolution 1280x800 --address 127.0.0.2 [--pin 1234] [--status DEVICE_STS_AVAILABLE] [--lan 0]
 *          [--frame FILE]
 */
package com.zenrolor.projector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ProjectorStandIn {
    public static final int SEARCH_PORT = 5320;
    public static final int CONTROL_PORT = 7142;
    public static final int IMAGE_PORT = 7143;
    // Capability bits as the SDK reads them: picture, sound, source, power off, web server, connection info, PIN.
    private static final int CAPS = 0x1 | 0x2 | 0x4 | 0x10 | 0x80 | 0x100;
    private static final int CAP_PIN = 0x800;

    private final String name, mac, address, pin;
    private final int width, height, lanType;
    private final String status;
    private final File frameFile;
    private final byte[] pinSalt = new byte[4];
    private final List<AutoCloseable> sockets = new ArrayList<>();
    private final List<Session> sessions = new ArrayList<>();

    // kept state
    private boolean power = true, soundMute, pictureMute, freeze, infoShown, fullScreen;
    private int volume = 10;
    private final int minVolume = 0, maxVolume = 20;
    private final String[] sourceNames = {"Computer", "HDMI 1", "HDMI 2", "Video", "Network"};
    private final int[] sourceTypes = {1, 2, 3, 4, 5};
    private int selectedSource = 0;
    private Session presenter;
    private int frames, frameWidth, frameHeight;

    public ProjectorStandIn(String name, String mac, int width, int height, String pin, String address, String status,
                            int lanType, File frameFile) {
        this.name = name; this.mac = mac; this.width = width; this.height = height; this.pin = pin;
        this.address = address; this.status = status; this.lanType = lanType;
        this.frameFile = frameFile != null ? frameFile
                : new File(System.getProperty("java.io.tmpdir"), "projector-" + address + ".jpg");
        new SecureRandom().nextBytes(pinSalt);
        if (!address.startsWith("127.")) throw new IllegalArgumentException("loopback addresses only: " + address);
    }

    public static void main(String[] args) throws Exception {
        String name = "Projector", mac = null, res = "1280x800", pin = null, address = null,
                status = "DEVICE_STS_AVAILABLE", frame = null;
        int lan = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--mac": mac = args[i + 1]; break;
                case "--resolution": res = args[i + 1]; break;
                case "--pin": pin = args[i + 1]; break;
                case "--address": address = args[i + 1]; break;
                case "--status": status = args[i + 1]; break;
                case "--lan": lan = Integer.decode(args[i + 1]); break;
                case "--frame": frame = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (mac == null || address == null) {
            System.err.println("usage: --name N --mac 0011223344aa --resolution 1280x800 --address 127.0.0.2"
                    + " [--pin 1234] [--status DEVICE_STS_AVAILABLE] [--lan 0] [--frame FILE]");
            System.exit(2);
        }
        String[] wh = res.split("x");
        ProjectorStandIn p = new ProjectorStandIn(name, mac, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), pin,
                address, status, lan, frame == null ? null : new File(frame));
        p.start();
        System.out.println("projector \"" + name + "\" on " + address + ", last frame -> " + p.frameFile());
        Thread.currentThread().join();
    }

    /** Binds its ports (the TCP ones first: another projector on this address makes it fail) and serves them. */
    public synchronized void start() throws IOException {
        InetAddress own = InetAddress.getByName(address);
        try {
            ServerSocket control = listen(own, CONTROL_PORT), image = listen(own, IMAGE_PORT);
            for (InetSocketAddress where : new InetSocketAddress[]{
                    new InetSocketAddress(SEARCH_PORT), new InetSocketAddress(own, SEARCH_PORT)}) {
                DatagramSocket d = new DatagramSocket(null);
                sockets.add(d);
                d.setReuseAddress(true);
                d.bind(where);
                daemon(() -> serveSearch(d));
            }
            daemon(() -> accept(control, false));
            daemon(() -> accept(image, true));
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        List<AutoCloseable> all;
        synchronized (this) {
            all = new ArrayList<>(sockets);
            for (Session s : sessions) all.add(s.socket);
            sockets.clear();
            sessions.clear();
        }
        for (AutoCloseable c : all) {
            try { c.close(); } catch (Exception ignored) { }
        }
    }

    public synchronized boolean power() { return power; }
    public synchronized int volume() { return volume; }
    public synchronized boolean soundMuted() { return soundMute; }
    public synchronized boolean pictureMuted() { return pictureMute; }
    public synchronized boolean frozen() { return freeze; }
    public synchronized boolean infoShown() { return infoShown; }
    public synchronized String selectedSourceName() { return sourceNames[selectedSource]; }
    public synchronized int framesReceived() { return frames; }
    public synchronized String lastFrameSize() { return frameWidth + "x" + frameHeight; }
    public File frameFile() { return frameFile; }

    private ServerSocket listen(InetAddress own, int port) throws IOException {
        ServerSocket s = new ServerSocket();
        sockets.add(s);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(own, port));
        return s;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "projector-stand-in");
        t.setDaemon(true);
        t.start();
    }

    static String enc(Object v) { return URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8); }

    // ---- search
    private void serveSearch(DatagramSocket in) {
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                in.receive(p);
            } catch (IOException e) {
                return;
            }
            String[] w = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().split(" ");
            if (w.length == 2 && w[0].equals("SEARCH") && (w[1].equals(address) || w[1].endsWith(".255"))) {
                byte[] r = searchReply().getBytes(StandardCharsets.UTF_8);
                try {
                    in.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (IOException ignored) { }
            }
        }
    }

    private synchronized String searchReply() {
        String s = "FOUND name=" + enc(name) + " address=" + address + " mask=255.0.0.0 mac=" + enc(mac)
                + " resolution=" + width + "x" + height + " status=" + (power ? status : "DEVICE_STS_STANDBY")
                + " caps=" + (CAPS | (pin != null ? CAP_PIN : 0)) + " type=1 lan=" + lanType;
        return pin == null ? s : s + " pin=" + hex(securePin());
    }

    // salt (4 bytes) + the first 8 bytes of SHA-256(salt + 4-digit PIN); the SDK's stand-in checks a PIN against it.
    private byte[] securePin() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(pinSalt);
            byte[] d = md.digest(String.format("%04d", Integer.parseInt(pin)).getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[12];
            System.arraycopy(pinSalt, 0, out, 0, 4);
            System.arraycopy(d, 0, out, 4, 8);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- TCP
    private void accept(ServerSocket server, boolean image) {
        while (true) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            daemon(() -> {
                try (Socket c = s) {
                    if (image) serveImage(new Session(c)); else serveControl(c);
                } catch (IOException ignored) { }
            });
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return null;
            b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8).trim();
    }

    private void serveControl(Socket c) throws IOException {
        InputStream in = new BufferedInputStream(c.getInputStream());
        OutputStream out = c.getOutputStream();
        for (String line = readLine(in); line != null; line = readLine(in)) {
            out.write((control(line.split(" ")) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private String control(String[] w) {
        List<Session> off = null;
        String reply;
        synchronized (this) {
            String cmd = w[0] + (w.length > 1 ? " " + w[1] : "");
            if (!power && !cmd.equals("INFO") && !cmd.equals("POWER ON") && !cmd.equals("POWER OFF")) {
                return "ERR POWER_OFF";
            }
            switch (cmd) {
                case "INFO": break;
                case "POWER ON": power = true; break;
                case "POWER OFF":
                    power = false;
                    off = new ArrayList<>(sessions);
                    break;
                case "PICTURE MUTE": pictureMute = true; break;
                case "PICTURE FREEZE": freeze = true; break;
                case "PICTURE RESUME": pictureMute = false; freeze = false; break;
                case "SOUND MUTE": soundMute = true; break;
                case "SOUND RESUME": soundMute = false; break;
                case "VOLUME UP": volume = Math.min(maxVolume, volume + 1); break;
                case "VOLUME DOWN": volume = Math.max(minVolume, volume - 1); break;
                default:
                    if (w[0].equals("VOLUME") && w.length == 2 && w[1].matches("-?\\d+")) {
                        int v = Integer.parseInt(w[1]);
                        if (v < minVolume || v > maxVolume) return "ERR RANGE";
                        volume = v;
                    } else if (w[0].equals("SOURCE") && w.length == 2 && w[1].matches("\\d+")) {
                        int i = 0;
                        while (i < sourceTypes.length && sourceTypes[i] != Integer.parseInt(w[1])) i++;
                        if (i == sourceTypes.length) return "ERR NO_SOURCE";
                        selectedSource = i;
                    } else {
                        return "ERR UNKNOWN";
                    }
            }
            StringBuilder src = new StringBuilder();
            for (int i = 0; i < sourceNames.length; i++) {
                src.append(i == 0 ? "" : ",").append(enc(sourceNames[i])).append(':').append(sourceTypes[i]);
            }
            reply = "OK name=" + enc(name) + " power=" + bit(power) + " volume=" + volume + " min=" + minVolume
                    + " max=" + maxVolume + " soundMute=" + bit(soundMute) + " pictureMute=" + bit(pictureMute)
                    + " freeze=" + bit(freeze) + " source=" + selectedSource + " sources=" + enc(src)
                    + " resolution=" + width + "x" + height;
        }
        if (off != null) {
            for (Session s : off) s.powerOff();
        }
        return reply;
    }

    private static int bit(boolean b) { return b ? 1 : 0; }

    private class Session {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void powerOff() {
            try {
                send("EVT POWEROFF");
                socket.close();
            } catch (IOException ignored) { }
        }
    }

    private void serveImage(Session s) throws IOException {
        synchronized (this) { sessions.add(s); }
        try {
            for (String line = readLine(s.in); line != null; line = readLine(s.in)) {
                String[] w = line.split(" ");
                byte[] jpeg = null;
                if (w[0].equals("FRAME") && w.length == 4) {
                    jpeg = new byte[Integer.parseInt(w[3])];
                    s.in.readFully(jpeg);
                }
                String reply = image(s, w);
                if (jpeg != null && reply.startsWith("OK")) {
                    File tmp = new File(frameFile.getPath() + ".part");
                    Files.write(tmp.toPath(), jpeg);
                    Files.move(tmp.toPath(), frameFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    synchronized (this) {
                        frames++;
                        frameWidth = Integer.parseInt(w[1]);
                        frameHeight = Integer.parseInt(w[2]);
                    }
                }
                s.send(reply);
                if (w[0].equals("BYE")) break;
            }
        } finally {
            synchronized (this) {
                sessions.remove(s);
                if (presenter == s) presenter = null;
            }
        }
    }

    private synchronized String image(Session s, String[] w) {
        switch (w[0]) {
            case "HELLO": case "NAME": case "BYE": break;
            case "POWERON": power = true; break;
            case "CONNECT": case "FRAME":
                if (!power) return "ERR POWER_OFF";
                if (presenter == null) presenter = s;
                if (w[0].equals("CONNECT") && w.length == 3) pictureMute = w[2].equals("1");
                break;
            case "PMUTE": pictureMute = w.length == 2 && w[1].equals("1"); break;
            case "INFO": infoShown = w.length == 2 && w[1].equals("SHOW"); break;
            case "SCREEN":
                presenter = s;
                fullScreen = w.length == 2 && w[1].equals("MAX");
                break;
            case "PRESENTER": presenter = s; break;
            default: return "ERR UNKNOWN";
        }
        return "OK power=" + bit(power) + " multi=1 resolution=" + width + "x" + height
                + " pictureMute=" + bit(pictureMute) + " screen=" + (fullScreen && presenter == s ? "full" : "split")
                + " info=" + bit(infoShown) + " presenter=" + bit(presenter == s);
    }
}
