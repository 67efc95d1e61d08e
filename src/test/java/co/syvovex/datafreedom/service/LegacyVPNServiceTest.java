/*
 * Runs MainActivity and LegacyVPNService under Robolectric, with ShadowVpnBuilder recording each
 * tunnel's addresses, routes, DNS servers and descriptor. setUp seeds the database with
 * update.json as config version "1". The connect helper then goes through the connect button, the
 * confirm dialog and the VPN permission prompt. From there the tests drive settings, restarts,
 * client output lines, connectivity broadcasts, revocation and session time. State names reach the
 * tests through an iStatus listener registered per test. Client processes are found among this
 * JVM's descendant processes.
 */
package co.syvovex.datafreedom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import co.syvovex.datafreedom.MainActivity;
import co.syvovex.datafreedom.Start;
import co.syvovex.datafreedom.encryption.DataBaseHelper;
import co.syvovex.datafreedom.logger.iStatus;
import co.syvovex.datafreedom.stubs.ShadowVpnBuilder;
import com.syvovex.ultravpn.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, connect, disconnect, the client's output, device state, session time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class LegacyVPNServiceTest {

    private final Start host = new Start();
    private final List<String> states = new ArrayList<>();
    /**
     * Records only the state name of each callback, in order; tests clear the list before each
     * phase they check.
     */
    private final iStatus.StateListener stateListener = (state, message, resId, level, intent) -> states.add(state);
    private MainActivity activity;
    private TextView status;

    @Before
    public void setUp() throws Exception {
        // isRunning is static and the fatal-output test leaves it set, so each test starts from
        // false.
        LegacyVPNService.isRunning = false;
        iStatus.addStateListener(stateListener);
        // Seeds the server list before any activity starts, so every test connects with the same
        // data.
        new DataBaseHelper(RuntimeEnvironment.getApplication())
                .updateData("1", new String(Files.readAllBytes(Paths.get("stubs/update/update.json"))));
    }

    @After
    public void tearDown() {
        // iStatus listeners are registered statically, so a list left registered would keep
        // collecting states from later tests.
        iStatus.removeStateListener(stateListener);
        if (host.service() != null) {
            // Takes down any tunnel still up so that its descriptor and processes do not outlive
            // the test.
            host.service().disconnectTunnel();
        }
    }

    private void startActivity() {
        // visible() attaches the window; status is the text that the tests poll for "Connected"
        // and "Disconnected".
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        status = activity.findViewById(R.id.txtConnectedStatus);
    }

    private void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the main-looper work queued by the click so that its effects are in place before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() throws Exception {
        activity.findViewById(R.id.connect).performClick();
        clickButton(DialogInterface.BUTTON_POSITIVE);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the VPN permission intent, which was started for a result, with RESULT_OK as a
        // granting user would.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
        assertTrue(host.await(() -> "Connected".equals(status.getText().toString()), 15000));
    }

    private static long ip(String address) {
        long value = 0;
        for (String part : address.split("\\.")) {
            value = value * 256 + Integer.parseInt(part);
        }
        return value;
    }

    private static boolean routed(List<String> routes, String address) {
        for (String route : routes) {
            int length = Integer.parseInt(route.split("/")[1]);
            if (ip(route.split("/")[0]) >> (32 - length) == ip(address) >> (32 - length)) {
                return true;
            }
        }
        return false;
    }

    /** Bytes that the process has written and no one has read yet, through its own end of the pipe. */
    private static int unread(Process process) {
        try (FileInputStream output = new FileInputStream("/proc/" + process.pid() + "/fd/1")) {
            return output.available();
        } catch (Exception ended) {
            // Also returned once the process has exited and its /proc entry is gone, so a wait for
            // 0 keeps waiting.
            return -1;
        }
    }

    private static boolean standInsRunning() {
        // Any descendant of this JVM whose command line contains ".so" counts; a missing command
        // line is treated as empty.
        return ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains(".so"));
    }

    private JSONObject clientConfig() throws Exception {
        // Reads the client configuration that the service writes into the app's files directory.
        return new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "config.json").toPath())));
    }

    @Test
    public void connectThenSettingsThenStartAgainAndDisconnect() throws Exception {
        startActivity();
        connect();
        JSONObject serverSpeeds = clientConfig();
        // Before any settings change the client gets 10 up and 50 down.
        assertEquals(10, serverSpeeds.getInt("up_mbps"));
        assertEquals(50, serverSpeeds.getInt("down_mbps"));
        Process tun2socks = host.service().mTun;
        File socket = new File(activity.getFilesDir(), "sock_path");
        // Waits until the socket file exists and tun2socks's stdout pipe holds no unread bytes.
        assertTrue(host.await(() -> socket.exists() && unread(tun2socks) == 0, 5000));
        // Kept so that its descriptor can be checked once the restart has replaced it.
        ShadowVpnBuilder first = ShadowVpnBuilder.last;

        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(1), 0);
        ArrayList<View> fields = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(fields, "100", View.FIND_VIEWS_WITH_TEXT);
        ((TextView) fields.get(0)).setText("30");
        ((TextView) fields.get(1)).setText("60");
        clickButton(DialogInterface.BUTTON_POSITIVE);

        // A START sent while connected must build a new tunnel. It must also close the first
        // tunnel's descriptor and end the old tun2socks process.
        activity.startService(new Intent(activity, LegacyVPNService.class).setAction("START"));
        assertTrue(host.await(() -> ShadowVpnBuilder.last != first && "Connected".equals(status.getText().toString()), 15000));
        assertFalse(first.tun.getFileDescriptor().valid());
        assertFalse(tun2socks.isAlive());
        JSONObject config = clientConfig();
        // The new config takes the server, auth and obfs values from update.json and the speeds
        // from the settings.
        assertEquals("127.0.0.1:20000-50000", config.getString("server"));
        assertEquals("secret-a", config.getString("auth_str"));
        assertEquals("obfs-a", config.getString("obfs"));
        assertEquals(30, config.getInt("up_mbps"));
        assertEquals(60, config.getInt("down_mbps"));
        ShadowVpnBuilder device = ShadowVpnBuilder.last;
        // The tunnel's own address, which must not be routed back into the tunnel.
        String subnet = device.addresses.get(0).split("/")[0];
        assertEquals(List.of("8.8.8.8", "8.8.4.4"), device.dnsServers);
        assertTrue(routed(device.routes, "1.1.1.1"));
        assertTrue(routed(device.routes, "11.0.0.1"));
        // These are the same kinds of exclusions as in NetworkSpaceTest: private ranges, loopback,
        // both DNS servers and the tunnel subnet.
        for (String excluded : new String[]{"10.1.2.3", "127.0.0.1", "8.8.8.8", "8.8.4.4", subnet}) {
            assertFalse(excluded, routed(device.routes, excluded));
        }
        // The server picker stays locked while connected and is enabled again after disconnecting.
        assertFalse(activity.findViewById(R.id.server).isEnabled());
        assertTrue(standInsRunning());

        // Pressing connect while connected disconnects; all client processes must be gone within
        // 10 seconds.
        activity.findViewById(R.id.connect).performClick();
        assertTrue(host.await(() -> "Disconnected".equals(status.getText().toString()) && !standInsRunning(), 10000));
        assertTrue(activity.findViewById(R.id.server).isEnabled());
        assertFalse(device.tun.getFileDescriptor().valid());
    }

    @Test
    public void clientOutputStopsReconnectsOrOnlyLogs() throws Exception {
        startActivity();
        connect();
        LegacyVPNService service = host.service();
        states.clear();
        // These two output lines only log: no state is emitted and isRunning stays true.
        service.onResultListener.onResult("Connection to server lost");
        service.onResultListener.onResult("handshake did not complete in time");
        assertTrue(states.isEmpty());
        assertTrue(LegacyVPNService.isRunning);

        service.onResultListener.onResult("no recent network activity");
        // This line makes the service drop and retry, and the connection must come back within 15
        // seconds.
        assertEquals(List.of("DESCONECTADO", "RECONECTANDO"), states);
        assertTrue(host.await(() -> "Connected".equals(status.getText().toString()), 15000));

        for (String fatal : new String[]{"Failed to parse client configuration", "auth error", "too many connections"}) {
            // Set again each round because the previous fatal line cleared it.
            LegacyVPNService.isRunning = true;
            states.clear();
            service.onResultListener.onResult(fatal);
            // Each fatal line emits only DESCONECTADO; the line itself serves as the assert
            // message.
            assertEquals(fatal, List.of("DESCONECTADO"), states);
            assertFalse(fatal, LegacyVPNService.isRunning);
        }
    }

    @Test
    public void deviceStateReconnectsWhenTheNetworkComesBack() throws Exception {
        startActivity();
        connect();
        states.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A connectivity broadcast without EXTRA_NO_CONNECTIVITY while connected changes nothing.
        assertTrue(states.isEmpty());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Loss followed by return produces exactly one disconnect and one reconnect.
        assertEquals(List.of("DESCONECTADO", "RECONECTANDO"), states);

        assertTrue(host.await(() -> "Connected".equals(status.getText().toString()), 15000));
        host.service().onRevoke();
        // Robolectric's stopSelf only records the stop, so onDestroy is called by hand to run the
        // teardown.
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        host.service().onDestroy();
        assertTrue(host.await(() -> !standInsRunning(), 5000));
        assertFalse(ShadowVpnBuilder.last.tun.getFileDescriptor().valid());
    }

    @Test
    public void tun2socksThatCannotStartTakesTheTunnelDown() throws Exception {
        LegacyVPNService service = Robolectric.buildService(LegacyVPNService.class).create().get();
        states.clear();
        // A fresh, empty directory gives tun2socks nothing to start from, while establishVpn still
        // succeeds through ShadowVpnBuilder.
        service.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("empty").toString();
        assertTrue(service.establishVpn());
        service.connectTunnel();
        assertFalse(ShadowVpnBuilder.last.tun.getFileDescriptor().valid());
        // When tun2socks fails, connectTunnel must close the tunnel and end in DESCONECTADO.
        assertEquals("DESCONECTADO", states.get(states.size() - 1));
    }

    @Test
    public void sessionTimeCountsDownAndExpires() throws Exception {
        startActivity();
        connect();
        TextView time = activity.findViewById(R.id.txtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of looper time off ten minutes reads 00:09:55; the prefix allows 50 to 59.
        assertTrue(time.getText().toString().startsWith("00:09:5"));

        // Ten more minutes run past the end of the session: a "Time expired!" toast, isRunning
        // cleared and status "Disconnected".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Time expired!"));
        assertFalse(LegacyVPNService.isRunning);
        assertEquals("Disconnected", status.getText().toString());
    }
}
