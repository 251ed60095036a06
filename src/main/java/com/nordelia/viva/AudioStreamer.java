/*
 * Runs audio upload sessions. toggle starts or stops a session, connect opens a streaming HTTP
 * POST of type audio/basic on a worker thread, and AudioRecorder writes encoded audio into that
 * stream until it is stopped. The single shared instance holds the current connection and output
 * stream; the connect thread sets them and the recording thread reads them, so both are volatile.
 * Each recording keeps its own connection reference, and checkResponse clears the shared fields
 * only if they still belong to it, so a session that finishes late leaves a newer one intact.
 */
package com.nordelia.viva;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioStreamer {
    private static AudioStreamer instance = new AudioStreamer();
    private volatile OutputStream outputStream;
    private volatile HttpURLConnection connection;
    private volatile boolean connecting;
    private AudioRecorder recorder;

    /**
     * True while a session is started; read and written only inside the synchronized toggle.
     */
    private boolean running;

    /**
     * Time of the last accepted toggle; any call within 1000 ms of it is ignored. For example,
     * toggles at 0 ms and 600 ms give one start, and one at 1200 ms then stops it.
     */
    private long lastToggleTime = 0;

    public static AudioStreamer getInstance() {
        return instance;
    }

    public void connect(final String url) {
        // The connection is opened off the calling thread because Android forbids network access
        // on the main thread. connection and outputStream are set here and read by the recording
        // thread. The last session's are cleared first, so only the new connection counts.
        connection = null;
        outputStream = null;
        // Set before the thread starts, so a caller that polls isConnecting right after connect
        // returns sees true rather than an old false.
        connecting = true;
        new Thread(new Runnable() { public void run() {
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "audio/basic");

            try {

                URL obj = new URL(url);
                connection = (HttpURLConnection) obj.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                for (Map.Entry<String,String> entry : headers.entrySet()) {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }

                // Setting outputStream last means isConnected turns true only once the request
                // body can be written.
                outputStream = connection.getOutputStream();
            } catch (MalformedURLException ex) {
                AppUtils.log(ex.getMessage());
            } catch (IOException ex) {
                AppUtils.log(ex.getMessage());
            } finally {
                // Cleared on success and on failure alike, which lets AudioRecorder.start stop
                // waiting.
                connecting = false;
            }
        }}).start();
    }

    public synchronized void toggle(final String url) {
        if (System.currentTimeMillis() - lastToggleTime < 1000) {
            return;
        }

        lastToggleTime = System.currentTimeMillis();

        if (!running) {
            AppUtils.log("starting...");
            running = true;
            // A recorder is created only when none is held. The stop branch drops it, so each
            // start after a stop gets a fresh one.
            if (recorder == null) {
                recorder = new AudioRecorder();
                recorder.initialize();
            }

            connect(url);
            // start blocks this synchronized call until the connect thread finishes, then returns
            // and leaves the audio loop on its own thread.
            recorder.start();
            // Without a connection nothing records, so the next toggle starts again.
            running = isConnected();
        } else {
            AppUtils.log("stopping...");
            running = false;
            final AudioRecorder stoppingRecorder = recorder;
            recorder = null;

            // The recorder stops one second later on a timer thread, so audio up to then is still
            // sent.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    stoppingRecorder.stop(url);
                }
            }, 1000);
        }
    }

    /** Completes the given recording's request; a newer session's connection is left as it is. */
    public void checkResponse(HttpURLConnection connection) {
        try {
            // getResponseCode waits for the server's answer to the finished request body.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                AppUtils.log("Post recording returned code: %d", responseCode);
            }
            if (this.connection == connection)
                outputStream = null;
        } catch (Throwable ex) {
            AppUtils.log(ex.getMessage());
        } finally {
            if (this.connection == connection)
                this.connection = null;
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connection != null && outputStream != null;
    }
}
