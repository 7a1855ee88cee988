/*
 * Sets up the global Logger once from a FileLoggerConfig: console output when the config is
 * enabled, plus file output when writeToFile is also set. apply is the only way in. It creates the
 * single FileLogger, whose constructor does all the work, so later apply calls with other settings
 * change nothing. Before adding adapters it prunes old dated log folders under the resolved log
 * directory. When clearOnInit and writeToFile are both set, it also deletes that directory
 * outright.
 */
package com.ixlevia.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class FileLogger {

    private static FileLogger instance;

    private FileLogger(FileLoggerConfig config) {
        // A null or disabled config leaves Logger's existing adapters in place yet still becomes
        // the stored instance, so a later enabled apply is ignored.
        if (config == null || !config.enabled) {
            return;
        }

        // Removes any adapters already registered, so only the ones added below remain.
        Logger.clearLogAdapters();

        File logDir = new File(
                resolveLogDir(config.context, config.dirName));
        // Keep only the newest maxFileCount dated log folders
        if (config.maxFileCount > 0 && !TextUtils.isEmpty(logDir.getAbsolutePath()) && logDir.exists()) {
            String[] files = logDir.list();
            if (files != null && files.length > 0) {
                try {
                    // Every entry must parse with dateFormat; one that doesn't throws
                    // ParseException and stops pruning before anything is deleted. Example: with
                    // nine dated folders and maxFileCount 7, the times are sorted oldest first and
                    // the loop deletes the two oldest, i = 0 and 1.
                    long[] sortFiles = new long[files.length];
                    for (int i = 0; i < files.length; i++) {
                        sortFiles[i] = config.dateFormat.parse(files[i]).getTime();
                    }
                    Arrays.sort(sortFiles);
                    if (sortFiles.length > config.maxFileCount) {
                        for (int i = 0; i < sortFiles.length - config.maxFileCount; i++) {
                            File file = new File(logDir + File.separator + config.dateFormat.format(sortFiles[i]));
                            deleteRecursive(file);
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if (config.clearOnInit && config.writeToFile) {
            // Runs after pruning and removes the whole logger directory, including the folders
            // that pruning kept.
            deleteRecursive(logDir);
        }

        PrettyFormatStrategy.Builder builder = PrettyFormatStrategy.newBuilder();
        builder.showThreadInfo(config.showThreadInfo);
        builder.methodOffset(config.methodOffset);
        builder.methodCount(config.methodCount);
        builder.tag(config.tag);
        Logger.addLogAdapter(new AndroidLogAdapter(builder.build()) {
        });
        if (config.writeToFile) {
            FileFormatStrategy.Builder fileBuilder = FileFormatStrategy.newBuilder();
            fileBuilder.tag(config.tag);
            fileBuilder.dirName(config.dirName);
            fileBuilder.context(config.context);
            fileBuilder.dateFormat(config.dateFormat);
            fileBuilder.showThreadInfo(config.showThreadInfo);
            fileBuilder.maxFileSize(config.maxFileSize);
            Logger.addLogAdapter(new DiskLogAdapter(fileBuilder.build()) {
            });
        }
    }

    /**
     * Deletes children depth first and stops at the first one that can't be deleted, returning
     * false and leaving the rest in place.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, child))) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    @NonNull
    public static FileLoggerConfig newConfig() {
        return new FileLoggerConfig();
    }

    private static FileLogger getInstance(FileLoggerConfig config) {
        // Only the first call builds the instance; if the constructor throws, instance stays null
        // and the next apply tries again.
        if (instance == null) {
            try {
                instance = new FileLogger(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    static String resolveLogDir(Context context, String dirName) {
        // An empty dirName falls back to the context's external files directory, or to external
        // storage when there is no context or that directory is null. Either way "logger" is
        // appended, so dirName "/sdcard/app" gives "/sdcard/app/logger".
        if (TextUtils.isEmpty(dirName)) {
            if (context != null) {
                File path = context.getExternalFilesDir(null);
                if (path != null) {
                    dirName = path.getAbsolutePath();
                } else {
                    dirName = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } else {
                dirName = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        return dirName + File.separatorChar + "logger";
    }

    public static class FileLoggerConfig {
        /**
         * Defaults are disabled, console only, seven dated folders kept and a 1024*1024 size limit
         * per file.
         */
        String tag = "WMS_LOGGER";
        boolean enabled = false;
        boolean writeToFile;
        boolean clearOnInit;
        Context context;
        String dirName;
        int methodOffset = 0;
        int methodCount = 5;
        boolean showThreadInfo = false;
        int maxFileCount = 7;
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int maxFileSize = 1024*1024;

        public FileLoggerConfig setContext(Context context) {
            this.context = context;
            return this;
        }

        public FileLoggerConfig setClearOnInit(boolean clearOnInit) {
            this.clearOnInit = clearOnInit;
            return this;
        }

        public FileLoggerConfig setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public FileLoggerConfig setMethodOffset(int methodOffset) {
            this.methodOffset = methodOffset;
            return this;
        }

        public FileLoggerConfig setMethodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public FileLoggerConfig setWriteToFile(boolean writeToFile) {
            this.writeToFile = writeToFile;
            return this;
        }

        public FileLoggerConfig setShowThreadInfo(boolean showThreadInfo) {
            this.showThreadInfo = showThreadInfo;
            return this;
        }

        public FileLoggerConfig setTag(String tag) {
            this.tag = tag;
            return this;
        }

        private FileLoggerConfig() {
        }

        public void apply() {
            FileLogger.getInstance(this);
        }
    }
}
