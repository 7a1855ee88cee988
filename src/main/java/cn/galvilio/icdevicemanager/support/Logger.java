/*
 * Static logging facade over the ICLogger library. init picks a log folder once, stores it in
 * PrefsCache and creates its log and cache subfolders. Each public level method then adds the
 * calling thread's name and the caller's file, method and line before handing the message on.
 */
package cn.galvilio.icdevicemanager.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.galvilio.logger.ICLogLevel;
import com.galvilio.logger.ICLogger;

import java.io.File;

public class Logger {
    private static String rootDir = File.separator + "galvilio" + File.separator;
    private static String logDir = File.separator + "dmlogs";
    private static String cacheDir = File.separator + "cache";
    private static String tag = "ICDeviceManager";
    public static void init(Context context) {
        // PrefsCache returns an empty string for a missing key, so the length check is what
        // detects the first run.
        String logPath = PrefsCache.getInstance().getString("log_path");
        if(logPath == null || logPath.length() == 0) {
            rootDir += DataFormatter.randomString(12);
            // External storage is used only if it is mounted and write permission is granted;
            // otherwise the folder goes under the app cache directory.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                logPath = Environment.getExternalStorageDirectory() + rootDir;
            } else {
                logPath = context.getCacheDir() + rootDir;
            }
            // Stored so later launches reuse the same random folder instead of making a new one.
            PrefsCache.getInstance().putString("log_path", logPath);
        }
        ensureDir(logPath + logDir);
        ensureDir(logPath + cacheDir);
        ICLogger.a(logPath + logDir, logPath + cacheDir, "ICLog",
                com.galvilio.logger.ICLogLevel.kLogLevelInfo, 10366976, false);
    }

    /**
     * The file, method and line arguments are overwritten from the stack frame at index 4. That
     * frame is the caller only while exactly one public wrapper sits between it and log, so
     * another helper layer would report the wrong frame. With no context set, nothing is logged.
     */
    private static void log(String fromTag, String threadName, ICLogLevel level, String file, String method, Integer line, String fmt, Object ... args){
        Context context = AppContext.getInstance().getContext();
        if(context == null) {
            return;
        }

        // frame of the code that called one of the public logging methods
        StackTraceElement stack = Thread.currentThread().getStackTrace()[4];
        line = stack.getLineNumber();
        method = stack.getMethodName();
        // For example SettingEventHandler.java becomes SettingEventHandler.
        file = stack.getFileName().replace(".java", "");
        ICLogger.b(tag, fromTag, threadName, level, file, method, line, fmt, args);
    }

    public static void debug(String fromTag, String fmt, Object ... args) {
        log(fromTag,Thread.currentThread().getName() , com.galvilio.logger.ICLogLevel.kLogLevelDebug, null, null, 0, fmt, args);
    }

    public static void error(String fromTag, String fmt, Object ... args) {
        log(fromTag,Thread.currentThread().getName() , com.galvilio.logger.ICLogLevel.kLogLevelError, null, null, 0, fmt, args);
    }

    public static void info(String fromTag, String fmt, Object ... args) {
        log(fromTag,Thread.currentThread().getName() , com.galvilio.logger.ICLogLevel.kLogLevelInfo, null, null, 0, fmt, args);
    }

    public static void warn(String fromTag, String fmt, Object ... args) {
        log(fromTag,Thread.currentThread().getName() , com.galvilio.logger.ICLogLevel.kLogLevelWarn, null, null, 0, fmt, args);
    }

    /**
     * Returns true when the folder already exists, otherwise whether mkdirs created it.
     */
    private static boolean ensureDir(String path) {
        File file = new File(path);
        if(!file.exists()) {
            return file.mkdirs();
        } else {
            return true;
        }
    }

}
