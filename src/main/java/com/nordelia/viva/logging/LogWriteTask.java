/*
 * Background task that appends one timestamped "tag: message" line to vivalog.txt and then caps
 * the file's size. VivaLog.logAsync runs each task on the serial executor, so the append and
 * rotation of one task never interleave with other tasks queued that way.
 */
package com.nordelia.viva.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogWriteTask extends AsyncTask<Object, Object, Object> {

    private Context context;
    private String tag;
    private String message;

    public LogWriteTask(Context context, String tag, String message) {
        this.context = context;
        this.tag = tag;
        this.message = message;

    }

    @Override
    protected Object doInBackground(Object[] objects) {

        String timestamp = formatTimestamp(new Date());
        String logLine =timestamp + ": " + tag + ": " + message;
        VivaLog.writeLog(context, logLine, Context.MODE_APPEND);

        File fileCheck = new File(context.getFilesDir(), "vivalog.txt");
        long fileSize = fileCheck.length();

        // Rotation: past 2,000,000 bytes the text is read back, cut to its last 1,000,000
        // characters and rewritten in private mode, which replaces the file, so a 2,100,000-byte
        // log keeps only its newest tail.
        if (fileSize > 2000000) {
            // Keep only the last part of the log, do a rotation
            String readBack = VivaLog.readLog(context);
            if (readBack.length() > 1000000) {
                readBack = readBack.substring(readBack.length() - 1000000);
            }
            VivaLog.writeLog(context, readBack);
            if  (VivaLog.isEnabled(Log.DEBUG)) {
                Log.d("Viva", "Logging file truncated");
            }
        }

        return null;
    }

    private String formatTimestamp(Date date) {
        if (date == null) {
            return "null";
        }
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; UK month
        // names and Oslo time are fixed regardless of device settings.
        SimpleDateFormat fmt = new SimpleDateFormat("dd. MMM yyyy HH:mm:ss.SSS", Locale.UK);
        fmt.setTimeZone(TimeZone.getTimeZone("Europe/Oslo"));
        String output = fmt.format(date);
        return output;
    }
}
