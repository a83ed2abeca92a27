/*
 * STAND-IN for the SDK's native library: the natives of IEU_SearchDev (device search), as a Robolectric shadow.
 * Each start sends "SEARCH <target>" datagrams to the search port: to a loopback broadcast address (the setting
 * ieulite.standin.broadcast, default 127.255.255.255) or to the addresses asked for; every reply of a projector
 * stand-in becomes one notifyFindSearchDevices* call. One start and one finish callback per start call, stop
 * included; the start is announced by the start call, the other callbacks come from one worker thread. Not part of the app or the SDK.
 */
package com.zenrolor.ieulite;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(IEU_SearchDev.class)
public class SearchDevNatives {
    static final String BROADCAST_SETTING = "ieulite.standin.broadcast";
    static final String WAIT_SETTING = "ieulite.standin.searchMillis";
    /** The status keys of the search replies; a status code is the key's position + 1, 0 for an unknown key. */
    static final List<String> STATUS_KEYS = Arrays.asList("DEVICE_STS_AVAILABLE", "DEVICE_STS_IN_USE",
            "DEVICE_STS_STANDBY", "DEVICE_STS_NOT_FOUND", "DEVICE_STS_SRC_SIG", "DEVICE_EXT_STS_IDLE",
            "DEVICE_EXT_STS_SC", "DEVICE_EXT_STS_SC_INT", "DEVICE_EXT_STS_MC", "DEVICE_EXT_STS_MC_MAX",
            "DEVICE_EXT_STS_APP");
    /** Usable: available, standby (connecting switches it on), idle, accepting interruption or connections. */
    private static final List<String> USABLE = Arrays.asList("DEVICE_STS_AVAILABLE", "DEVICE_STS_STANDBY",
            "DEVICE_EXT_STS_IDLE", "DEVICE_EXT_STS_SC_INT", "DEVICE_EXT_STS_MC");

    private static final ExecutorService worker = StandIns.worker("search-stand-in");
    private static final AtomicInteger stops = new AtomicInteger();
    private static final Set<DatagramSocket> running = ConcurrentHashMap.newKeySet();

    @RealObject
    private IEU_SearchDev real;

    @Implementation
    protected boolean startSearchByBroadcastLowLevel(String ipAddress, int port) {
        return search(Collections.singletonList(System.getProperty(BROADCAST_SETTING, "127.255.255.255")), port,
                "notifyFindSearchDevices");
    }

    @Implementation
    protected boolean startSearchByUnicastLowLevel(String ipAddress, String destIpAddress, int port) {
        return search(Collections.singletonList(destIpAddress), port, "notifyFindSearchDevices");
    }

    @Implementation
    protected boolean startSearchBySelectedDevicesLowLevel(String ipAddress, String[] selectedDevices, int port) {
        return search(Arrays.asList(selectedDevices), port, "notifyFindSearchDevices");
    }

    @Implementation
    protected boolean startSearchByRangeLowLevel(String ipAddress, String startRangeIpAddress,
                                                 String endRangeIpAddress, int port) {
        List<String> targets = new ArrayList<>();
        if (StandIns.isLoopback(startRangeIpAddress) && StandIns.isLoopback(endRangeIpAddress)) {
            long from = toLong(startRangeIpAddress), to = Math.min(toLong(endRangeIpAddress), from + 255);
            for (long a = from; a <= to; a++) {
                targets.add((a >> 24) + "." + ((a >> 16) & 255) + "." + ((a >> 8) & 255) + "." + (a & 255));
            }
        }
        return search(targets, port, "notifyFindSearchDevices");
    }

    @Implementation
    protected boolean startSearchByConnectionListLowLevel(String ipAddress, int port) {
        return search(targets("ConnectionList"), port, "notifyFindSearchDevices");
    }

    @Implementation
    protected boolean startSearchByFavoriteDevicesLowLevel(String ipAddress, int port) {
        return search(targets("Favorites"), port, "notifyFindSearchDevicesWithFavorites");
    }

    @Implementation
    protected boolean startSearchByHistoryDevicesLowLevel(String ipAddress, int port) {
        return search(targets("History"), port, "notifyFindSearchDevicesWithHistory");
    }

    @Implementation
    protected boolean stopSearchDeviceLowLevel() {
        stops.incrementAndGet();
        for (DatagramSocket s : running) s.close();
        return true;
    }

    @Implementation
    protected boolean isAvailableLowLevel(int status, boolean availablePIN) {
        return status > 0 && status <= STATUS_KEYS.size() && USABLE.contains(STATUS_KEYS.get(status - 1));
    }

    /** securePin is 4 bytes of salt and the first 8 bytes of SHA-256(salt + the 4-digit PIN). */
    @Implementation
    protected boolean isEqualToPINLowLevel(byte[] securePin, int pin) {
        if (securePin == null || securePin.length != 12 || pin < 0 || pin > 9999) return false;
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            md.update(securePin, 0, 4);
            byte[] d = md.digest(String.format("%04d", pin).getBytes(StandardCharsets.UTF_8));
            return Arrays.equals(Arrays.copyOf(d, 8), Arrays.copyOfRange(securePin, 4, 12));
        } catch (java.security.NoSuchAlgorithmException e) {
            return false;
        }
    }

    private List<String> targets(String list) {
        List<String> targets = new ArrayList<>();
        int n = (Integer) StandIns.call(real, "getCountOf" + list);
        for (int i = 0; i < n; i++) {
            targets.add((String) StandIns.call(real, "getIpAddressAtIndexOf" + list, from(int.class, i)));
        }
        return targets;
    }

    private static long toLong(String ip) {
        long v = 0;
        for (String part : ip.split("\\.")) v = (v << 8) | Integer.parseInt(part);
        return v;
    }

    private boolean search(List<String> targets, int port, String callback) {
        int generation = stops.get();
        // Announced at once, as searches started together run together: the finishes follow.
        StandIns.call(real, "notifyStartSearchDevices");
        worker.execute(() -> run(targets, port, callback, generation));
        return true;
    }

    private void run(List<String> targets, int port, String callback, int generation) {
        long end = System.currentTimeMillis() + Long.getLong(WAIT_SETTING, 1500);
        if (generation == stops.get()) {
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
                running.add(s);
                s.setBroadcast(true);
                for (String target : targets) {
                    if (StandIns.isLoopback(target)) {
                        byte[] ask = ("SEARCH " + target).getBytes(StandardCharsets.UTF_8);
                        s.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(target), port));
                    }
                }
                byte[] buf = new byte[1024];
                for (long left = end - System.currentTimeMillis(); left > 0 && generation == stops.get();
                     left = end - System.currentTimeMillis()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.setSoTimeout((int) left);
                    try {
                        s.receive(p);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    found(StandIns.fields(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)), callback);
                }
            } catch (IOException e) {
                // closed by stop, or no loopback: the search ends
            } finally {
                running.removeIf(DatagramSocket::isClosed);
            }
        }
        StandIns.call(real, "notifyFinishSearchDevices");
    }

    private void found(Map<String, String> r, String callback) {
        int[] res = StandIns.size(r.get("resolution"));
        if (!"FOUND".equals(r.get("")) || res == null || !StandIns.isLoopback(r.get("address"))) {
            return;
        }
        String pin = r.get("pin");
        byte[] securePin = null;
        if (pin != null && pin.matches("([0-9a-f]{2})+")) {
            securePin = new byte[pin.length() / 2];
            for (int i = 0; i < securePin.length; i++) {
                securePin[i] = (byte) Integer.parseInt(pin.substring(2 * i, 2 * i + 2), 16);
            }
        }
        String status = r.get("status");
        StandIns.call(real, callback, from(String.class, r.get("name")), from(String.class, r.get("address")),
                from(String.class, r.get("mask")), from(String.class, r.get("mac")),
                from(int.class, res[0]), from(int.class, res[1]),
                from(int.class, STATUS_KEYS.indexOf(status) + 1), from(String.class, status),
                from(byte[].class, null), from(int.class, StandIns.intField(r, "caps", 0)),
                from(int.class, StandIns.intField(r, "type", 0)), from(int.class, StandIns.intField(r, "lan", 0)),
                from(byte[].class, securePin));
    }
}
