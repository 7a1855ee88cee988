/*
 * Singleton that runs tasks either on the Android main thread or on one background HandlerThread,
 * each through its own Handler.
 */
package cn.galvilio.icdevicemanager.support;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadDispatcher {
    private static ThreadDispatcher instance;
    private static final Integer lock = 0x01;
    public HandlerThread workThread;
    private Handler mainHandler;
    private Handler workHandler;

    private void init() {
        workThread = new HandlerThread("workThread");
        // Started before getLooper, which otherwise returns null for an unstarted thread.
        workThread.start();
        mainHandler = new Handler(Looper.getMainLooper());
        workHandler = new Handler(workThread.getLooper());
    }

    public static ThreadDispatcher getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ThreadDispatcher();
                instance.init();
            }
            return instance;
        }
    }

    public interface Task {
        void run();
    }

    /**
     * Always queued, even from the main thread, so the task runs later in posting order.
     */
    public void postToMain(final Task task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

    /**
     * A single worker thread runs these tasks one at a time in posting order.
     */
    public void postToWork(final Task task) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }

}
