/*
 * Fetches the body of a URL with an HTTP GET on a background thread and posts it to an Android
 * Handler. asyncGetIp wraps an IP callable in a FutureTask. The task's done() hook reads the
 * result and sends it as a Message with a fixed what code. IP opens the connection, requires
 * status 200 and reads the body through the outer instance's convertInputStreamToString. Failures,
 * including other statuses, reach done() as exceptions from get() and are only printed, so the
 * handler then gets no message.
 */
package com.aliyun.sls.android.sdk.i;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class IPService {
    /**
     * Holds only the most recently started task; a new call overwrites it while earlier tasks keep
     * running.
     */
    private FutureTask<String> futureTask;
    private static IPService instance;

    private IPService() {
    }

    public static IPService getInstance() {
        if(null==instance) {
            instance = new IPService();
        }
        return instance;
    }

    public void asyncGetIp(String url, final Handler handler) {
        // Each call builds a new single-thread executor, shut down once the task is handed to it,
        // and replaces futureTask with the new task.
        ExecutorService service = Executors.newSingleThreadExecutor();
        IP callableFetcher = new IP(url);
        futureTask = new FutureTask<String>(callableFetcher) {
            @Override
            protected void done() {
                try {
                    // On failure get() throws an ExecutionException wrapping the call's exception,
                    // which skips sending the message.
                    String content = get();
                    if (handler != null){
                        // Message.obtain(handler) sets the target, so sendToTarget delivers the
                        // body on the handler's own thread.
                        Message m = Message.obtain(handler);
                        m.what = 1530101;
                        m.obj = content;
                        m.sendToTarget();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        service.execute(futureTask);
        service.shutdown();
    }

    /**
     * Reads line by line with the default charset and joins lines with no separator, so "a\nb"
     * becomes "ab"; an empty body gives "".
     */
    private String convertInputStreamToString(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        String body = "";
        while ((line = bufferedReader.readLine()) != null) {
            body += line;
        }
        if (is != null) {
            is.close();
        }
        return body;
    }

    public class IP implements Callable<String> {
        private String uri = null;

        public IP(String url) {
            this.uri = url;
        }

        @Override
        public String call() throws Exception {
            try {
                URL postUrl = new URL(uri);
                HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
                connection.setRequestMethod("GET");
                // Only the connect timeout is set here; no read timeout is set.
                connection.setConnectTimeout(15 * 1000);
                int status = connection.getResponseCode();
                // Any other status, including other 2xx codes, becomes an exception, so 204 gives
                // "statusCode : 204".
                if (status == 200) {
                    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                    return  convertInputStreamToString(input);
                } else {
                    throw new Exception("statusCode : "+status);
                }
            }
            catch(Exception e) {
                throw e;
            }
        }
    }
}
