package com.sellarel.mcloud.background.heartaudio;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the sound to the file beginWriting named, as a WAV file (mono 16-bit PCM) whose sizes
 * are filled in when writing stops. A file that can't be written is reported under command 6
 * with status -1.
 */
class WritingTask implements Runnable {

    private final AudioSession session;
    private final String path;

    WritingTask(HeartAudioDevice device, String path) {
        this.session = device.recorder;
        this.path = path;
    }

    @Override
    public void run() {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.setLength(0);
            file.write(header(0));
            int size = 0;
            try {
                while (session.writing) {
                    size += write(file, session.writeQueue.take());
                }
            } catch (InterruptedException e) {
                // stopped; what was queued is still written
            }
            for (short[] block; (block = session.writeQueue.poll()) != null; ) {
                size += write(file, block);
            }
            file.seek(0);
            file.write(header(size));
        } catch (IOException e) {
            session.report(6, -1, e.getMessage());
        }
    }

    private static int write(RandomAccessFile file, short[] block) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(block.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(block);
        file.write(bytes.array());
        return block.length * 2;
    }

    private static byte[] header(int size) {
        int rate = AudioSession.SAMPLE_RATE;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + size).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(size);
        return header.array();
    }
}
