/*
 * Collects small device and file helpers. They make a stable hex key from any string, read the
 * demo-mode system setting, log only when a debug tag is on, report the device model, and copy a
 * directory tree recursively through FileUtils.writeAll.
 */
package com.garridex.util;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The system setting that puts the device in demo mode: 1 is on, anything else off.
     */
    public static final String DEMO_MODE_SETTING = "demo_mode";

    private Utils() {
    }

    /**
     * MD5 of the key in lower-case hex: stable across runs and usable as a file name.
     */
    public static String getHashedKey(String key) {
        try {
            // The key is hashed as UTF-8 bytes, so the same string gives the same digest on every
            // device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and maps negative bytes to their unsigned value, for
                // example 0x0a to "0a" and -1 to "ff", so the 16 digest bytes always give 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isInDemoMode(ContentResolver resolver) {
        // The default of 0 applies when the setting is absent, so a device that never wrote it
        // counts as not in demo mode.
        return Settings.System.getInt(resolver, DEMO_MODE_SETTING, 0) == 1;
    }

    /**
     * Logs only while debug logging is on for the tag "DiscoveryService"
     * (adb shell setprop log.tag.DiscoveryService DEBUG); one short tag, since older platforms
     * refuse to check tags over 23 characters.
     */
    public static void logWhenDebug(String tag, String message) {
        if (Log.isLoggable("DiscoveryService", Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    /**
     * Identifies the device model to the configuration service.
     */
    public static String getDevicePlatformID() {
        return Build.MODEL;
    }

    /**
     * Copies the files and folders under source into target, creating target as needed.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // An existing target is reused as it is; mkdirs is tried only when the target is
            // missing, and a false return means the folder could not be made.
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            String[] children = source.list();
            for (String child : children) {
                // Recurses child by child, so source/a/b.txt is copied to target/a/b.txt after
                // target/a has been created.
                copyDirectory(new File(source, child), new File(target, child));
            }
        } else {
            InputStream in = new FileInputStream(source);
            try {
                // Each file is overwritten rather than appended to, and the input is closed here
                // because writeAll leaves it open.
                FileUtils.writeAll(in, target);
            } finally {
                in.close();
            }
        }
    }
}
