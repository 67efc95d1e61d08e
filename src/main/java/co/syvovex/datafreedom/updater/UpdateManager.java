/*
 * Runs a one-shot update check. checkUpdate downloads the document on a new thread, compares its
 * Version with the CurrentConfigVersion preference, and posts the verdict to the main looper, so
 * every Listener call runs on the main thread. initDef seeds the database row that holds the
 * server data and leaves an existing row alone.
 */
package co.syvovex.datafreedom.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import co.syvovex.datafreedom.encryption.DataBaseHelper;
import com.syvovex.ultravpn.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Keeps the default server data and asks the update address for a newer server list. The document
 * there is a JSON object with "Version", "Changelog" and the "Servers" array.
 */
public class UpdateManager {

    public interface Listener {
        /**
         * Exceptions thrown here are caught in checkUpdate and routed through fail, just like a
         * download error.
         */
        void onUpdateAvailable(String changelog, String data, JSONObject obj) throws Exception;
        void onUpdateUnavailable() throws Exception;
        void onException(String error);
    }

    private final Context context;
    private final Listener listener;
    private final SharedPreferences sp;
    private final DataBaseHelper db;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context, Listener listener, SharedPreferences sp) {
        this.context = context;
        this.listener = listener;
        this.sp = sp;
        this.db = new DataBaseHelper(context);
    }

    /**
     * Stores def, as given, as the server data when none is stored yet.
     */
    public void initDef(String def) {
        // Only an absent row is seeded, so data already stored under "1" is not replaced by the
        // default here.
        if (db.getServerData() == null) {
            db.updateData("1", def);
        }
    }

    /**
     * Fetches the document off the main thread and answers on it. A failure reaches onException
     * only when the user asked.
     */
    public void checkUpdate(final boolean userTriggered) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String data = fetch(context.getString(R.string.update_url));
                    final JSONObject obj = new JSONObject(data);
                    // A missing Version throws and lands in the outer catch. With no stored
                    // version the comparison is against "", so any other Version counts as newer.
                    final boolean newer = !obj.getString("Version").equals(sp.getString("CurrentConfigVersion", ""));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (newer) {
                                    listener.onUpdateAvailable(obj.optString("Changelog"), data, obj);
                                } else {
                                    listener.onUpdateUnavailable();
                                }
                            } catch (Exception e) {
                                fail(e, userTriggered);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Failures are posted as well, so onException also arrives on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fail(e, userTriggered);
                        }
                    });
                }
            }
        }).start();
    }

    private void fail(Exception e, boolean userTriggered) {
        // Checks that were not started by the user fail silently. A user-started check hears
        // "Update failed: " followed by the exception's toString.
        if (userTriggered) {
            listener.onException("Update failed: " + e);
        }
    }

    private static String fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Both timeouts are 10 seconds. A dead host fails after about 10 s to connect; a stalled
        // read fails after 10 s without data.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // An HTTP error status makes getInputStream throw, and the check then ends in fail.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 only after the stream ends, so multibyte characters
            // split across buffer reads stay intact.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
