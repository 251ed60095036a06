/*
 * Uploads the tail of the local log file. startUpload logs the request and starts the service with
 * the wanted size as an intent extra; onStartCommand stores that size in a field before handing on
 * to the base class, and doWork reads the whole log, clamps the size and sends the last part
 * through LogRequest.
 */
package com.nordelia.viva.logging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.nordelia.viva.REST.LogRequest;
import com.nordelia.viva.ThreadedService;

import java.io.File;

/***
 * A ThreadedService that sends the local log to the log server.
 */
public class VivaLogUploadService extends ThreadedService {

    /**
     * Export size from the last start command; 0 ends up as the 1,000,000 minimum after clamping.
     */
    private int size = 0;

    public static void startUpload(Context context) {
        startUpload(context, 0);
    }

    public static void startUpload(Context context, int exportSize) {
        if  (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("VivaLogUploadService startService");
        }
        Intent i= new Intent(context, VivaLogUploadService.class);
        i.putExtra("size", exportSize);
        context.startService(i);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        size = intent.getIntExtra("size", 0);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void doWork() {
        if  (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logAsync("VivaLogUploadService backgroundWork");
        }
        if (VivaLog.isEnabled(Log.INFO)) {
            File file = new File(getApplicationContext().getFilesDir(), "vivalog.txt");
            VivaLog.getInstance().logFormatted("File length: %d", file.length());
        }
        String lines = VivaLog.readLog(getApplicationContext());

        int maxLength = 1800000;
        int minLength = 1000000;
        // The size is clamped to 1,000,000 to 1,800,000 characters: 0 becomes 1,000,000, 5,000,000
        // becomes 1,800,000 and 1,200,000 stays. Only the last that many characters are sent, so
        // the newest entries survive.
        int adjusted_size = Math.min( Math.max(size,minLength), maxLength);
        if (VivaLog.isEnabled(Log.INFO)) {
            VivaLog.getInstance().logFormatted("override size: %d, size %d, log length %d", size, adjusted_size, lines.length());
        }
        if (lines.length() > adjusted_size) {
            lines =  lines.substring(lines.length()-adjusted_size);
        }

        // An empty or missing log sends no request.
        if (lines.length() > 0) {
            LogRequest request = new LogRequest(getApplicationContext());
            request.sendLog(lines);
        }
    }
}
