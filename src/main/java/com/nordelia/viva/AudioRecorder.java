/*
 * Captures 8 kHz mono 16-bit microphone audio, turns each sample into one mu-law byte and writes
 * the bytes into the HTTP upload stream that AudioStreamer opens. initialize must run before
 * start, because it creates the AudioRecord and both buffers. start waits for the connection,
 * begins recording and hands the read-encode-write loop to a background thread. stop only clears
 * the recording flag; that thread then closes the stream, reads the server response and releases
 * the recorder.
 */
package com.nordelia.viva;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class AudioRecorder {
    private short[] samples;
    private byte[] encodedBuffer;
    private AudioRecord audioRecord;
    /**
     * Cleared by stop from another thread and read on every pass of the recording loop, hence
     * volatile.
     */
    private volatile boolean recording = false;
    /**
     * Length of both arrays and the number of shorts requested per read.
     */
    private int bufferSize;

    public InputStream start() {

        // Blocks the caller, polling every 10 ms, until AudioStreamer has opened its stream or
        // failed to.
        while(!AudioStreamer.getInstance().isConnected() && AudioStreamer.getInstance().isConnecting()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                AppUtils.log("Start audio recording error: " + ex.getMessage());
            }
        }
        // Reached once connecting has finished; a failed connect leaves isConnected false.
        if (!AudioStreamer.getInstance().isConnected()) {
            AppUtils.log("Start audio recording error: not connected");
            return null;
        }

        // An AudioRecord can be built in an uninitialized state, for example when the microphone
        // cannot be opened, and startRecording would then throw.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            AppUtils.log("getState() != STATE_INITIALIZED");
            return null;
        }

        try {
            audioRecord.startRecording();
        } catch (IllegalStateException ex) {
            AppUtils.log(ex.getMessage());
            return null;
        }

        recording = true;

        // This recording's own connection, for its response after a later start replaced it.
        final HttpURLConnection connection = AudioStreamer.getInstance().getConnection();
        new Thread(new Runnable() { public void run() {
            try {
                // The stream is fetched once when the thread starts, so a later connect does not
                // redirect this loop.
                DataOutputStream os = new DataOutputStream(AudioStreamer.getInstance().getOutputStream());
                while (recording) {
                    // Each pass encodes exactly the samples read, one output byte per sample, so
                    // the upload runs at about 8000 bytes per second.
                    int samplesRead = audioRecord.read(samples, 0 /* offsetInShorts */, bufferSize);
                    for (int i = 0; i < samplesRead; i++) { encodedBuffer[i] = encodeMuLaw(samples[i]); }
                    os.write(encodedBuffer, 0 /* offsetInBytes */, samplesRead);
                }
                // Closing the body ends the POST, and only after that can the response be read.
                os.close();
                AudioStreamer.getInstance().checkResponse(connection);
            } catch (IOException ex) {
                AppUtils.log(ex.getMessage());
            }
            // Runs after the loop ends or after an IOException. audioRecord is null afterwards, so
            // this instance cannot record again.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }}).start();

        return null;
    }

    public void stop(String url) {
        recording = false;
    }

    public void initialize() {
        bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        samples = new short[bufferSize];
        encodedBuffer = new byte[bufferSize];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                /* sampleRateInHz */ 8000,
                /* channelConfig */ AudioFormat.CHANNEL_IN_MONO,
                /* audioFormat */ AudioFormat.ENCODING_PCM_16BIT,
                bufferSize);
    }

    static final int cClip = 32635; // 0x7f7b, 32767 - cBias, 32635

    /**
     * Packs a 16-bit sample into 8 bits: the sign goes in bit 7, a 3-bit exponent in bits 4 to 6
     * and 4 mantissa bits below, and the whole byte is inverted. For sample 0 the biased value is
     * 132, the exponent is 0, the mantissa is (132 >> 3) & 15 = 0, and the result is ~0 = 0xFF.
     * For -32768 the magnitude clips to 32635 and biases to 32767, giving exponent 7, mantissa 15
     * and result 0x00.
     */
    static byte encodeMuLaw(short sample) {
        int value = sample;
        int sign = (value & 32768);
        // get the magnitude of the sample
        if (sign != 0) {
            value = -value;
            sign = 128;
        }
        // clip the magnitude
        if (value > cClip) { value = cClip; }

        // Bias sample
        value += 132;// 0x84;
        short biased = (short) value;

        // find the exponent from the highest set bit
        int exponent = 7;
        // After the bias the value is at least 132, so bit 7 is always set. The loop ends with
        // exponent 0 when the highest set bit is 7, and with 7 when it is 14.
        for (short mask = (short) (biased << 1); exponent > 0 && (mask & 0x8000) == 0; mask <<= 1, exponent--) { }

        // keep 4 bits of mantissa
        int mantissa = (short) (biased >> (exponent + 3)) & 15;

        // OR with exponent and sign and negate
        return (byte) ~(byte) (mantissa | (exponent << 4 | sign));
    }
}
