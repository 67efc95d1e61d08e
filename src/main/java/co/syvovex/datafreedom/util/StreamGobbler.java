/*
 * Reads an input stream line by line on its own thread and passes each line to an optional
 * listener on that thread. Reading ends at end of stream, on the first exception (which is
 * swallowed), or once setInterrupted(true) is seen before the next read, and the reader is closed
 * in every case.
 */
package co.syvovex.datafreedom.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGobbler extends Thread {
    private final BufferedReader reader;
    private final OnResultListener listener;
    private volatile boolean isInterrupted;
    public void setInterrupted(boolean interrupted) {
        isInterrupted = interrupted;
    }
    public interface OnResultListener {
        void onResult(String result);
    }

    public StreamGobbler(InputStream inputStream, OnResultListener listener) {
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            String line;
            // The flag is checked only between lines, so a readLine blocked waiting for input is
            // not woken by it.
            while (!isInterrupted && (line = reader.readLine()) != null) {
                if (listener != null) {
                    listener.onResult(line);
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }
}
