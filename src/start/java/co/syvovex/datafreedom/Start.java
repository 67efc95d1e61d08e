/*
 * Runs as a JUnit test under Robolectric with native graphics, so drawing yields real pixels. The
 * screen is 360×640 dp at xhdpi, which is 720×1280 px, and the ShadowVpnBuilder shadow is
 * installed. The update server starts before the activity, so the activity's first update check
 * can reach it. await pumps the main looper and hands each started-service intent to one
 * LegacyVPNService controller; print then reads the screen.
 */
package co.syvovex.datafreedom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import co.syvovex.datafreedom.model.Server;
import co.syvovex.datafreedom.service.LegacyVPNService;
import co.syvovex.datafreedom.stubs.ShadowVpnBuilder;
import com.syvovex.ultravpn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric, as a device would: MainActivity from the manifest,
 * the native-library folder pointed at the stand-ins in stubs/native, the update stand-in served,
 * and each service that the app asks for started. Prints what the main screen shows and saves
 * target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowVpnBuilder.class)
public class Start {

    /**
     * Created on the first started-service intent and reused afterwards, so every later intent
     * reaches the same service instance.
     */
    private ServiceController<LegacyVPNService> service;

    @Test
    public void start() throws Exception {
        Process updates = serveUpdates();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // A condition that is never true makes await run the full 3 seconds, giving the update
            // check and any services time to act.
            await(() -> false, 3000);
            print(activity);
        } finally {
            // The server process is killed even when the activity fails to start.
            updates.destroy();
        }
    }

    /**
     * Serves stubs/update at the update address, unless something serves it already.
     */
    public Process serveUpdates() throws Exception {
        Uri address = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.update_url));
        // Python's http.server serves the directory on the host and port taken from update_url.
        // Its output goes to target/update-server.log, so the target folder must already exist.
        Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(address.getPort()),
                "--bind", address.getHost(), "--directory", "stubs/update").redirectErrorStream(true)
                .redirectOutput(new File("target/update-server.log")).start();
        // Polls by connecting, up to 100 tries 100 ms apart, about 10 seconds in all. If another
        // process already listens there, the connect succeeds at once and that process serves.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(address.getHost(), address.getPort())) {
                return server;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("update stand-in did not start");
    }

    /**
     * Runs the main thread and the services that the app starts, until done is true or the time
     * is up; returns done.
     */
    public boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Set on every call, so the service's native-library lookups resolve to stubs/native.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(50)) {
            // Runs the tasks posted to the main looper, such as UpdateManager's replies and
            // LogsAdapter's list changes.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records started services, so each recorded intent is delivered here
            // by hand, every time with start id 1.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service = service == null ? Robolectric.buildService(LegacyVPNService.class).create() : service;
                service.withIntent(intent).startCommand(0, 1);
            }
            // Checked after each round, with 50 ms of real sleep between rounds so background
            // threads can progress. done is read once more for the result.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
        }
    }

    public LegacyVPNService service() {
        return service == null ? null : service.get();
    }

    private void print(MainActivity activity) throws Exception {
        System.out.println("Title:   " + ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar_main)).getTitle());
        System.out.println("Status:  " + ((TextView) activity.findViewById(R.id.txtConnectedStatus)).getText());
        System.out.println("Time:    " + ((TextView) activity.findViewById(R.id.txtTime)).getText());
        Spinner servers = activity.findViewById(R.id.server);
        for (int i = 0; i < servers.getCount(); i++) {
            System.out.println("Server:  " + ((Server) servers.getItemAtPosition(i)).title);
        }
        // Prints null when no toast was shown.
        System.out.println("Toast:   " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog:  " + title.getText() + "\n" + message.getText());
        }
        ViewGroup log = activity.findViewById(R.id.recyclerDrawerView);
        // Only rows the RecyclerView has laid out are children, so a drawer that was never laid
        // out prints no log lines.
        for (int i = 0; i < log.getChildCount(); i++) {
            System.out.println("Log:     " + ((TextView) log.getChildAt(i)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The white fill keeps areas the window leaves unpainted from coming out transparent.
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog lives in its own window outside the decor view, so it is drawn on top, centred
        // on the screen.
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
