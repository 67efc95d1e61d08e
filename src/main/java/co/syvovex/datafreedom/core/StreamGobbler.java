/*
 * Reads an input stream line by line on its own thread until the stream ends or a read fails, then
 * closes the reader. Each line is appended to a list or passed to a callback, depending on which
 * constructor was used.
 */
package co.syvovex.datafreedom.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamGobbler extends Thread {
     private OnLineListener listener;
     private List<String> writer;
    private final BufferedReader reader;

    public StreamGobbler(InputStream stream, OnLineListener listener) {
        // InputStreamReader without a charset decodes with the platform default charset.
        reader = new BufferedReader(new InputStreamReader(stream));
        this.listener = listener;
    }

    public StreamGobbler(InputStream stream, List<String> writer) {
        reader = new BufferedReader(new InputStreamReader(stream));
        this.writer = writer;
    }

    public interface OnLineListener {
        public void onLine(String line);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // readLine returns null at end of stream, for example when the process writing to
                // it exits.
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Each constructor sets only one of writer and listener, so each line goes to
                // exactly one sink.
                if (writer != null) {
                    writer.add(line);
                }

                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException e) {
        } finally {
            // The reader is closed even after an IOException, and a failure to close is ignored.
            try {
                reader.close();
            } catch (IOException e) {}
        }
    }
}
