/*
 * Moves log writing off the calling thread. log posts each message to a Handler, and
 * FileLogHandler, running on that Handler's Looper, appends it to a size-limited text file inside
 * a folder named from the current date. Messages are written one at a time, in the order the
 * Looper delivers them.
 */
package com.ixlevia.logger;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.orhanobut.logger.LogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class FileLogAdapter implements LogStrategy {

    @NonNull
    private final Handler logHandler;

    public FileLogAdapter(@NonNull Handler handler) {
        FileFormatStrategy.checkNotNull(handler);
        logHandler = handler;
    }

    @Override
    public void log(int level, String tag, @NonNull String message) {
        FileFormatStrategy.checkNotNull(message);
        // The level becomes the message's what and the text its obj; handleMessage reads only obj.
        logHandler.sendMessage(logHandler.obtainMessage(level, message));
    }

    static class FileLogHandler extends Handler {
        /**
         * Length at which the newest file of the day is no longer reused.
         */
        private final int maxFileSize;
        @SuppressLint("SimpleDateFormat")
        private SimpleDateFormat dateFormat;
        @NonNull
        private final String logDir;

        FileLogHandler(@NonNull Looper looper, @NonNull String logDir, SimpleDateFormat dateFormat,
                       int maxFileSize) {
            super(looper);
            FileFormatStrategy.checkNotNull(looper);
            FileFormatStrategy.checkNotNull(logDir);
            this.logDir = logDir;
            this.dateFormat = dateFormat;
            this.maxFileSize = maxFileSize;
        }

        // Reuses the newest log file of the day until it reaches maxFileSize
        private File nextLogFile(@NonNull String path) {
            FileFormatStrategy.checkNotNull(path);

            File latestLogFile = null;
            // The folder name comes from dateFormat applied to the current time, so a new folder
            // starts when the formatted date changes.
            File file = new File(path, dateFormat.format(System.currentTimeMillis()));
            if (!file.exists()) {
                file.mkdirs();
            }
            // Example: with log_1.txt and log_2.txt present, the loop ends at index 3 with
            // latestLogFile set to log_2.txt. If log_2.txt is at least maxFileSize long the result
            // is log_3.txt, otherwise log_2.txt. With no files present it returns log_1.txt.
            int index = 1;
            File nextLogFile = new File(file, String.format("log_%s.txt", index));
            while (nextLogFile.exists()) {
                latestLogFile = nextLogFile;
                nextLogFile = new File(file, String.format("log_%s.txt", ++index));
            }
            if (latestLogFile != null) {
                if (latestLogFile.length() >= maxFileSize) {
                    nextLogFile = new File(file, String.format("log_%s.txt", index));
                } else {
                    nextLogFile = latestLogFile;
                }

            }
            return nextLogFile;
        }

        private void append(@NonNull FileWriter fileWriter, @NonNull String content) throws IOException {
            FileFormatStrategy.checkNotNull(fileWriter);
            FileFormatStrategy.checkNotNull(content);
            fileWriter.append(content);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            String content = (String) msg.obj;

            FileWriter fileWriter = null;
            File logFile = nextLogFile(logDir);

            try {
                // The file is opened in append mode for each message and closed right after, so no
                // handle stays open between messages. On IOException the message is dropped, and
                // the writer is closed if it was opened.
                fileWriter = new FileWriter(logFile, true);
                append(fileWriter, content);
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException e1) { /* fail silently */ }
                }
            }
        }
    }
}
