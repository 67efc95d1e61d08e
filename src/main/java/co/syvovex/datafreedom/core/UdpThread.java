/*
 * Runs a bundled native client binary as a child process for the life of this thread. run reads
 * settings from iConfig and resolves the server host to an IPv4 address. It then writes a JSON
 * config file to app storage, starts the binary with that file, and sends its output to the
 * listener through UDPStreamGobbler threads. The thread then blocks until the process exits.
 * interrupt is the teardown path, and stopVudp triggers it from a helper thread.
 */
package co.syvovex.datafreedom.core;

import android.content.Context;

import co.syvovex.datafreedom.logger.iStatus;

import java.io.File;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class UdpThread extends Thread {
    Context context;
    private String dir;

    private String serv;
    private String obfs;
    private String auth;
    private String up;

    private String down;

    private String retry;

    private String rc_conn;

    private String rc_w;

    private String server;
    private String listen;
    private String address;

    private File fileca;

    private File fileConf;
    private Process udpProcess;

    private Thread udpThread;

    private UDPStreamGobbler.OnResultListener listener;

    private UDPStreamGobbler out;

    private UDPStreamGobbler err;
    private iConfig iconfig;

    public UdpThread(Context context, UDPStreamGobbler.OnResultListener listener) {
        this.context = context;
        this.listener = listener;
        iconfig = new iConfig();
        // dir is the app-private files directory, and config.json is written there.
        dir = context.getFilesDir().getPath();
    }

    /**
     * PrintWriter(File) truncates any existing file. Any exception yields false, and run then
     * skips the launch.
     */
    private boolean printToFile(File file, String data) {
        try {
            PrintWriter printWriter = new PrintWriter(file);
            printWriter.println(data);
            printWriter.flush();
            printWriter.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void run() {
        fileca = new File(dir, "tk.ca.crt");
        serv = iconfig.getHost();
        obfs = iconfig.getObfs();
        auth = iconfig.getAuth();
        up = iconfig.getUp();
        down = iconfig.getDown();
        retry = iconfig.getRetry();
        rc_conn = iconfig.getRecon();
        // If the lookup fails, the array stays empty, so getIPv4Addresses finds nothing and
        // returns null.
        InetAddress[] names = new InetAddress[0];
        try {
            names = InetAddress.getAllByName(serv);

        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            // With no IPv4 address, getHostAddress is called on null and throws a
            // NullPointerException. The branch below recognises that case by its message text,
            // logs an error and tears the thread down.
            address = UdpThread.getIPv4Addresses(names).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            if (String.valueOf(e).contains("on a null object reference")) {
                iStatus.logInfo("<font color='red'><strong>Invalid UDP Server</strong></font>");
                stopVudp();
                return;
            }
        }
        server = address + ":" + iconfig.getRange();
        try {
            rc_w = String.valueOf(491520);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // The local SOCKS5 listener is on loopback port 1080, the same value iConfig.getSockPort
        // returns.
        listen = "127.0.0.1:1080";
        fileConf = new File(dir, "config.json");
        try {
            JSONObject j = new JSONObject();
            j.put("server", server);
            j.put("obfs", obfs);
            j.put("auth_str", auth);
            // parseInt throws NumberFormatException on a non-numeric setting, such as an empty
            // uplink. The outer catch then ends run without starting the process.
            j.put("up_mbps", Integer.parseInt(up));
            j.put("down_mbps", Integer.parseInt(down));
            j.put("retry", Integer.parseInt(retry));
            j.put("retry_interval", 1);
            j.put("insecure", true);
            JSONObject j2 = new JSONObject();
            j2.put("listen", listen);
            j2.put("disable_udp", true);
            j.put("socks5", j2);
            j.put("recv_window_conn", 196608);
            j.put("recv_window", 983040);
            // The file must exist before launch, because its path is passed to the binary on the
            // command line.
            if (printToFile(fileConf, j.toString())) {
                // The binary is taken from the app's native library directory, where packaged .so
                // files are installed.
                String[] cmd = {new File(context.getApplicationInfo().nativeLibraryDir, "libhysteria.so").getAbsolutePath(), "client", "--config", fileConf.getAbsolutePath()};
                udpProcess = new ProcessBuilder().command(cmd)
                        .redirectErrorStream(true).start();
                out = new UDPStreamGobbler(udpProcess.getInputStream(), listener);
                err = new UDPStreamGobbler(udpProcess.getErrorStream(), listener);
                out.setInterrupted(false);
                out.start();
                err.setInterrupted(false);
                err.start();
                // This blocks until the process exits. interrupt destroys the process, and it also
                // sets this thread's interrupt flag, which ends a pending wait with an
                // InterruptedException.
                udpProcess.waitFor();

            } else {
                // The config could not be written, so the thread runs the normal teardown instead
                // of launching.
                this.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first IPv4 address in array order, or null when there is none or the array is
     * empty.
     */
    public static Inet4Address getIPv4Addresses(InetAddress[] names) {
        for (InetAddress addr : names) {
            if (addr instanceof Inet4Address) {
                return (Inet4Address) addr;
            }
        }
        return null;
    }

    /**
     * interrupt runs on a new thread, so the caller does not block; run itself calls this on a
     * failed lookup. The two-second sleep delays only that helper thread.
     */
    public void stopVudp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                iStatus.logInfo("Stopping UDP....");
                UdpThread.this.interrupt();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }
            }
        }).start();

    }


    /**
     * The process is destroyed first, so its streams close and the gobblers' reads end. Each field
     * is nulled once it has been handled, so a repeated call skips the parts that are already
     * done.
     */
    @Override
    public void interrupt() {
        if (udpProcess != null) {
            udpProcess.destroy();
            udpProcess = null;
        }
        if (fileConf != null && fileConf.exists()) {
            fileConf.delete();
        }
        if (out != null) {
            out.setInterrupted(true);
            out.interrupt();
            out = null;
        }
        if (err != null) {
            err.setInterrupted(true);
            err.interrupt();
            err = null;
        }
        super.interrupt();
    }
}
