/*
 * Runs an Android VPN that carries device traffic through a UDP tunnel client and a native
 * tun2socks process. A START intent launches a UdpThread, whose output lines arrive in
 * onResultListener. When a line reports "running", establishVpn builds the tun interface and
 * connectTunnel starts libtun2socks, passes it the tun descriptor over a filesystem local socket
 * and starts a countdown timer. Lost-activity lines trigger reconnectVpn, while configuration,
 * authentication and connection-limit errors stop the tunnel. disconnectTunnel is the shared
 * teardown for STOP, restart, timer expiry and destroy, and status updates reach registered
 * listeners on the main thread through m_Handler.
 */
package co.syvovex.datafreedom.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import co.syvovex.datafreedom.App;
import co.syvovex.datafreedom.core.CIDRIP;
import co.syvovex.datafreedom.core.DeviceStateReceiver;
import co.syvovex.datafreedom.core.NetworkSpace;
import co.syvovex.datafreedom.core.Pdnsd;
import co.syvovex.datafreedom.core.Tun2Socks;
import co.syvovex.datafreedom.core.UDPStreamGobbler;
import co.syvovex.datafreedom.core.UdpThread;
import co.syvovex.datafreedom.core.iConfig;
import co.syvovex.datafreedom.logger.iStatus;
import co.syvovex.datafreedom.util.StreamGobbler;
import co.syvovex.datafreedom.util.TimerUtils;
import co.syvovex.datafreedom.util.VpnUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LegacyVPNService extends VpnService {


    public static final String COUNTDOWN_BR = "your_package_name.countdown_br";

    /**
     * One Intent is reused for every countdown broadcast; each timer tick overwrites its
     * "countdown" extra before sending it again.
     */
    Intent countdownIntent = new Intent(COUNTDOWN_BR);

    /**
     * The map serves as a concurrent set: listeners are its keys and the value is never read. It
     * is static, so registrations are shared by every instance of the service.
     */
    private static ConcurrentHashMap<StatusChangeListener, Object> m_OnStatusChangedListeners = new ConcurrentHashMap<>();

    /**
     * Registering a listener that is already present leaves the single existing entry unchanged.
     */
    public static void addOnStatusChangedListener(StatusChangeListener onStatusChangedListener) {
        if (!m_OnStatusChangedListeners.containsKey(onStatusChangedListener)) {
            m_OnStatusChangedListeners.put(onStatusChangedListener, 1);
        }
    }

    public static void removeOnStatusChangedListener(StatusChangeListener onStatusChangedListener) {
        if (m_OnStatusChangedListeners.containsKey(onStatusChangedListener)) {
            m_OnStatusChangedListeners.remove(onStatusChangedListener);
        }
    }

    public interface StatusChangeListener {
        void onStatusChanged(int status);
        void onLog(String log);
    }

    /**
     * Set to true when a start or reconnect begins and to false at the top of disconnectTunnel.
     */
    public static boolean isRunning = false;


    /**
     * Hands the text to each registered listener's onLog, on the thread of m_Handler rather than
     * the caller's thread.
     */
    private void auth_stats(final String status){
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<StatusChangeListener, Object> entry : m_OnStatusChangedListeners.entrySet()) {
                    entry.getKey().onLog(status);
                }
            }
        });
    }
    /**
     * Sends each message both to standard output and to the app's iStatus log.
     */
    private void log(String s)
    {
        System.out.println(s);
        iStatus.logInfo(s);
    }

    /**
     * Posts the delivery to m_Handler, so listeners run on the main thread even when this is
     * called from the UDP client's output callback.
     */
    private void onStatusChanged(final int status) {

        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<StatusChangeListener, Object> entry : m_OnStatusChangedListeners.entrySet()) {
                    entry.getKey().onStatusChanged(status);
                }
            }
        });
    }

    private DeviceStateReceiver mDeviceStateReceiver;
    /**
     * Non-null only while a tun interface is established; connectTunnel requires it and
     * disconnectTunnel closes it.
     */
    private ParcelFileDescriptor tunFd;
    private SharedPreferences sp;
    private iConfig config;

    private UdpThread mUdpThread;
    /**
     * The same value is passed to the VPN builder and to tun2socks as --tunmtu, so the two ends
     * agree on packet size.
     */
    private int mMtu = 1500;
    protected Process mTun;
    protected Thread mFdThread;
    private Tun2Socks mTun2Socks;
    private Pdnsd mPdnsd;
    private Thread mVpnThread;
    private Thread mPolipoThread;
    /**
     * Picked in establishVpn and read by connectTunnel for the tun2socks interface address, so
     * connectTunnel depends on establishVpn having run first.
     */
    private VpnUtils.PrivateAddress mPrivateAddress;
    private NetworkSpace mRoutes;
    private String serverAddr;
    private Inet4Address inet4Address;
    private TimerUtils mTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = App.getDefaultSharedPreferences();
        config = new iConfig();
        // When the countdown expires the whole tunnel is stopped; each millisecond update is
        // broadcast to the rest of the app.
        mTimer = new TimerUtils(this, new TimerUtils.Listener() {
            @Override
            public void onUpdate(String value) {
            }

            @Override
            public void onUpdate(long millis) {
                countdownIntent.putExtra("countdown", millis);
                sendBroadcast(countdownIntent);
            }

            @Override
            public void onExpire() {
                handleStop();
            }
        });
        // Registered once per service creation and unregistered in onDestroy.
        registerDeviceStateReceiver();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent.getAction();
        // Actions are matched exactly; an unrecognised action does nothing and still returns
        // START_NOT_STICKY.
        if (command.equals("START")) {
            // A second START tears down the running UDP client, tun interface and tun2socks before
            // starting again, instead of adding another one.
            if(mUdpThread != null){
                disconnectTunnel();
            }
            isRunning = true;
            iStatus.updateStateString("INICIANDO", "Connecting...");
            iStatus.logInfo("Connecting...");
            // Everything that follows a start is driven by the lines the UDP client reports to
            // onResultListener.
            mUdpThread = new UdpThread(LegacyVPNService.this,onResultListener);
            mUdpThread.start();
        }
        else if (command.equals("STOP")) {
            handleStop();
        } else if(command.equals("RESTART")){
            reconnectVpn();
        }
        // The system will not recreate the service by itself after killing it; a new start intent
        // is needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        iStatus.logInfo("<strong>VPN service revoked</strong>");
        // Stopping the service leads to onDestroy, which performs the actual teardown.
        stopSelf();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the device state receiver so that we don't get any more
        // broadcasts relating to device state changes
        if (mDeviceStateReceiver != null){
            unregisterReceiver(mDeviceStateReceiver);
        }
        disconnectTunnel();

    }


    private void registerDeviceStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("app.openconnect.PREF_CHANGED");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // The receiver is given the same SharedPreferences the service loaded in onCreate.
        mDeviceStateReceiver = new DeviceStateReceiver(this, sp);

        registerReceiver(mDeviceStateReceiver, filter);
    }

    private void handleStop() {
        disconnectTunnel();
        iStatus.logInfo("VPNService Disconnected");
    }

    /**
     * Performs a full teardown first, so the new UdpThread never runs alongside the old one or an
     * old tun interface.
     */
    public void reconnectVpn() {
        disconnectTunnel();
        isRunning = true;
        iStatus.updateStateString("RECONECTANDO", "Reconnecting...");
        iStatus.logInfo("Reconnecting...");
        mUdpThread = new UdpThread(LegacyVPNService.this,onResultListener);
        mUdpThread.start();
    }

    /**
     * Output lines are checked by substring in this order, and only the first matching branch
     * acts. If the VPN build or tunnel start throws, the service reconnects from scratch. A failed
     * establishVpn only logs, leaving the UDP client running. Server-lost and handshake-timeout
     * lines only log a message, while parse, auth and connection-limit errors stop everything.
     */
    UDPStreamGobbler.OnResultListener onResultListener = new UDPStreamGobbler.OnResultListener() {
        @Override
        public void onResult(String output) {
            Log.i("UDP Droid",output);
            if (output.contains("running")){
                iStatus.logInfo("<font color='green'><strong>UDP Connected Successfully</strong></font>");
                try {
                    if (!establishVpn()) {
                        iStatus.logInfo("Failed to establish the VPN");
                        return;
                    }
                    iStatus.logInfo("VPNService Connected");
                    connectTunnel();
                }catch (Exception e){
                    reconnectVpn();
                }
            }else if (output.contains("no recent network activity")){
                iStatus.logInfo("<font color='red'><strong>UDP connection Lost</strong></font>");
                reconnectVpn();
            }else if(output.contains("Connection to server lost") || output.contains("handshake did not complete in time")){
                iStatus.logInfo("<font color='red'><strong>Please wait reconnecting UDP</strong></font>");

            }else if (output.contains("Failed to parse client configuration")) {
                iStatus.logInfo("<font color='red'><strong>Invalid UDP setting</strong></font>");
                handleStop();
            }else if(output.contains("auth error")) {
                iStatus.logInfo("<font color='red'><strong>Authentication failed, invalid password/expired/may logged-in on another device</strong></font>");
                handleStop();
            }else if(output.contains("too many connections")) {
                iStatus.logInfo("<font color='red'><strong>Same account on multi-device not support</strong></font>");
                handleStop();
            }
        }
    };
    /**
     * Created during field initialisation, so it is bound to the Looper of the thread that
     * constructs the service, the main thread for a service.
     */
    private Handler m_Handler = new Handler();
    /**
     * Returns the first IPv4 entry, or null when the array is empty or holds only IPv6 addresses.
     */
    public static Inet4Address getIPv4Addresses(InetAddress[] addrs) {
        for (InetAddress addr : addrs) {
            if (addr instanceof Inet4Address) {
                return (Inet4Address)addr;
            }
        }

        return null;
    }
    /**
     * Failures are folded into a null result: if the host lookup fails the array stays empty,
     * getIPv4Addresses returns null, the getHostAddress call throws and is caught, and proxyIp
     * stays null.
     */
    private String getProxyIp() {
        InetAddress[] serverIpAddress = new InetAddress[0];
        try {
            serverIpAddress = InetAddress.getAllByName(config.getHost());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        String proxyIp = null;
        try {
            proxyIp = getIPv4Addresses(serverIpAddress).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return proxyIp;
    }

    /**
     * Builds the tun interface and returns true only when establish produced a descriptor; any
     * exception is logged and turned into false. It is synchronized with connectTunnel and
     * disconnectTunnel on the service instance.
     */
    public synchronized boolean establishVpn() {
        log("Starting VPNService...");
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Routes: ");
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Routes Excluded: ");
            // This changes the process-wide default locale, which the String.format calls below
            // use when writing the route text.
            Locale.setDefault(Locale.ENGLISH);

            mPrivateAddress = VpnUtils.selectPrivateAddress();
            mRoutes = new NetworkSpace();
            String proxyIp = getProxyIp();
            if(proxyIp != null)
                mRoutes.addIP(new CIDRIP(proxyIp,32), false);

            Builder builder = new Builder();
            builder.setSession(getApplicationName());
            builder.addAddress(mPrivateAddress.mIpAddress, mPrivateAddress.mPrefixLength);

            // The default route is recorded as included (true); the entries marked false record
            // networks to leave out. Only entries from getPositiveIPList become routes on the
            // builder.
            mRoutes.addIP(new CIDRIP("0.0.0.0", 0), true);
            mRoutes.addIP(new CIDRIP("10.0.0.0", 8), false);

            mRoutes.addIP(new CIDRIP(mPrivateAddress.mSubnet, mPrivateAddress.mPrefixLength), false);

            for(String dns : myDns()){
                try {
                    builder.addDnsServer(dns);
                    // Each DNS server's /32 is excluded from the tunnel. If addDnsServer rejects
                    // an address, its exclusion is skipped too, because the exception jumps past
                    // this line.
                    mRoutes.addIP(new CIDRIP(dns,32), false);
                }catch (IllegalArgumentException ex){

                }
            }
            builder.setMtu(mMtu);

            for(NetworkSpace.IpAddress positiveIp :mRoutes.getNetworks(true))
            {
                sb.append(String.format("%s/%d",positiveIp.getIPv4Address(),positiveIp.networkMask));
                sb.append(", ");
            }
            sb.deleteCharAt(sb.lastIndexOf(", "));

            for(NetworkSpace.IpAddress excludedIp :mRoutes.getNetworks(false))
            {
                sb2.append(String.format("%s/%d",excludedIp.getIPv4Address(),excludedIp.networkMask));
                sb2.append(", ");
            }
            sb2.deleteCharAt(sb2.lastIndexOf(", "));

            log(sb.toString());
            log(sb2.toString());

            NetworkSpace.IpAddress multicastRange = new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);
            for(NetworkSpace.IpAddress route :mRoutes.getPositiveIPList())
            {
                try {
                    if (multicastRange.containsNet(route)) {
                        log("VPN: Ignoring multicast route: " + route.toString());
                    } else {
                        builder.addRoute(route.getIPv4Address(), route.networkMask);
                    }
                }catch (IllegalArgumentException ignored)
                {
                    // A route the builder rejects is logged and skipped, and the remaining routes
                    // are still added.
                    log("Route rejeitada: " +route +" " + ignored.getLocalizedMessage());
                }
            }

            // VpnService.Builder.establish returns null when the app has not been prepared for VPN
            // use, and this method reports that as false.
            tunFd = builder.establish();
            mRoutes.clear();
            if (tunFd == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log("Failed to establish the VPN " + e);
            return false;
        }
    }
    /**
     * Starts libtun2socks against the established interface and, once the process is up, sends it
     * the tun descriptor and starts the countdown timer. Any start failure is logged and tears the
     * tunnel down.
     */
    public synchronized void connectTunnel(){

        if (tunFd == null) {
            throw new IllegalStateException("Must establish the VPN before connecting the tunnel.");
        }

        int proxyPort = 8091;
        int socks_port = VpnUtils.findAvailablePort(proxyPort, 10);
        serverAddr = String.format("%s:%d",mPrivateAddress.mIpAddress,socks_port);

        String enableUDPRelay = "--enable-udprelay";
        String netmask = "255.255.255.0";
        String loglevel = "notice";
        // A relative name: the process runs with getFilesDir() as its working directory, so it
        // creates the socket at the same filesDir/sock_path that sendFd connects to.
        String socket = "sock_path";
        String lib = getApplicationInfo().nativeLibraryDir;
        List<String> commands = new ArrayList<>();
        commands.add(new File(lib, "libtun2socks.so").getAbsolutePath());
        commands.add("--netif-ipaddr");
        // tun2socks takes the router address of the chosen private subnet as its own interface
        // address, with a /24 netmask.
        commands.add(mPrivateAddress.mRouter);
        commands.add("--netif-netmask");
        commands.add(netmask);
        commands.add("--socks-server-addr");
        commands.add("127.0.0.1:1080");
        commands.add("--tunmtu");
        commands.add(String.valueOf(mMtu));
        commands.add("--sock-path");
        commands.add(socket);
        commands.add(enableUDPRelay);
        commands.add("--loglevel");
        commands.add(loglevel);

        String[] array = commands.toArray(new String[0]);

        try {
            ProcessBuilder builder = new ProcessBuilder(array);
            // The current environment's LD_LIBRARY_PATH is read through the builder, so any
            // existing value stays at the end of the new one.
            String librarypath = genLibraryPath(array, builder, lib);
            builder.environment().put("LD_LIBRARY_PATH", librarypath);
            builder.redirectErrorStream(true);
            // A start failure throws, is logged and takes the tun interface down.
            mTun = builder.directory(getFilesDir()).start();
            if (mTun == null){
                disconnectTunnel();
            }
            else{
                // Drains the merged output, so tun2socks never blocks on a full pipe.
                new StreamGobbler(mTun.getInputStream(), null).start();
                // Runs after the process starts, because tun2socks must be running to open the
                // socket that receives the descriptor.
                sendFd();
                iStatus.updateStateString("CONECTADO", "Connected");
                // Status 0 is the value listeners receive once tun2socks is running.
                onStatusChanged(0);
                // CountDownTimer needs a Looper: started on the service's main thread.
                m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTimer.start();
                    }
                });

            }

        }catch (Exception e){
            iStatus.logInfo(e.getMessage());
            disconnectTunnel();
        }
    }

    /**
     * Passes the tun descriptor to tun2socks on a background thread. Each attempt waits one second
     * first, giving the process time to create its socket. The counter allows seven failed
     * attempts: the seventh failure sees tries at 6 and stops. An interrupt from disconnectTunnel
     * ends the loop during the sleep.
     */
    protected void sendFd(){
        mFdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int tries = 0;
                while (!Thread.currentThread().isInterrupted()){

                    try {
                        Thread.sleep(1000);
                        LocalSocket clientLocalSocket = new LocalSocket();
                        LocalSocketAddress serverLocalSocketAddress = new LocalSocketAddress(new File(getFilesDir(),"sock_path").getAbsolutePath(),
                                LocalSocketAddress.Namespace.FILESYSTEM);
                        clientLocalSocket.connect(serverLocalSocketAddress);
                        // The descriptor is attached as ancillary data to the next write on this
                        // socket, so the single byte written below is what carries it.
                        clientLocalSocket.setFileDescriptorsForSend(new FileDescriptor[] { tunFd.getFileDescriptor() });
                        OutputStream clientOutputStream = clientLocalSocket.getOutputStream();
                        clientOutputStream.write(42);

                        break;
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        if (tries++ > 5)
                            break;
                    }

                }
            }
        });
        mFdThread.start();

    }
    /**
     * Puts the library directory first on the search path. With cmds[0] =
     * "/data/app/x/lib/arm64/libtun2socks.so", which has no "/cache/", replaceFirst changes
     * nothing. The result differs from lib, so with no inherited value it returns
     * "/data/app/x/lib/arm64:/data/app/x/lib/arm64/libtun2socks.so".
     */
    private String genLibraryPath(String[] cmds, ProcessBuilder pb, String lib)
    {
        String sdcardPath = cmds[0].replaceFirst("/cache/.*$", "/lib");

        String ldLibraryPath = pb.environment().get("LD_LIBRARY_PATH");
        if (ldLibraryPath == null)
        {
            ldLibraryPath = sdcardPath;
        }
        else
        {
            ldLibraryPath = sdcardPath + ":" + ldLibraryPath;
        }

        String libPath = ldLibraryPath;
        if (!sdcardPath.equals(lib))
            libPath = lib + ":" + libPath;
        return libPath;
    }



    /**
     * Shared teardown for stop, restart, timer expiry and destroy. It uses mTimer, so it needs
     * onCreate to have run. Threads are interrupted and the fields it clears are set to null, so
     * the same references are not interrupted again on a later call.
     */
    public synchronized void disconnectTunnel(){

        isRunning = false;
        mTimer.stop1();

        if(mUdpThread != null){
            mUdpThread.interrupt();
            mUdpThread = null;
        }

        if(mPolipoThread != null){
            mPolipoThread.interrupt();
            mPolipoThread = null;
        }

        if(mTun2Socks != null && mTun2Socks.isAlive()){
            mTun2Socks.interrupt();
        }

        mTun2Socks = null;

        if(mPdnsd != null && mPdnsd.isAlive()){
            mPdnsd.interrupt();
        }

        mPdnsd = null;

        if(mTun != null)
            mTun.destroy();

        if(mFdThread != null)
            mFdThread.interrupt();


        try {
            if(tunFd != null) {
                // Closing the descriptor takes the VPN interface down; nulling it makes
                // connectTunnel refuse to run until establishVpn succeeds again.
                tunFd.close();
                tunFd = null;
            }
        } catch (IOException e) {
            log("Failed to close the VPN interface file descriptor.");
        }
        // This status is set even when closing the descriptor failed.
        iStatus.updateStateString("DESCONECTADO", "Disconnected");
    }




    /**
     * Lets both IPv4 and IPv6 sockets bypass the VPN when the builder is configured this way.
     */
    private void allowAllAFFamilies(Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }


    public synchronized String getLocalServerAddress(String socks) throws IllegalStateException {
        return String.format(Locale.ROOT, "%s:%s", "127.0.0.1", socks);
    }
    // get the app's label
    public final String getApplicationName() throws PackageManager.NameNotFoundException {
        // The label becomes the VPN session name; a missing package throws, which establishVpn
        // catches and reports as false.
        PackageManager manager = getApplicationContext().getPackageManager();
        ApplicationInfo info = manager.getApplicationInfo(getPackageName(), 0);
        return (String) manager.getApplicationLabel(info);
    }

    /**
     * Every address returned here becomes a tunnel DNS server and a /32 excluded from the tunnel
     * routes.
     */
    public String[] myDns() {
        return new String[] {"8.8.8.8", "8.8.4.4"};
    }


    /**
     * Zero means "not yet sampled"; these counters are static, so every caller shares one
     * baseline.
     */
    private static long lastTxBytes = 0;

    private static long lastRxBytes = 0;
    // returns a List where element 0 = rx bytes and element 1 = tx bytes
    public static List getTrafficDeltas() {
        // The first call seeds both baselines and returns deltas of 0. After that, a total that
        // moved from 1000 to 1500 bytes since the previous call yields 500.
        List retVal = new ArrayList();
        if (lastRxBytes == 0) {
            lastRxBytes = TrafficStats.getTotalRxBytes();
        }
        if (lastTxBytes == 0) {
            lastTxBytes = TrafficStats.getTotalTxBytes();
        }
        long currentRxBytes = TrafficStats.getTotalRxBytes();
        long currentTxBytes = TrafficStats.getTotalTxBytes();
        long rxbytesDiff = currentRxBytes - lastRxBytes;
        long txbytesDiff = currentTxBytes - lastTxBytes;
        lastRxBytes = currentRxBytes;
        lastTxBytes = currentTxBytes;
        retVal.add(Long.valueOf(rxbytesDiff));
        retVal.add(Long.valueOf(txbytesDiff));
        return retVal;
    }

}
