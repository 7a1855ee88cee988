/*
 * Turns each Logger call into a single text line and hands it to a file-writing LogStrategy. The
 * Builder collects the tag, folder name, context, date format, thread flag and file-size limit.
 * build then creates the strategy, which at once starts a looper thread and resolves the log
 * folder for the FileLogAdapter's handler, so the file work runs off the caller's thread. log only
 * formats the line; the adapter does all the writing.
 */
package com.ixlevia.logger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogStrategy;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats each log call as one line, "time level/tag[ thread]: message", and hands it to a
 * {@link FileLogAdapter} that writes it on its own thread to the logger folder of
 * {@link FileLogger#resolveLogDir}.
 */
public class FileFormatStrategy implements FormatStrategy {

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private final String tag;
    private final boolean showThreadInfo;
    private final LogStrategy logStrategy;

    private FileFormatStrategy(@NonNull Builder builder) {
        tag = builder.tag;
        showThreadInfo = builder.showThreadInfo;
        // Each built strategy starts its own thread, named "FileLogger." plus the tag, and the
        // file handler runs on its looper; the folder is resolved once, here, rather than on each
        // call.
        HandlerThread thread = new HandlerThread("FileLogger." + tag);
        thread.start();
        logStrategy = new FileLogAdapter(new FileLogAdapter.FileLogHandler(thread.getLooper(),
                FileLogger.resolveLogDir(builder.context, builder.dirName), builder.dateFormat,
                builder.maxFileSize));
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    static void checkNotNull(@Nullable Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public void log(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
        checkNotNull(message);
        // A one-off tag is joined to the fixed one unless it is absent or equal to it: with tag
        // "App", a once-only tag "Net" gives "App-Net", while null or "App" gives "App".
        String logTag = onceOnlyTag == null || onceOnlyTag.equals(tag) ? tag : tag + "-" + onceOnlyTag;
        // At 09:30:05.120, priority 4 with tag App, thread main shown and message hi, the line
        // becomes "09:30:05.120 I/App main: hi\n"; 4 - 2 = 2 picks 'I' from "VDIWEA".
        StringBuilder line = new StringBuilder(timeFormat.format(new Date()));
        // Logger's priorities run from VERBOSE (2) to ASSERT (7).
        line.append(' ').append("VDIWEA".charAt(priority - 2)).append('/').append(logTag);
        if (showThreadInfo) {
            line.append(' ').append(Thread.currentThread().getName());
        }
        line.append(": ").append(message).append('\n');
        // The adapter receives the finished line, newline included, as its message, together with
        // the combined tag.
        logStrategy.log(priority, logTag, line.toString());
    }

    public static class Builder {
        String tag;
        String dirName;
        Context context;
        SimpleDateFormat dateFormat;
        boolean showThreadInfo;
        int maxFileSize;

        private Builder() {
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder dirName(String dirName) {
            this.dirName = dirName;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder dateFormat(SimpleDateFormat dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        public Builder showThreadInfo(boolean showThreadInfo) {
            this.showThreadInfo = showThreadInfo;
            return this;
        }

        public Builder maxFileSize(int maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        @NonNull
        public FileFormatStrategy build() {
            return new FileFormatStrategy(this);
        }
    }
}
