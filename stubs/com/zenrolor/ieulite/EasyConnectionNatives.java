/*
 * STAND-IN for the SDK's native library: the natives of IEU_EasyConnection (Wi-Fi by PIN), as a Robolectric shadow,
 * with rules of its own (the real ones live only in the missing library):
 * - SSID kinds: "ECN-S-<name>-<tag>" static, where tag is the first 4 hex digits of SHA-256("<name>:<PIN>"), so the
 *   PIN is checked against the tag; "ECN-D-<name>" dynamic simple, "ECN-O-<name>" dynamic one-time; any other
 *   "ECN-" name is NG; everything else is an ordinary network (null).
 * - The key of a dynamic SSID: the first 16 hex digits of SHA-256("<ssid>:<4-digit PIN>").
 * - RSSI: -100 dBm or less is 0, -50 dBm or more is 100, linear between.
 * - The Wi-Fi QR: "WIFI:T:WPA;S:<ssid>;P:<key>;;" (T:nopass without a key) as PNG, made with zxing.
 * Not part of the app or the SDK.
 */
package com.zenrolor.ieulite;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IEU_EasyConnection.class)
public class EasyConnectionNatives {

    @Implementation
    protected String checkSSIDLowLevel(String ssid) {
        if (ssid == null || !ssid.startsWith("ECN-")) return null;
        if (ssid.matches("ECN-S-.+-[0-9a-f]{4}")) return "EC_SSID_TYPE_STATIC";
        if (ssid.matches("ECN-D-.+")) return "EC_SSID_TYPE_DYNAMIC_SIMPLE";
        if (ssid.matches("ECN-O-.+")) return "EC_SSID_TYPE_DYNAMIC_ONETIME";
        return "EC_SSID_TYPE_NG";
    }

    @Implementation
    protected boolean isMatchPINofStaticSSIDLowLevel(String ssid, int pin) {
        if (!"EC_SSID_TYPE_STATIC".equals(checkSSIDLowLevel(ssid)) || pin < 0 || pin > 9999) return false;
        String name = ssid.substring(6, ssid.length() - 5);
        return ssid.endsWith("-" + sha256Hex(name + ":" + String.format("%04d", pin)).substring(0, 4));
    }

    @Implementation
    protected String createSecurityKeyForDynamicPINLowLevel(String ssid, int pin) {
        String kind = checkSSIDLowLevel(ssid);
        if (pin < 0 || pin > 9999 || !("EC_SSID_TYPE_DYNAMIC_SIMPLE".equals(kind)
                || "EC_SSID_TYPE_DYNAMIC_ONETIME".equals(kind))) {
            return null;
        }
        return sha256Hex(ssid + ":" + String.format("%04d", pin)).substring(0, 16);
    }

    @Implementation
    protected int convertRSSItoSignalLevelLowLevel(int rssi) {
        return Math.max(0, Math.min(100, (rssi + 100) * 2));
    }

    @Implementation
    protected byte[] connectedWiFiQRLowLevel(int width, String ssid, int pin) {
        if (width <= 0 || ssid == null || ssid.isEmpty()) return null;
        String key = createSecurityKeyForDynamicPINLowLevel(ssid, pin);
        String text = "WIFI:T:" + (key == null ? "nopass" : "WPA") + ";S:" + escape(ssid) + ";"
                + (key == null ? "" : "P:" + escape(key) + ";") + ";";
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, width);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return png.toByteArray();
        } catch (WriterException | IOException e) {
            return null;
        }
    }

    private static String escape(String s) {
        return s.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    private static String sha256Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
