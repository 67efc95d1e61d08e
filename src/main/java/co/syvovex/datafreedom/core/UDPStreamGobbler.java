/*
 * Forwards each line read from a stream to a result callback, on a background thread. It stops
 * when the stream ends, when a read throws, or when the interrupted flag is set, and closes the
 * reader on the way out.
 */
package co.syvovex.datafreedom.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UDPStreamGobbler extends Thread {
     private boolean isInterrupted;
     private final OnResultListener listener;
     private final BufferedReader reader;

    public void setInterrupted(boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }

    public UDPStreamGobbler(InputStream stream, OnResultListener listener) {
        reader = new BufferedReader(new InputStreamReader(stream));
        this.listener = listener;
    }

    public interface OnResultListener {
        public void onResult(String result);
    }

    @Override
    public void run() {
        try {
            // The flag is checked only between reads, so a read that is blocked still finishes
            // before the loop sees the flag.
            while (!isInterrupted) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if(listener !=null){
                    listener.onResult(line);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }
}
