/*
 * STAND-IN for the SDK's native library: the natives of IEU_PJC (projector control), as a Robolectric shadow.
 * Each command goes over TCP to the projector stand-in on the PJC port (7142) of the handle's address, one worker
 * thread sends them in order, and every command sent with isAsync gets exactly one notifyComplete, in that order
 * (errorId 1 success, 2 refused by the projector, 3 no answer). The projector answers every command with its state,
 * which the getters (name, sources, volume range...) read. Not part of the app or the SDK.
 */
package com.zenrolor.ieulite;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@Implements(IEU_PJC.class)
public class PJCNatives {
    static final int OK = 1, REFUSED = 2, NO_ANSWER = 3;
    private static final ExecutorService worker = StandIns.worker("pjc-stand-in");
    /** The last state each projector answered, by address. */
    private static final Map<String, Map<String, String>> states = new ConcurrentHashMap<>();

    @RealObject
    private IEU_PJC real;
    private volatile int port = 7142;

    @Implementation
    protected void init(int port) {
        this.port = port;
    }

    @Implementation
    protected byte[] addDevice_IPv4LowLevel(String deviceIPV4Str) {
        return StandIns.isLoopback(deviceIPV4Str) ? StandIns.handle('P', deviceIPV4Str) : null;
    }

    @Implementation
    protected boolean removeAllDevicesLowLevel(Object[] byteHandles) {
        for (Object h : byteHandles) {
            String ip = StandIns.ipOf((byte[]) h, 'P');
            if (ip != null) states.remove(ip);
        }
        return true;
    }

    @Implementation
    protected void deleteResultLowLevel(byte[] byteHandle) {
        // results hold nothing of their own here; the handle stays the device's
    }

    @Implementation
    protected boolean send_PowerOnLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "POWER ON", "PJC_FNC_POWER_ON"); }

    @Implementation
    protected boolean send_PowerOffLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "POWER OFF", "PJC_FNC_POWER_OFF"); }

    @Implementation
    protected boolean send_PowerOffSyncLowLevel(byte[] h) {
        return OK == command(StandIns.ipOf(h, 'P'), "POWER OFF");
    }

    @Implementation
    protected boolean send_GetBasicInfoLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "INFO", "PJC_FNC_GET_BASIC_INFO"); }

    @Implementation
    protected boolean send_GetDeviceInfoLowLevel(boolean isAsync, byte[] h, String language) {
        return send(isAsync, h, "INFO", "PJC_FNC_GET_ALL_INFO");
    }

    /** One result for the whole batch, carrying the first handle; success when any projector answered. */
    @Implementation
    protected boolean send_GetDevicesInfoLowLevel(boolean isAsync, ArrayList<byte[]> byteHandles, String language) {
        ArrayList<byte[]> handles = new ArrayList<>(byteHandles);
        worker.execute(() -> {
            int error = NO_ANSWER;
            for (byte[] h : handles) {
                int e = command(StandIns.ipOf(h, 'P'), "INFO");
                error = Math.min(error, e);
            }
            if (isAsync) complete(handles.isEmpty() ? null : handles.get(0), "PJC_FNC_GET_ALL_INFO_MULTI", error);
        });
        return !handles.isEmpty();
    }

    @Implementation
    protected boolean send_GetResolutionLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "INFO", "PJC_FNC_GET_PANEL_SIZE"); }

    @Implementation
    protected IEU_Resolution send_GetResolutionSyncLowLevel(byte[] h) {
        String ip = StandIns.ipOf(h, 'P');
        int[] r = OK == command(ip, "INFO") ? StandIns.size(states.get(ip).get("resolution")) : null;
        return r != null ? new IEU_Resolution(r[0], r[1]) : null;
    }

    @Implementation
    protected boolean send_MuteSoundLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "SOUND MUTE", "PJC_FNC_MUTE_SOUND"); }

    @Implementation
    protected boolean send_ResumeSoundLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "SOUND RESUME", "PJC_FNC_RESUME_SOUND"); }

    @Implementation
    protected boolean send_MutePictureLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "PICTURE MUTE", "PJC_FNC_MUTE_PICTURE"); }

    @Implementation
    protected boolean send_FreezePictureLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "PICTURE FREEZE", "PJC_FNC_FREEZE_PICTURE"); }

    @Implementation
    protected boolean send_ResumePictureLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "PICTURE RESUME", "PJC_FNC_RESUME_PICTURE"); }

    @Implementation
    protected boolean send_IncVolumeLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "VOLUME UP", "PJC_FNC_INC_VOLUME"); }

    @Implementation
    protected boolean send_DecVolumeLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "VOLUME DOWN", "PJC_FNC_DEC_VOLUME"); }

    @Implementation
    protected boolean send_SetVolumeLowLevel(boolean isAsync, byte[] h, int volume) {
        return send(isAsync, h, "VOLUME " + volume, "PJC_FNC_SET_VOLUME");
    }

    @Implementation
    protected boolean send_GetVolumeLowLevel(boolean isAsync, byte[] h) { return send(isAsync, h, "INFO", "PJC_FNC_GET_VOLUME"); }

    /** The app passes a source type here (SourceSelectFragment), and the projector selects by type. */
    @Implementation
    protected boolean send_SelectSourceLowLevel(boolean isAsync, byte[] h, int indexOfSource) {
        return send(isAsync, h, "SOURCE " + indexOfSource, "PJC_FNC_CHG_SRC");
    }

    @Implementation
    protected String deviceNameLowLevel(byte[] h) { return field(h, "name", ""); }

    @Implementation
    protected int volumeLowLevel(byte[] h) { return StandIns.intField(state(h), "volume", 0); }

    @Implementation
    protected int minimumVolumeLowLevel(byte[] h) { return StandIns.intField(state(h), "min", 0); }

    @Implementation
    protected int maximumVolumeLowLevel(byte[] h) { return StandIns.intField(state(h), "max", 0); }

    @Implementation
    protected String[] sourcesLowLevel(byte[] h) {
        String[] sources = sourceList(h);
        String[] names = new String[sources.length];
        for (int i = 0; i < sources.length; i++) names[i] = sourceName(sources[i]);
        return names;
    }

    @Implementation
    protected int countOfSourcesLowLevel(byte[] h) { return sourceList(h).length; }

    @Implementation
    protected String sourceNameAtIndexLowLevel(byte[] h, int index) {
        String[] sources = sourceList(h);
        return index >= 0 && index < sources.length ? sourceName(sources[index]) : null;
    }

    @Implementation
    protected int sourceTypeAtIndexLowLevel(byte[] h, int index) {
        String[] sources = sourceList(h);
        return index >= 0 && index < sources.length ? Integer.parseInt(sources[index].split(":")[1]) : 0;
    }

    @Implementation
    protected int indexOfSelectedSourceLowLevel(byte[] h) { return StandIns.intField(state(h), "source", -1); }

    @Implementation
    protected String selectedSourceNameLowLevel(byte[] h) { return sourceNameAtIndexLowLevel(h, indexOfSelectedSourceLowLevel(h)); }

    @Implementation
    protected int selectedSourceTypeLowLevel(byte[] h) { return sourceTypeAtIndexLowLevel(h, indexOfSelectedSourceLowLevel(h)); }

    private boolean send(boolean isAsync, byte[] h, String command, String funcId) {
        String ip = StandIns.ipOf(h, 'P');
        worker.execute(() -> {
            int error = command(ip, command);
            if (isAsync) complete(h, funcId, error);
        });
        return ip != null;
    }

    private void complete(byte[] h, String funcId, int error) {
        StandIns.call(real, "notifyComplete", from(byte[].class, h), from(String.class, funcId),
                from(int.class, error), from(int.class, error == OK ? 1 : 0));
    }

    /** Sends one command; an "OK" answer becomes the projector's kept state. */
    private int command(String ip, String command) {
        String reply = ip == null ? null : StandIns.exchange(ip, port, command);
        if (reply == null) return NO_ANSWER;
        Map<String, String> r = StandIns.fields(reply);
        if (!"OK".equals(r.get(""))) return REFUSED;
        states.put(ip, r);
        return OK;
    }

    private static Map<String, String> state(byte[] h) {
        String ip = StandIns.ipOf(h, 'P');
        return ip == null ? null : states.get(ip);
    }

    private static String field(byte[] h, String key, String otherwise) {
        Map<String, String> m = state(h);
        return m != null && m.get(key) != null ? m.get(key) : otherwise;
    }

    private static String[] sourceList(byte[] h) {
        String s = field(h, "sources", "");
        return s.isEmpty() ? new String[0] : s.split(",");
    }

    private static String sourceName(String source) {
        return java.net.URLDecoder.decode(source.split(":")[0], java.nio.charset.StandardCharsets.UTF_8);
    }
}
