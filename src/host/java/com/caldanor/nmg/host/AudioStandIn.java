package com.caldanor.nmg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in headset and microphone for the measuring service's audio devices (MMeasureService), on
 * Robolectric's audio shadows; no real device is attached. The headset is a wired one on the
 * phone's jack: plugging or unplugging it sets AudioManager's wired-headset state and sends the
 * system's sticky ACTION_HEADSET_PLUG broadcast (state 1 or 0, name, microphone), which reaches
 * every receiver registered for it and, as Android hands a sticky broadcast on, each receiver that
 * registers later, a moment after it registers (Robolectric's own sticky broadcasts would reach it
 * inside registerReceiver, before HeadsetAudioRouter.bind has set its context). The microphone is
 * ShadowAudioRecord's source: 16-bit samples at the recorder's rate, as many as the looper's clock
 * has run (a read waits for its samples), silence or, with a heart rate set, a heart sound on each
 * beat (a 50 Hz "lub", a quieter 70 Hz "dub" 30% of a beat later, a little noise). The phone's
 * audio route (mode, speakerphone, music volume) is printed when it changes, and so are the lines
 * the app logs under LocalAudioManager (its headset messages). Set up from the host's arguments
 * (MeasureServiceHost): headset:0|1[@ms] (unplugged or plugged, before the service starts or that
 * many ms after), mic:bpm; or by tests.
 */
public class AudioStandIn {

    private static final String[] MODES = {"NORMAL", "RINGTONE", "IN_CALL", "IN_COMMUNICATION"};
    private static final long TICK = 10;

    private static final Set<BroadcastReceiver> served = new HashSet<>();
    private static Intent sticky;
    private static double bpm;
    private static int generation;
    private static String route;
    private static int logged;
    private static Handler main;

    /**
     * The phone with no headset ever plugged and a silent microphone: the state of a fresh run.
     */
    public static void phone() {
        served.clear();
        sticky = null;
        bpm = 0;
        route = null;
        logged = 0;
        audio().setWiredHeadsetOn(false);
        int run = ++generation;
        Map<AudioRecord, Microphone> microphones = new WeakHashMap<>();
        // the provider is asked on every read
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (microphones) {
                return microphones.computeIfAbsent(record, opened -> new Microphone(opened, run));
            }
        });
        main = new Handler(Looper.getMainLooper());
        main.postDelayed(AudioStandIn::tick, TICK);
    }

    /**
     * headset:0|1[@ms] or mic:bpm; false when arg is neither.
     */
    public static boolean setup(String arg) {
        if (arg.startsWith("headset:")) {
            String[] fields = arg.substring(8).split("@");
            boolean plugged = fields[0].equals("1");
            if (fields.length > 1) {
                main.postDelayed(() -> headset(plugged), Long.parseLong(fields[1]));
            } else {
                headset(plugged);
            }
        } else if (arg.startsWith("mic:")) {
            bpm = Double.parseDouble(arg.substring(4));
        } else {
            return false;
        }
        System.out.println("[device] " + arg);
        return true;
    }

    public static void headset(boolean plugged) {
        audio().setWiredHeadsetOn(plugged);
        sticky = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0)
                .putExtra("name", "Headset").putExtra("microphone", 1);
        RuntimeEnvironment.getApplication().sendBroadcast(sticky);
        for (ShadowApplication.Wrapper wrapper : listeners()) {
            served.add(wrapper.broadcastReceiver);
        }
        System.out.println("[headset] " + (plugged ? "plugged in" : "unplugged"));
    }

    /** The heart rate that the microphone hears from now on; 0 is silence. */
    public static void heartRate(double beatsPerMinute) {
        bpm = beatsPerMinute;
    }

    /**
     * Samples first to first + count - 1 at rate of a heart beating at beatsPerMinute (0: silence),
     * sample 0 being the start of a beat.
     */
    public static short[] heartSound(double beatsPerMinute, int rate, long first, int count, Random noise) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            double sound = 0;
            if (beatsPerMinute > 0) {
                double period = 60 / beatsPerMinute;
                double t = ((first + i) / (double) rate) % period;
                sound = 8000 * (tone(t, 0.1, 50) + 0.6 * tone(t - 0.3 * period, 0.08, 70));
            }
            samples[i] = (short) (sound + noise.nextGaussian() * 200);
        }
        return samples;
    }

    private static double tone(double t, double length, double hz) {
        return t < 0 || t > length ? 0 : Math.sin(Math.PI * t / length) * Math.sin(2 * Math.PI * hz * t);
    }

    private static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    private static Set<ShadowApplication.Wrapper> listeners() {
        Application app = RuntimeEnvironment.getApplication();
        Set<ShadowApplication.Wrapper> listeners = new HashSet<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.intentFilter.matchAction(Intent.ACTION_HEADSET_PLUG)) {
                listeners.add(wrapper);
            }
        }
        return listeners;
    }

    /**
     * Every 10 ms on the main thread: a receiver newly registered for the headset gets the sticky
     * broadcast; the audio route and the headset log lines are printed when they change.
     */
    private static void tick() {
        Set<BroadcastReceiver> registered = new HashSet<>();
        for (ShadowApplication.Wrapper wrapper : listeners()) {
            registered.add(wrapper.broadcastReceiver);
            if (sticky != null && served.add(wrapper.broadcastReceiver)) {
                wrapper.broadcastReceiver.onReceive(wrapper.context, sticky);
            }
        }
        served.retainAll(registered);
        AudioManager audio = audio();
        String now = "mode=" + MODES[audio.getMode()] + " speaker=" + (audio.isSpeakerphoneOn() ? "on" : "off")
                + " music=" + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (!now.equals(route)) {
            route = now;
            System.out.println("[audio] " + now);
        }
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("LocalAudioManager");
        for (; logged < log.size(); logged++) {
            System.out.println("[log] LocalAudioManager: " + log.get(logged).msg);
        }
        main.postDelayed(AudioStandIn::tick, TICK);
    }

    /** One recorder's microphone; it goes dead (read -1) when a new run sets the phone up. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {

        private final int rate;
        private final int run;
        private final Random noise = new Random(1);
        private long start = -1;
        private long position;

        Microphone(AudioRecord record, int run) {
            this.rate = record.getSampleRate();
            this.run = run;
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            if (start < 0) {
                start = SystemClock.uptimeMillis();
            }
            while ((SystemClock.uptimeMillis() - start) * rate / 1000 < position + sizeInShorts) {
                if (run != generation) {
                    return -1;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            short[] samples = heartSound(bpm, rate, position, sizeInShorts, noise);
            System.arraycopy(samples, 0, audioData, offsetInShorts, sizeInShorts);
            position += sizeInShorts;
            return sizeInShorts;
        }
    }
}
