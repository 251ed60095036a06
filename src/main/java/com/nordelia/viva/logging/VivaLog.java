package com.nordelia.viva.logging;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

/***
 * A wrapper to gather a string based log in a local file that can be uploaded.
 * Call VivaLog.getInstance().attach(Context) once to enable background writing to the log.
 * Usage:
 * <pre>
 * - VivaLog.logDebug(msg);
 *
 * - VivaLog.logDebug(TAG, msg);
 *
 * - VivaLog.getInstance().logAsync(msg);
 *
 * - VivaLog.getInstance().logFormatted(msg + %d, someInt);
 *
 * - a conditional write: if  (VivaLog.isEnabled(Log.DEBUG)) {
 *                            VivaLog.logDebug(TAG, String.format(msg + %d, someInt));
 *                        }
 *
 * </pre>
 *
 */
public class VivaLog {
    private static VivaLog instance = null;

    private Context appContext = null;

    private VivaLog() {
    }

    // Consider this a singleton
    public static VivaLog getInstance() {
        if (instance == null) {
            instance = new VivaLog();
        }
        return instance;
    }

    public void attach(Context appContext) {
        // Cache a reference to the application context
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Checks which level of logging is enabled. You can use this method
     * before executing a block of code that is only necessary for logging.
     *
     * @param priority the Android log priority
     * @return true if logging is enabled for the priority
     */
    public static boolean isEnabled(int priority) {
        return isEnabled("Viva", priority);
    }

    public static boolean isEnabled(String TAG, int priority) {
        if (priority ==  Log.INFO) {
            return true;
        } else {
            return false;
        }

    }

    public static void logDebug(String message) {

        logDebug("Viva", message);
    }

    public static void logDebug(String TAG, String message) {

        Log.d(TAG, message);
    }

    public void logAsync(String message) {

        logAsync("Viva", message);
    }

    public void logFormatted(String message, Object... args) {

        logAsync(String.format(Locale.UK, message, args));
    }

    private void logAsync(String TAG, String message) {
        if (appContext != null) {
            LogWriteTask task = new LogWriteTask(appContext, TAG, message);
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    public static void writeLog(Context context, String message) {

        writeLog(context, message, Context.MODE_PRIVATE);
    }

    public static void writeLog(Context context, String message, int mode) {
        FileOutputStream outputStream;

        try {
            outputStream = context.openFileOutput("vivalog.txt", mode);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
            bw.append(message);
            bw.newLine();
            bw.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static String readLog(Context context) {
        StringBuilder sb = new StringBuilder("");
        try {
            FileInputStream fis = context.openFileInput("vivalog.txt");
            InputStreamReader isr = new InputStreamReader ( fis ) ;
            BufferedReader br = new BufferedReader( isr ) ;
            String line;
            while (( line = br.readLine()) != null ) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
            fis.close();
        }
        catch (FileNotFoundException e) {
            // no log written yet
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
