/*
 * Each test builds MainActivity under Robolectric, drives it through clicks, iStatus calls and
 * looper idling, then checks views, dialogs, toasts, started intents and logs. Tests that need
 * servers write the sample update document into the database first; the others run on the default
 * server data.
 */
package co.syvovex.datafreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import co.syvovex.datafreedom.encryption.DataBaseHelper;
import co.syvovex.datafreedom.logger.iStatus;
import co.syvovex.datafreedom.model.Server;
import co.syvovex.datafreedom.service.LegacyVPNService;
import com.google.android.gms.ads.AdView;
import com.syvovex.ultravpn.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, its server list, log drawer, back dialog and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Both are static and outlive a single test, so each test starts with the service not
        // running and an empty log.
        LegacyVPNService.isRunning = false;
        iStatus.deleteLog();
    }

    private static MainActivity start() {
        // Returns an activity that is created, resumed and visible, so its views and start-up
        // dialog are live.
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper before the test looks at the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void storeServers() throws Exception {
        // Written before any activity starts, so initDef finds row "1" present and keeps this
        // document instead of the default.
        new DataBaseHelper(RuntimeEnvironment.getApplication())
                .updateData("1", new String(Files.readAllBytes(Paths.get("stubs/update/update.json"))));
    }

    @Test
    public void startShowsMainScreenAndTelegramDialog() {
        MainActivity activity = start();
        assertEquals("Data Freedom", ((Toolbar) activity.findViewById(R.id.toolbar_main)).getTitle().toString());
        assertNotNull(activity.findViewById(R.id.server));
        assertNotNull(activity.findViewById(R.id.txtConnectedStatus));
        assertNotNull(activity.findViewById(R.id.txtTime));
        assertEquals("CONNECT", ((Button) activity.findViewById(R.id.connect)).getText().toString());

        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Join Us On Telegram?", title.getText().toString());
        // The positive button of the start-up dialog must launch an ACTION_VIEW intent for the
        // group link.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/example_group", view.getData().toString());
    }

    @Test
    public void bannerAndAppOpenAdAreRequested() {
        MainActivity activity = start();
        ViewGroup banner = activity.findViewById(R.id.xAdView);
        // The banner must be the first child of the xAdView container. Both ad requests are proved
        // only through messages under the "Ads" log tag.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith("banner requested")));
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith("app open ad requested")));
    }

    @Test
    public void encodedDefaultLeavesListEmptyWithToast() {
        Spinner servers = start().findViewById(R.id.server);
        // Without stored servers the default data does not parse as a JSON object. The spinner
        // stays empty and the toast carries the org.json error.
        assertEquals(0, servers.getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot be converted to JSONObject"));
    }

    @Test
    public void storedServersAreListedAndPositionRestored() throws Exception {
        storeServers();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Spinner servers = first.get().findViewById(R.id.server);
        // The stored document lists two servers, and the second is titled Local B.
        assertEquals(2, servers.getCount());
        assertEquals("Local B", ((Server) servers.getItemAtPosition(1)).title);
        servers.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the first activity and starting a new one checks that the chosen position
        // survives into a fresh instance. The database is shared, so both activities list the same
        // servers.
        first.pause().stop().destroy();

        Spinner again = start().findViewById(R.id.server);
        assertEquals(1, again.getSelectedItemPosition());
        assertEquals("Local B", ((TextView) again.getSelectedView()).getText().toString());
    }

    @Test
    public void logDrawerShowsRenderedLinesAndStatus() throws Exception {
        storeServers();
        MainActivity activity = start();
        // Logged after start, so the line reaches the adapter through newLog rather than the
        // initial copy. The idle runs the posted insert.
        iStatus.logInfo("<font color='green'><strong>UDP Connected Successfully</strong></font>");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView drawer = activity.findViewById(R.id.recyclerDrawerView);
        // The drawer is laid out by hand at 600 by 1000 px so that the RecyclerView creates a row
        // to read.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 1000);
        Spanned line = (Spanned) ((TextView) drawer.getChildAt(0)).getText();
        assertEquals("UDP Connected Successfully", line.toString());
        // The font colour becomes one ForegroundColorSpan and strong becomes a bold StyleSpan,
        // with the tags gone from the text.
        assertEquals(1, line.getSpans(0, line.length(), ForegroundColorSpan.class).length);
        assertEquals(Typeface.BOLD, line.getSpans(0, line.length(), StyleSpan.class)[0].getStyle());

        // CONECTADO maps to LEVEL_CONNECTED, and the status view must show the message, not the
        // state name.
        iStatus.updateStateString("CONECTADO", "Connected");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", ((TextView) activity.findViewById(R.id.txtConnectedStatus)).getText().toString());

        LegacyVPNService.isRunning = true;
        activity.findViewById(R.id.connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the count is checked. getItemCount gives 0 both when the lines are cleared and when
        // the level is below LEVEL_INFO.
        assertEquals(0, drawer.getAdapter().getItemCount());
    }

    @Test
    public void backAsksToMinimizeOrExit() {
        MainActivity activity = start();
        activity.onBackPressed();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Do you want to minimize or exit?", message.getText().toString());
        // The neutral button neither finishes the activity nor starts another one.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        // The negative button starts an intent with the home category.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
