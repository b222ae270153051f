/*
 * Runs the sending side of a Wi-Fi Direct transfer: discovery fills a peer list shown in a
 * ListView, the user taps a device, and the fragment connects to it under a fresh connection
 * countdown. Peer callbacks post their list changes to the UI thread, and the adapter reads the
 * superclass peer list directly. Once connected, the helper is handed to the holder through
 * onPairedWithDevice, and mPairedWithDevice keeps onDestroy from closing that link.
 */
package com.mirazo.SMSBackupRestore.fragments;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

/**
 * Fragment for the pairing/sending part of file transfer.
 */
public class TransferSendFragment extends TransferFragment {
    private ListView mListView;
    private ArrayAdapter<WifiP2pDevice> mAdapter;
    private WifiDirectHelper mWifiDirectHelper;

    private boolean mInitialized;
    /**
     * Set after a tap so late discovery results stop adding peers; cleared when discovery
     * restarts.
     */
    private boolean mUserPickedDevice;
    /**
     * True once connected; onDestroy then leaves the connection open for the holder.
     */
    private boolean mPairedWithDevice;

    private TextView mHeadingTextView;
    private View mDividerView;

    @Override
    public void addPeer(final WifiP2pDevice device) {
        postRunnableToUiThread(new Runnable() {
            @Override
            public void run() {
                // Peers found after the user picked one are dropped, so the list stays empty
                // behind the invitation heading.
                if (!mUserPickedDevice) {
                    TransferSendFragment.super.addPeer(device);
                    // getCount and getView read getPeers() directly, so notifying is enough after
                    // the superclass adds the device.
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void clearAdapter() {
        postRunnableToUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.clear();
            }
        });
    }

    @Override
    public void clearPeers() {
        postRunnableToUiThread(new Runnable() {
            @Override
            public void run() {
                TransferSendFragment.super.clearPeers();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Initialize the device list
     */
    public void initializeDeviceList() {
        mListView.setAdapter(mAdapter);
        // A tap stops the discovery countdown, shows the invitation heading, hides the divider and
        // empties the list, then connects and starts a new countdown for the connection.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cancelConnectionAttemptCountdownTimer();

                WifiP2pDevice device = mAdapter.getItem(position);
                if (device != null) {
                    String deviceName = getDeviceName(device);
                    LogHelper.logDebug("Picked device " + deviceName);

                    mHeadingTextView.setText(Common
                            .fromHtml(getString(R.string.accept_invitation_remote_phone, deviceName)));

                    mDividerView.setVisibility(View.INVISIBLE);
                    mAdapter.clear();
                    // Setting the flag after clearing keeps addPeer from refilling the list while
                    // the connection is pending.
                    mUserPickedDevice = true;

                    mWifiDirectHelper.connect(device, deviceName);
                    startConnectionAttemptCountdownTimer(mWifiDirectHelper);
                }
            }
        });

        // Peers found before the view existed are shown now.
        if (!getPeers().isEmpty() && (mAdapter != null)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initializeStep() {
        // Reset so a restarted step counts as unpaired until a new connection.
        mPairedWithDevice = false;

        if (!checkWifiAvailability(mWifiDirectHelper)) {
            return;
        }

        mWifiDirectHelper.registerReceiver();
        startPeerDiscovery();
    }

    @Override
    public void onConnectedToRemoteDevice() {
        postRunnableToUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag, the holder hand-off and the countdown cancel all run on the UI thread.
                mPairedWithDevice = true;
                getTransferFragmentHolder().onPairedWithDevice(mWifiDirectHelper);
                cancelConnectionAttemptCountdownTimer();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSendingFiles(true);
        mWifiDirectHelper = new WifiDirectHelper(getContext(), true, this);

        // Created here and again in onCreateView, so each new view gets a fresh adapter over the
        // same peers.
        if (mAdapter == null) {
            mAdapter = new WifiPeerListAdapter(getContext(), R.layout.transfer_device_list_row);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_send_layout, container, false);

        mHeadingTextView = view.findViewById(R.id.transfer_send_receiver_list_heading_textView);
        mListView = view.findViewById(R.id.transfer_send_receiver_listView);
        // The progress bar is the empty view, so it shows while no peers are listed, including
        // after a pick empties the list.
        mListView.setEmptyView(view.findViewById(R.id.transfer_send_progressBar));

        mDividerView = view.findViewById(R.id.transfer_send_listView_divider);

        mAdapter = new WifiPeerListAdapter(getContext(), R.layout.transfer_device_list_row);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A paired link stays open because the helper was handed to the holder.
        if (!mPairedWithDevice && (mWifiDirectHelper != null)) {
            mWifiDirectHelper.closeConnections(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Device list wiring needs the views from onCreateView; Wi-Fi Direct starts only on the
        // first view creation.
        initializeDeviceList();
        setCurrentDevice(mWifiDirectHelper.getThisDevice());

        if (!mInitialized) {
            initializeWifiDirect(mWifiDirectHelper);
            mInitialized = true;
        }
    }

    @Override
    public void setCurrentDevice(WifiP2pDevice thisDevice) {
        if (thisDevice != null) {
            setCurrentDeviceName(thisDevice.deviceName, R.id.transfer_send_this_phone_textView);
        }
    }

    private void startPeerDiscovery() {
        // Empties the list, starts discovery with its countdown, and resets the pick flag and
        // heading so new peers are shown.
        clearPeers();

        mWifiDirectHelper.startDiscovery();
        startConnectionAttemptCountdownTimer(mWifiDirectHelper);
        mDividerView.setVisibility(View.VISIBLE);

        mUserPickedDevice = false;
        mHeadingTextView.setText(R.string.select_phone_to_pair_with);
    }

    @Override
    protected void handleBackupRestoreComplete(OperationResult result, BackupFile smsBackupFile, BackupFile callBackupFile) {
        // Not used
    }

    /**
     * Array adapter for the list of (nearby Wi-Fi P2P) devices that the user can
     * pick to transfer files to.
     */
    private class WifiPeerListAdapter extends ArrayAdapter<WifiP2pDevice> {
        private final Context mContext;

        @LayoutRes
        private final int mLayoutResId;

        /**
         * Constructor.
         *
         * @param context       Context used to inflate the rows.
         * @param layoutResId   List row layout containing a text field
         *                      (with identifier device_list_row_name_textView) to list the device name.
         */
        WifiPeerListAdapter(Context context, @LayoutRes int layoutResId) {
            // Passes getPeers() as the backing list, and getCount and getView also read
            // getPeers(), so rows follow the fragment's peer list.
            super(context, layoutResId, getPeers());
            mContext = context;
            mLayoutResId = layoutResId;
        }

        @Override
        public int getCount() {
            return getPeers().size();
        }

        @Override
        @NonNull
        public View getView(int index, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // Inflated without a parent when no row is recycled; a recycled convertView is
                // reused as is.
                view = inflater.inflate(mLayoutResId, null);
            }
            WifiP2pDevice device = getPeers().get(index);
            // A null entry leaves a recycled row showing its previous name.
            if (device != null) {
                TextView topText = view.findViewById(R.id.device_list_row_name_textView);

                topText.setText(device.deviceName);
            }
            return view;
        }
    }
}
