package com.caldanor.nmg.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseLongArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Reads the bundled assets and checks user input: phone numbers, passcodes, blank text, and taps
 * that come too fast after the previous one.
 */
public class AssetReader {

    /**
     * A second tap on the same kind of action within this time is ignored.
     */
    public static final long CLICK_INTERVAL_MS = 500;

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final SparseLongArray LAST_CLICKS = new SparseLongArray();

    /**
     * The asset's text (UTF-8), or "" when it can't be read.
     */
    public static String read(String name, Context context) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Whether a tap of the given kind may go on: false when the previous accepted one was less
     * than {@link #CLICK_INTERVAL_MS} ago.
     */
    public static synchronized boolean isValidClick(int kind) {
        long now = SystemClock.elapsedRealtime();
        long last = LAST_CLICKS.get(kind, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && now >= last && now - last < CLICK_INTERVAL_MS) {
            return false;
        }
        LAST_CLICKS.put(kind, now);
        return true;
    }

    /**
     * Whether an entrance may be opened now: the same guard against double taps.
     */
    public static boolean checkAccess(int kind) {
        return isValidClick(kind);
    }

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isMobileNumber(String text) {
        return text != null && MOBILE.matcher(text.trim()).matches();
    }

    public static boolean isPhoneNumber(String text) { return isMobileNumber(text); }

    public static boolean isValidPhone(String text) { return isMobileNumber(text); }

    /**
     * A passcode made of one digit repeated (e.g. 111111) is refused.
     */
    public static boolean isValidPassword(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 1; i < text.length(); i++) {
            if (text.charAt(i) != text.charAt(0)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
