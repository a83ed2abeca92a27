/*
 * STAND-IN for the SDK's native library: the natives of IEU_ITS (image transfer), as a Robolectric shadow.
 * Each registered projector gets a session over TCP to the image port named here (IMAGE_PORT, 7143) of its address:
 * prepare opens the sessions (switching a projector in standby on) and ends with notifyEndPrepareDevices, connect
 * starts the transfer (didDeviceResumed1st per projector), sendImage sends IEU_Capture's frame as JPEG at the image
 * quality to every connected projector, fitted to its panel. Picture mute, presenter and connection-info requests
 * and disconnects go over the same session; a session that ends, or a projector switched off, becomes the
 * matching device event. Capabilities and the view come from the projector's last answer. Not part of the app or
 * the SDK.
 */
package com.zenrolor.ieulite;

import android.graphics.Bitmap;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(IEU_ITS.class)
public class ITSNatives {
    public static final int IMAGE_PORT = 7143;
    private static final String PORT_KEY = "its.standin.port";
    private static final String QUALITY_KEY = "its.standin.imageQuality";
    private static final String SCALING_KEY = "its.standin.scalingUp";
    private static final int DEFAULT_QUALITY = 75;
    private static final String DISCONNECTED = "ITS_STATE_DISCONNECTED";
    private static final String TRANSFER = "ITS_STATE_TRANSFER";
    private static final String SUSPENDED = "ITS_STATE_SUSPENDED";
    private static final String READY = "ITS_STATE_REDY_PJ_READY";

    @RealObject
    private IEU_ITS real;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = StandIns.worker("its-stand-in");
    private final AtomicReference<int[]> pending = new AtomicReference<>();
    private volatile boolean cancelled, mute, multi, scaling;
    private volatile String user = "";
    private volatile int quality = DEFAULT_QUALITY, port = IMAGE_PORT;

    /** One projector and its session. */
    private final class Link {
        final String ip;
        final int width, height;
        final byte[] its, pjc;
        volatile String state = "ITS_STATE_ZERO";
        volatile Map<String, String> last = Collections.emptyMap();
        private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        private volatile Socket socket;
        private volatile boolean closing;

        Link(String ip, int width, int height) {
            this.ip = ip;
            this.width = width;
            this.height = height;
            this.its = StandIns.handle('I', ip);
            this.pjc = StandIns.handle('P', ip);
        }

        boolean open() {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(ip, port), StandIns.TIMEOUT_MILLIS);
                closing = false;
                replies.clear();
                socket = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                Thread t = new Thread(() -> read(in), "its-stand-in-session");
                t.setDaemon(true);
                t.start();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private void read(BufferedReader in) {
            boolean powerOff = false;
            try {
                for (String line = in.readLine(); line != null && !powerOff; line = in.readLine()) {
                    powerOff = line.startsWith("EVT POWEROFF");
                    if (!powerOff) replies.add(line);
                }
            } catch (IOException ignored) {
                // the session ended
            }
            if (!closing) lost(this, powerOff);
        }

        /** One request and its answer; null unless the projector answered "OK". */
        synchronized Map<String, String> ask(String line, byte[] payload) {
            Socket s = socket;
            if (s == null) return null;
            try {
                OutputStream out = s.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                if (payload != null) out.write(payload);
                out.flush();
                String reply = replies.poll(StandIns.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                Map<String, String> r = reply == null ? null : StandIns.fields(reply);
                if (r == null || !"OK".equals(r.get(""))) return null;
                last = r;
                return r;
            } catch (IOException | InterruptedException e) {
                return null;
            }
        }

        void close(boolean bye) {
            closing = true;
            if (bye) ask("BYE", null);
            Socket s = socket;
            socket = null;
            state = DISCONNECTED;
            try {
                if (s != null) s.close();
            } catch (IOException ignored) { }
        }

        boolean connected() { return TRANSFER.equals(state) || SUSPENDED.equals(state); }

        boolean enabled() {
            return !DISCONNECTED.equals(state) && !"ITS_STATE_DISABLED".equals(state) && !"ITS_STATE_UNKNOWN".equals(state);
        }

        boolean multi() { return connected() && multi && "1".equals(last.get("multi")); }

        int[] panel() {
            int[] r = StandIns.size(last.get("resolution"));
            return r != null ? r : new int[]{width, height};
        }
    }

    private Link link(byte[] h) {
        for (Link l : links) {
            if (Arrays.equals(l.its, h)) return l;
        }
        return null;
    }

    private void event(String name, int index) {
        StandIns.call(real, "notifyAllWithPjIndex", from(String.class, name), from(int.class, index));
    }

    private void endPrepare(String status) {
        StandIns.call(real, "notifyEndPrepareDevices", from(String.class, "ITS_PREPARE_STATUS_" + status));
    }

    /** A session ended without a disconnect of ours. */
    private void lost(Link l, boolean powerOff) {
        l.close(false);
        int index = links.indexOf(l);
        if (index < 0) return;
        if (powerOff) {
            event("didDevicesPowerOff", index);
        } else if (countOfEnabledProjectorsLowLevel() > 0) {
            event("didDeviceDisconnected", index);
        } else {
            event("didLostAllDevices", index);
        }
    }

    @Implementation
    protected void init() {
        IEU_Preferences prefs = IEU_Preferences.getInstance();
        quality = prefs.loadData(QUALITY_KEY, DEFAULT_QUALITY);
        scaling = prefs.loadData(SCALING_KEY, false);
        port = prefs.loadData(PORT_KEY, IMAGE_PORT);
    }

    @Implementation
    protected void release() {
        removeAllDevicesLowLevel();
    }

    @Implementation
    protected byte[] addDevice_IPv4LowLevel(String ipv4, int resx, int resy) {
        if (!StandIns.isLoopback(ipv4)) return null;
        Link l = new Link(ipv4, resx, resy);
        links.add(l);
        return l.its;
    }

    @Implementation
    protected byte[] pjcHandleFromITSLowLowLevel(byte[] handle) {
        Link l = link(handle);
        return l == null ? null : l.pjc;
    }

    @Implementation
    protected boolean removeAllDevicesLowLevel() {
        for (Link l : links) {
            if (l.enabled()) l.close(true);
        }
        links.clear();
        return true;
    }

    @Implementation
    protected boolean prepareAllDevicesLowLevel() {
        List<Link> batch = new ArrayList<>(links);
        if (batch.isEmpty()) return false;
        cancelled = false;
        worker.execute(() -> {
            int ready = 0;
            boolean poweredOn = false;
            for (Link l : batch) {
                if (cancelled) break;
                l.state = "ITS_STATE_WAIT_INFO";
                Map<String, String> r = l.open() ? l.ask("HELLO " + StandIns.enc(user), null) : null;
                if (r != null && "0".equals(r.get("power"))) {
                    r = l.ask("POWERON", null);
                    poweredOn |= r != null;
                }
                if (r != null) {
                    l.state = READY;
                    ready++;
                } else {
                    l.close(false);
                }
            }
            if (poweredOn) {
                StandIns.call(real, "notifyAllWithStatus", from(String.class, "didPowerOnDevices"),
                        from(boolean.class, cancelled));
            }
            if (cancelled) {
                for (Link l : batch) l.close(true);
                endPrepare("CANCELLED_CONNECTING");
            } else {
                endPrepare(ready == batch.size() ? "SUCCESS" : ready > 0 ? "ALT_SOME_FAILED" : "ERR_CANNOT_CONNECT");
            }
        });
        return true;
    }

    @Implementation
    protected boolean stopPrepareProjectorsLowLevel() {
        cancelled = true;
        return true;
    }

    @Implementation
    protected boolean connectToAllProjectorsLowLevel() {
        List<Link> batch = new ArrayList<>();
        for (Link l : links) {
            if (READY.equals(l.state)) batch.add(l);
        }
        if (batch.isEmpty()) return false;
        worker.execute(() -> {
            for (Link l : batch) {
                if (cancelled) break;
                l.state = "ITS_STATE_CONNECTING";
                if (l.ask("CONNECT " + StandIns.enc(user) + " " + (mute ? 1 : 0), null) != null) {
                    l.state = TRANSFER;
                    event("didDeviceResumed1st", links.indexOf(l));
                } else {
                    lost(l, false);
                }
            }
            if (cancelled) {
                for (Link l : batch) l.close(true);
                endPrepare("CANCELLED_CONNECTING");
            }
        });
        return true;
    }

    @Implementation
    protected boolean disconnectProjectorLowLevel(byte[] handle) {
        Link l = link(handle);
        if (l == null || !l.enabled()) return false;
        l.close(true);
        event("didDeviceDisconnected", links.indexOf(l));
        return true;
    }

    @Implementation
    protected boolean disconnectAllProjectorsLowLevel() {
        int count = 0;
        for (Link l : links) {
            if (l.enabled()) {
                l.close(true);
                count++;
            }
        }
        if (count > 0) event("didDeviceDisconnectedAll", count);
        return true;
    }

    @Implementation
    protected int countOfConnectedProjectorsLowLevel() { return count(Link::connected); }

    @Implementation
    protected int countOfEnabledProjectorsLowLevel() { return count(Link::enabled); }

    @Implementation
    protected int countOfProjectorsLowLevel() { return links.size(); }

    @Implementation
    protected int countOfProjectorsWithStateLowLevel(String st) { return count(l -> l.state.equals(st)); }

    private int count(Predicate<Link> which) {
        int n = 0;
        for (Link l : links) n += which.test(l) ? 1 : 0;
        return n;
    }

    /** Four projectors at once with multi-connection on, else one. */
    @Implementation
    protected int maxCountOfProjectorsLowLevel() { return multi ? 4 : 1; }

    @Implementation
    protected String stateLowLevel(byte[] handle) {
        Link l = link(handle);
        return l == null ? "ITS_STATE_UNKNOWN" : l.state;
    }

    /** Takes the frame now (the capture's buffer lives only during this call); a worker encodes and sends it. */
    @Implementation
    protected boolean sendImageLowLevel() {
        if (countOfConnectedProjectorsLowLevel() == 0) return false;
        Bitmap frame = IEU_Capture.sharedCapture().frameForSending();
        if (frame == null) return false;
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h + 2];
        frame.getPixels(pixels, 2, w, 0, 0, w, h);
        pixels[0] = w;
        pixels[1] = h;
        pending.set(pixels);
        worker.execute(this::sendPending);
        return true;
    }

    private void sendPending() {
        int[] f = pending.getAndSet(null);
        if (f == null) return;
        BufferedImage source = new BufferedImage(f[0], f[1], BufferedImage.TYPE_INT_RGB);
        source.setRGB(0, 0, f[0], f[1], f, 2, f[0]);
        Map<String, byte[]> encoded = new HashMap<>();
        for (Link l : links) {
            if (!l.connected()) continue;
            int[] size = fit(f[0], f[1], l.panel());
            byte[] jpeg = encoded.computeIfAbsent(size[0] + " " + size[1], k -> jpeg(source, size[0], size[1]));
            if (jpeg != null && l.ask("FRAME " + size[0] + " " + size[1] + " " + jpeg.length, jpeg) != null) {
                l.state = TRANSFER;
            }
        }
    }

    /** A frame larger than the panel is scaled down to fit it, a smaller one up only with scaling up on. */
    private int[] fit(int w, int h, int[] panel) {
        double scale = Math.min((double) panel[0] / w, (double) panel[1] / h);
        if (scale >= 1 && !scaling) scale = 1;
        return new int[]{Math.max(1, (int) Math.round(w * scale)), Math.max(1, (int) Math.round(h * scale))};
    }

    private byte[] jpeg(BufferedImage source, int w, int h) {
        BufferedImage img = source;
        if (w != source.getWidth() || h != source.getHeight()) {
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        } catch (IOException e) {
            return null;
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    @Implementation
    protected boolean pauseAllSendingImageLowLevel() {
        pending.set(null);
        for (Link l : links) {
            if (l.connected()) l.state = SUSPENDED;
        }
        return true;
    }

    /** The panel of the first connected projector. */
    @Implementation
    protected IEU_Resolution getResolutionLowLevel() {
        for (Link l : links) {
            if (l.connected()) return new IEU_Resolution(l.panel()[0], l.panel()[1]);
        }
        return null;
    }

    @Implementation
    protected int horViewLowLevel(byte[] handle) {
        Link l = link(handle);
        return l == null ? 0 : l.panel()[0];
    }

    @Implementation
    protected int verViewLowLevel(byte[] handle) {
        Link l = link(handle);
        return l == null ? 0 : l.panel()[1];
    }

    @Implementation
    protected int imageQualityLowLevel() { return quality; }

    @Implementation
    protected boolean setImageQualityLowLevel(int qua) {
        if (qua < 0 || qua > 100) return false;
        quality = qua;
        return true;
    }

    @Implementation
    protected int defaultImageQualityLowLevel() { return DEFAULT_QUALITY; }

    @Implementation
    protected boolean scalingUpLowLevel() { return scaling; }

    @Implementation
    protected boolean setScalingUpLowLevel(boolean scal) {
        scaling = scal;
        return true;
    }

    @Implementation
    protected boolean defaultScalingUpLowLevel() { return false; }

    @Implementation
    protected boolean savePreferencesLowLevel() {
        IEU_Preferences prefs = IEU_Preferences.getInstance();
        prefs.saveData(QUALITY_KEY, quality);
        prefs.saveData(SCALING_KEY, scaling);
        return true;
    }

    @Implementation
    protected int defaultPortLowLevel() { return IMAGE_PORT; }

    @Implementation
    protected int loadPortLowLevel() { return IEU_Preferences.getInstance().loadData(PORT_KEY, IMAGE_PORT); }

    @Implementation
    protected boolean savePortLowLevel(int p) {
        IEU_Preferences.getInstance().saveData(PORT_KEY, p);
        return true;
    }

    @Implementation
    protected void setPortLowLevel(int p) { port = p; }

    @Implementation
    protected boolean mutePictureLowLevel() { return mute; }

    @Implementation
    protected boolean setMutePictureLowLevel(boolean isMuted) {
        mute = isMuted;
        return true;
    }

    @Implementation
    protected boolean setEnabledInterruptPresentationLowLevel(boolean isEnabled) {
        // IEU_ITS keeps the setting itself; the sessions have nothing to change.
        return true;
    }

    @Implementation
    protected boolean setEnabledMultiConnectionLowLevel(boolean isEnabled) {
        multi = isEnabled;
        return true;
    }

    @Implementation
    protected boolean setUserNameLowLevel(String uname) {
        user = uname == null ? "" : uname;
        return true;
    }

    @Implementation
    protected boolean sendMutePictureLowLevel(byte[] handle, boolean status) {
        // The session's picture mute follows what the projector accepted.
        if (!request(handle, "PMUTE " + (status ? 1 : 0), false)) {
            return false;
        }
        mute = status;
        return true;
    }

    @Implementation
    protected boolean sendUserNameLowLevel(byte[] handle, String name) {
        return request(handle, "NAME " + StandIns.enc(name), false);
    }

    @Implementation
    protected boolean sendShowConnectionInfoLowLevel(byte[] handle) { return request(handle, "INFO SHOW", true); }

    @Implementation
    protected boolean sendHideConnectionInfoLowLevel(byte[] handle) { return request(handle, "INFO HIDE", true); }

    @Implementation
    protected boolean sendRequestToMaximizeLowLevel(byte[] handle) { return request(handle, "SCREEN MAX", true); }

    @Implementation
    protected boolean sendRequestToMinimizeLowLevel(byte[] handle) { return request(handle, "SCREEN MIN", true); }

    @Implementation
    protected boolean sendRequestToChangePresenterLowLevel(byte[] handle) { return request(handle, "PRESENTER", true); }

    private boolean request(byte[] handle, String line, boolean capsChange) {
        Link l = link(handle);
        boolean ok = l != null && l.connected() && l.ask(line, null) != null;
        if (ok && capsChange) event("didCapsChanged", links.indexOf(l));
        return ok;
    }

    @Implementation
    protected boolean isMultiConnectionLowLevel(byte[] handle) { return is(handle, "multi"); }

    @Implementation
    protected boolean isAvailableToMutePictureLowLevel(byte[] handle) { return is(handle, "connected"); }

    @Implementation
    protected boolean isAvailableToControlProjectorLowLevel(byte[] handle) { return is(handle, "connected"); }

    @Implementation
    protected boolean isAvailableToChangeEnabledInterruptLowLevel(byte[] handle) { return is(handle, "multi"); }

    @Implementation
    protected boolean isAvailableToShowConnectionInfoLowLevel(byte[] handle) { return is(handle, "info=0"); }

    @Implementation
    protected boolean isAvailableToHideConnectionInfoLowLevel(byte[] handle) { return is(handle, "info=1"); }

    @Implementation
    protected boolean isAvailableToMaximizeLowLevel(byte[] handle) { return is(handle, "screen=split"); }

    @Implementation
    protected boolean isAvailableToMinimizeLowLevel(byte[] handle) { return is(handle, "screen=full"); }

    @Implementation
    protected boolean isAvailableToChangePresenterLowLevel(byte[] handle) { return is(handle, "presenter=0"); }

    /** "connected", "multi", or a multi-connection session whose last answer holds key=value. */
    private boolean is(byte[] handle, String what) {
        Link l = link(handle);
        if (l == null) return false;
        if (what.equals("connected")) return l.connected();
        if (!l.multi()) return false;
        String[] kv = what.split("=");
        return kv.length == 1 || kv[1].equals(l.last.get(kv[0]));
    }
}
