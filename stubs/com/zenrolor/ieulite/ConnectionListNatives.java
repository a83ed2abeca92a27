/*
 * STAND-IN for the SDK's native library: the natives of IEU_ConnectionList, as a Robolectric shadow. One plain
 * format of its own, UTF-8 text, for the stored list and for .ncp files alike:
 *     #NCP 1
 *     G<TAB><layer><TAB><name>                     a group; the root "(root)" at layer 0 comes first
 *     C<TAB><name><TAB><ip address><TAB><comment>  a connection of the group above
 * with "\\", "\t" and "\n" escaped by a backslash. Handles are work lists kept here, named by a number.
 * Not part of the app or the SDK.
 */
package com.zenrolor.ieulite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IEU_ConnectionList.class)
public class ConnectionListNatives {
    private static final String HEADER = "#NCP 1";
    private static final int END = 0, GROUP = 1, CONNECTION = 2, MAX_LAYER = 5;
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, Work> works = new ConcurrentHashMap<>();

    /** A list being built or read: its records (each "G"/"C" and its fields) and the read position. */
    private static final class Work {
        final List<String[]> records = new ArrayList<>();
        int position = -1;
        byte[] data;

        String[] current() {
            return position >= 0 && position < records.size() ? records.get(position) : null;
        }
    }

    private static byte[] open(Work w) {
        int id = ids.incrementAndGet();
        works.put(id, w);
        return ByteBuffer.allocate(6).put((byte) 'C').put((byte) 'L').putInt(id).array();
    }

    private static Work work(byte[] h) {
        return h != null && h.length == 6 && h[0] == 'C' && h[1] == 'L' ? works.get(ByteBuffer.wrap(h).getInt(2)) : null;
    }

    @Implementation
    protected byte[] createEmptyConnectionListLowLevel() {
        return open(new Work());
    }

    @Implementation
    protected boolean addGroupLowLevel(byte[] h, int layer, String name) {
        Work w = work(h);
        if (w == null || name == null || layer < 0 || layer > MAX_LAYER) return false;
        w.records.add(new String[]{"G", Integer.toString(layer), name});
        w.data = null;
        return true;
    }

    @Implementation
    protected boolean addConnectionLowLevel(byte[] h, String name, String ipAddress, String comment) {
        Work w = work(h);
        if (w == null || name == null || ipAddress == null || w.records.isEmpty()) return false;
        w.records.add(new String[]{"C", name, ipAddress, comment == null ? "" : comment});
        w.data = null;
        return true;
    }

    @Implementation
    protected boolean finishEditingLowLevel(byte[] h) {
        Work w = work(h);
        if (w == null) return false;
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        for (String[] r : w.records) {
            for (int i = 0; i < r.length; i++) text.append(i == 0 ? "" : "\t").append(escape(r[i]));
            text.append('\n');
        }
        w.data = text.toString().getBytes(StandardCharsets.UTF_8);
        return true;
    }

    @Implementation
    protected byte[] connectionListLowLevel(byte[] h) {
        Work w = work(h);
        if (w == null) return new byte[0];
        if (w.data == null) finishEditingLowLevel(h);
        return w.data.clone();
    }

    @Implementation
    protected boolean deleteConnectionListLowLevel(byte[] h) {
        return work(h) != null && works.remove(ByteBuffer.wrap(h).getInt(2)) != null;
    }

    /** Reads data in the format above; null when it is not that format. */
    @Implementation
    protected byte[] createConnectionListLowLevel(byte[] data) {
        if (data == null) return null;
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n");
        if (!lines[0].equals(HEADER)) return null;
        Work w = new Work();
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            String[] r = lines[i].split("\t", -1);
            boolean group = r[0].equals("G") && r.length == 3 && r[1].matches("\\d");
            if (!group && !(r[0].equals("C") && r.length == 4)) return null;
            for (int j = 1; j < r.length; j++) r[j] = unescape(r[j]);
            w.records.add(r);
        }
        w.data = data.clone();
        return open(w);
    }

    @Implementation
    protected boolean startParseLowLevel(byte[] h) {
        Work w = work(h);
        if (w == null) return false;
        w.position = -1;
        return true;
    }

    @Implementation
    protected int typeLowLevel(byte[] h) {
        Work w = work(h);
        if (w == null) return -1;
        w.position = Math.min(w.position + 1, w.records.size());
        String[] r = w.current();
        return r == null ? END : r[0].equals("G") ? GROUP : CONNECTION;
    }

    @Implementation
    protected int layerLowLevel(byte[] h) {
        Work w = work(h);
        String[] r = w == null ? null : w.current();
        return r != null && r[0].equals("G") ? Integer.parseInt(r[1]) : -1;
    }

    /** Group: 0 name. Connection: 0 name, 1 ip address, 2 comment. */
    @Implementation
    protected String stringLowLevel(byte[] h, int index) {
        Work w = work(h);
        String[] r = w == null ? null : w.current();
        if (r == null) return null;
        if (r[0].equals("G")) return index == 0 ? r[2] : null;
        return index >= 0 && index < 3 ? r[index + 1] : null;
    }

    @Implementation
    protected boolean finishParseLowLevel(byte[] h) {
        return work(h) != null;
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
