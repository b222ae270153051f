/*
 * Turns Wi-Fi Direct system broadcasts into calls on a WifiDirectHelper. A change in the peer list
 * asks for peers, and a connection change is sorted into connected, connecting or disconnected. A
 * change to this device passes on its new details, and P2P being switched off starts teardown.
 * Every helper call is skipped when no helper was supplied, so in that case the receiver only
 * logs.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

public class WifiDirectBroadcastReceiver extends BroadcastReceiver {
    /**
     * Null when the no-argument constructor is used, which is why each case checks it before
     * calling.
     */
    private WifiDirectHelper mWifiDirectHelper;

    /**
     * Leaves mWifiDirectHelper null, so every broadcast is only logged.
     */
    public WifiDirectBroadcastReceiver() {

    }

    public WifiDirectBroadcastReceiver(WifiDirectHelper wifiDirectHelper) {
        mWifiDirectHelper = wifiDirectHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogHelper.logDebug("WifiDirectBroadcastReceiver received action: " + action);

        switch (action) {
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                LogHelper.logDebug("P2P peers changed");
                if (mWifiDirectHelper != null) {
                    mWifiDirectHelper.requestPeers();
                }
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Only a fully connected state hands off to the helper; a connecting state is
                // logged and left alone until a later broadcast settles it.
                if (networkInfo.isConnected()) {
                    LogHelper.logDebug("WIFI_P2P_CONNECTION_CHANGED_ACTION called - Connected");
                    WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    // The group owner details are read only for logging, so a missing info extra
                    // skips the log line and the connection is still handled.
                    if (info != null) {
                        LogHelper.logDebug("Group owner: " + info.isGroupOwner + ", Owner Address: " +
                                info.groupOwnerAddress.getHostAddress());
                    }
                    if (mWifiDirectHelper != null) {
                        mWifiDirectHelper.handleConnection();
                    }
                } else if (networkInfo.isConnectedOrConnecting()) {
                    LogHelper.logDebug("WIFI_P2P_CONNECTION_CHANGED_ACTION called - Connecting, no action to take");
                } else {
                    // Any state that is neither connected nor connecting counts as a disconnect.
                    LogHelper.logDebug("WIFI_P2P_CONNECTION_CHANGED_ACTION called - Disconnected!");
                    if (mWifiDirectHelper != null) {
                        mWifiDirectHelper.handleDisconnect();
                    }
                }
                break;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                LogHelper.logDebug("WIFI_P2P_THIS_DEVICE_CHANGED_ACTION called - should update device details");
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (mWifiDirectHelper != null) {
                    mWifiDirectHelper.setThisDevice(device);
                }
                break;
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                // A missing extra falls back to the disabled state, so it is treated as P2P being
                // off and leads to handleWifiDisabled.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                boolean enabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                LogHelper.logDebug("P2P state changed - " + (enabled ? "enabled" : "disabled"));
                // Only a change to disabled needs handling; becoming enabled is just logged.
                if (!enabled) {
                    LogHelper.logDebug("P2P state is disabled, closing connections");
                    if (mWifiDirectHelper != null) {
                        mWifiDirectHelper.handleWifiDisabled();
                    }
                }
                break;
        }
    }
}
