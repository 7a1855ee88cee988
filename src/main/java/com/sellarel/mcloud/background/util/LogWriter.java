package com.sellarel.mcloud.background.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * One log file, appended a line at a time. A file that can't be opened or written drops the
 * lines: logging never stops a measurement.
 */
public class LogWriter {

    private Writer writer;

    public void open(String path) {
        try {
            writer = new FileWriter(path, true);
        } catch (IOException e) {
            writer = null;
        }
    }

    public synchronized void write(String line) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(line + "\n");
            writer.flush();
        } catch (IOException e) {
            writer = null;
        }
    }
}
