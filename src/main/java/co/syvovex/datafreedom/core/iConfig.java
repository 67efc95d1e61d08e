/*
 * Reads and writes client settings in the app's default SharedPreferences. Setters use commit,
 * which writes synchronously, so a getter called next sees the new value. Range, retry, reconnect
 * window and the network constants come from fields or literals instead of preferences.
 */
package co.syvovex.datafreedom.core;

import android.content.Context;
import android.content.SharedPreferences;

import co.syvovex.datafreedom.App;

public class iConfig {
   /**
    * The getters never read the host, obfs, auth, up and down fields; they read preferences
    * instead.
    */
   String host="";
   /**
    * UdpThread appends this port range to the resolved server address.
    */
   String range="20000-50000";
   String obfs="";
   String auth="";
   String up="1";
   String down="2";
   String retry="3";
   String rc_conn="196608";

    private SharedPreferences sp;
    private Context context;

    public iConfig() {
        this.sp = App.getDefaultSharedPreferences();
    }
    /**
     * No setter for customSetup appears here, so it reads false unless something else writes it.
     */
    public boolean isCustomSet(){
        return sp.getBoolean("customSetup", false);
    }
    public void setHost(String host) {
        sp.edit().putString("Host", host).commit();
    }
    public void setAuth(String auth) {
        sp.edit().putString("Auth", auth).commit();
    }
    public void setObfs(String obfs) {
        sp.edit().putString("Obfs", obfs).commit();
    }
    public void setUplink(String uplink) {
        sp.edit().putString("Uplink", uplink).commit();
    }
    public void setDownlink(String down) {
        sp.edit().putString("Downlink", down).commit();
    }

    public String getHost() {
        return sp.getString("Host", "");
    }
    public String getRange() {
        return range;
    }

    public String getObfs() {
        return sp.getString("Obfs", "");
    }
    public String getAuth() {
        return sp.getString("Auth","");
    }
    public String getUp() {
        // Looks up xUdpUp first, then Uplink (the key setUplink writes), then "100". For example,
        // after only setUplink("50") the result is "50". UdpThread parses this value with
        // Integer.parseInt, so it must be numeric.
        return sp.getString("xUdpUp", sp.getString("Uplink", "100"));
    }
    public String getDown() {
        // Uses the same lookup order as getUp, with xUdpDown, then Downlink, then "100".
        return sp.getString("xUdpDown", sp.getString("Downlink", "100"));
    }

    public String getRetry() {
        return retry;
    }

    public String getRecon() {
        return rc_conn;
    }

    /**
     * These are fixed values, and no preference can change them.
     */
    public String getDns() {
        return "8.8.8.8, 8.8.4.4";
    }

    public String getUdp() {
        return "127.0.0.1:7300";
    }

    public int getDnsPort() {
        return 53;
    }

    public int getSockPort() {
        return 1080;
    }

    public boolean isDnsForward() {
        return true;
    }

    public boolean isUdpForward() {
        return true;
    }
}
