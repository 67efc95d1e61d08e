/*
 * Drives MainActivity under Robolectric against an update server process that host.serveUpdates()
 * starts. Launching the activity alone runs a check that shows an "Update!" dialog, and the
 * toolbar's first menu item runs the same check by hand. Waiting is done by polling through
 * host.await, which takes a condition and a timeout in milliseconds. The first test checks the
 * changelog, the stored server data, the config version preference and the server spinner. The
 * second checks that a failed check on launch stays silent while a failed menu check shows a
 * toast.
 */
package co.syvovex.datafreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import co.syvovex.datafreedom.encryption.DataBaseHelper;
import com.syvovex.ultravpn.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Update menu and the check on every resume, against the update stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Supplies await and serveUpdates; JUnit builds a fresh test instance, and so a fresh Start,
     * for each test.
     */
    private final Start host = new Start();

    /**
     * Runs item 0, the Update entry, straight through MenuBuilder without opening the menu as a
     * popup.
     */
    private static void update(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(0), 0);
    }

    /** Waits for an "Update!" dialog other than before. */
    private boolean newDialog(Dialog before, long millis) throws InterruptedException {
        // The condition is polled until it holds or millis pass, so false means timeout. Comparing
        // by identity with before lets a caller wait for a second dialog while the first one still
        // counts as latest; null accepts any matching dialog.
        return host.await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView title = latest.findViewById(androidx.appcompat.R.id.alertTitle);
            return latest != before && "Update!".equals(title.getText().toString());
        }, millis);
    }

    @Test
    public void updateShowsChangelogAndStoresNewServers() throws Exception {
        // The finally block destroys this process so that no server answers later tests, which the
        // unreachable-server test expects.
        Process server = host.serveUpdates();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // No click comes first: launching the activity must bring up the dialog within 15
            // seconds.
            assertTrue(newDialog(null, 15000));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView message = dialog.findViewById(android.R.id.message);
            assertTrue(message.getText().toString().endsWith("Two servers on this machine."));
            // The negative button declines, yet the database must still hold server data starting
            // with the checked prefix.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
            assertTrue(db.getServerData().startsWith("fvH/"));

            update(controller.get());
            // Must be a dialog other than the declined one.
            assertTrue(newDialog(dialog, 15000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-looper work queued by the positive button, including the toast, before
            // the asserts read it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Update Success", ShadowToast.getTextOfLatestToast());
            assertEquals("2", App.getDefaultSharedPreferences().getString("CurrentConfigVersion", ""));
            // After accepting, the stored data equals update.json byte for byte, and the version
            // preference reads "2".
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/update/update.json"))), db.getServerData());
            Spinner servers = controller.get().findViewById(R.id.server);
            // The spinner is refilled from the new data and lists its two servers.
            assertEquals(2, servers.getCount());

            Dialog last = ShadowDialog.getLatestDialog();
            update(controller.get());
            // With version 2 installed, another menu check must show no new dialog within two
            // seconds.
            assertFalse(newDialog(last, 2000));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void unreachableServerReachesTheUserOnlyFromTheMenu() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String startToast = ShadowToast.getTextOfLatestToast();
        // The condition is never true, so this only lets a second pass for any check started on
        // launch.
        host.await(() -> false, 1000);
        // Identity with the toast recorded at launch means the failed launch check showed no
        // toast.
        assertSame(startToast, ShadowToast.getTextOfLatestToast());

        update(activity);
        // The menu check must raise a different toast within 15 seconds, and that toast must begin
        // with "Update failed".
        assertTrue(host.await(() -> ShadowToast.getTextOfLatestToast() != startToast, 15000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Update failed"));
    }
}
