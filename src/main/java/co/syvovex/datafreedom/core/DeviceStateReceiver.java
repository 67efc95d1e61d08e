package co.syvovex.datafreedom.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import co.syvovex.datafreedom.service.LegacyVPNService;

/**
 * Reconnects the VPN when the network comes back after it was lost. Other connectivity broadcasts,
 * such as the ones that the VPN's own network raises, change nothing.
 */
public class DeviceStateReceiver extends BroadcastReceiver {

    private final LegacyVPNService mService;
    private boolean mNetworkLost;

    public DeviceStateReceiver(LegacyVPNService service, SharedPreferences prefs) {
        mService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            mNetworkLost = true;
        } else if (mNetworkLost) {
            mNetworkLost = false;
            if (LegacyVPNService.isRunning) {
                mService.reconnectVpn();
            }
        }
    }
}
