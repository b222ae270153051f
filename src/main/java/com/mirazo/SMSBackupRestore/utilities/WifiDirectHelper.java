/*
 * Pairs two devices over Wi-Fi Direct and sends backup files from the sending device to the
 * receiving one over a TCP socket on a fixed port. The public handle methods, requestPeers and
 * setThisDevice react to connection, peer and device changes, while the framework answers peer,
 * group and connection queries through the listener methods this class implements. Once a group
 * forms, the group owner listens with a server socket and the other side connects to it, and the
 * resulting mClientSocket is the one transferFiles writes to. Results reach the UI through
 * IWifiDirectConsumer, and closeConnections(true) is the shared teardown for the failure paths and
 * for the end of a transfer. connect and startDiscovery use mManager without a null check, so
 * initialize must succeed first.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.receivers.WifiDirectBroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class WifiDirectHelper implements WifiP2pManager.PeerListListener, WifiP2pManager.GroupInfoListener,
        WifiP2pManager.ConnectionInfoListener, WifiP2pManager.ChannelListener {
    // region Private Constants
    private static final int TRANSFER_PORT = 50001;
    /**
     * Exact string expected back from the receiver after the last file; transferFiles only logs a
     * warning on a mismatch and still reports success.
     */
    private static final String FILES_RECEIVED_ACK = "files_received_ack";
    /**
     * Milliseconds allowed for each client connect attempt; with six attempts and 1-second pauses
     * between them, a client gives up after about 35 seconds at worst.
     */
    private static final int SOCKET_CONNECTION_TIMEOUT = 5000;
    /**
     * Milliseconds used both for the group owner's accept() and for the sender's socket reads;
     * when it expires the call throws an IOException.
     */
    private static final int SOCKET_WAIT_TIMEOUT = 30000;
    /**
     * Prefix matched against WifiP2pDevice.primaryDeviceType in onPeersAvailable to keep
     * phone-like peers.
     */
    private static final String DEVICE_TYPE_PHONE = "10-";
    // endregion

    // region Public Methods
    public boolean checkWifiEnabled() {
        // A missing WifiManager counts as Wi-Fi disabled rather than as an error.
        WifiManager wifiManager = (WifiManager) mApplicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Tears down in two levels: false only cancels the pending connect, the peer list and the
     * countdown timer, while true also drops queued discovery retries, closes sockets, clears the
     * adapter, removes the P2P group and unregisters the receiver. Every caller in this class
     * passes true, so afterwards registerReceiver and a new discovery or connect are needed before
     * the helper is usable again.
     */
    public void closeConnections(boolean clearRegistrations) {
        LogHelper.logDebug("Closing connections. Clearing registrations: " + clearRegistrations);

        // Cleared first, so disconnect events caused by this teardown are not reported as pairing
        // failures by handleDisconnect.
        mAwaitingConnectionToRemoteDevice = false;

        // Clear anything specific to the other device currently shown in the UI
        mWifiDirectConsumer.clearPeers();

        if (mManager != null) {
            // Lose connection to the other device
            mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int reason) {
                    LogHelper.logDebug("Failed to cancel connection. Reason: " + getP2PFailureReasonMessage(reason));
                }
            });
        }

        mWifiDirectConsumer.cancelConnectionAttemptCountdownTimer();

        if (clearRegistrations) {
            // Drops any startDiscovery retry posted by the BUSY handling, so it cannot restart
            // discovery after teardown.
            mDiscoveryRetryHandler.removeCallbacksAndMessages(null);
            closeSockets();

            mWifiDirectConsumer.clearAdapter();

            removeP2PGroup();

            // The flag prevents a second unregister, which Context.unregisterReceiver rejects with
            // an IllegalArgumentException.
            if (mWifiDirectReceiverRegistered) {
                mApplicationContext.unregisterReceiver(mWifiDirectBroadcastReceiver);
                mWifiDirectReceiverRegistered = false;
            }
        }
    }

    /**
     * Starts a push-button connection to a chosen peer; success only means the attempt started,
     * and the actual link is reported later through handleConnection. groupOwnerIntent 0 is the
     * lowest value, so this device asks to be the client and the remote device normally becomes
     * group owner and runs the server socket.
     */
    public void connect(final WifiP2pDevice device, String remoteDeviceName) {
        mOtherDevice = device;
        // Stored so onGroupInfoAvailable keeps this name instead of asking the consumer for one.
        mRemoteDeviceName = remoteDeviceName;

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        config.groupOwnerIntent = 0;

        // Set before the call so that a connect or disconnect event arriving during the attempt is
        // acted on by handleConnection and handleDisconnect.
        mAwaitingConnectionToRemoteDevice = true;
        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                LogHelper.logDebug("Success in starting a connection attempt");
            }

            @Override
            public void onFailure(int reason) {
                LogHelper.logError(mApplicationContext, String.format(Locale.US, "Failed to connect to device %1$s. Reason - %2$s", device.deviceName, getP2PFailureReasonMessage(reason)));
                mAwaitingConnectionToRemoteDevice = false;
                // On failure everything, including the receiver registration, is torn down before
                // the consumer is told.
                closeConnections(true);
                mWifiDirectConsumer.connectionFailed();
            }
        });
    }

    public Socket getClientSocket() {
        return mClientSocket;
    }

    /**
     * Falls back to the localized unknown string when neither connect nor group info supplied a
     * name, so progress text never shows an empty name.
     */
    public String getRemoteDeviceName() {
        if (TextUtils.isEmpty(mRemoteDeviceName)) {
            return mApplicationContext.getString(R.string.unknown);
        } else {
            return mRemoteDeviceName;
        }
    }

    public WifiP2pDevice getThisDevice() {
        return mThisDevice;
    }

    /**
     * Acts only while a connect attempt or discovery is pending; the flag is cleared first, so a
     * repeated connection event is logged and ignored instead of requesting the info twice.
     */
    public void handleConnection() {
        if (mAwaitingConnectionToRemoteDevice) {
            mAwaitingConnectionToRemoteDevice = false;
            // If this is a connect event, the devices are already connected and the connect timer should be cancelled
            mWifiDirectConsumer.cancelConnectionAttemptCountdownTimer();
            if (mManager != null) {
                // Try to get details of the remote device
                mManager.requestGroupInfo(mChannel, this);
                // Group info fills mOtherDevice and the remote name; connection info decides the
                // socket roles and opens the sockets in onConnectionInfoAvailable.
                mManager.requestConnectionInfo(mChannel, this);
            }

            LogHelper.logDebug("Success in connecting");
        } else {
            LogHelper.logWarn("handleConnection() called when not waiting to be connected!");
        }
    }

    /**
     * Decides what a disconnect means from the role and the phase. Sender with sockets open: the
     * transfer is marked failed. Either role while still awaiting a connection: pairing fails with
     * "Disconnected". Receiver otherwise: connections are just closed. A sender that is neither
     * awaiting nor has sockets open does nothing.
     */
    public void handleDisconnect() {
        // The flag is consumed here, so only one disconnect after each registerReceiver call is
        // skipped, whatever caused it.
        if (mIgnoreFirstDisconnectEvent) {
            LogHelper.logDebug("Ignoring first disconnect event");
            mIgnoreFirstDisconnectEvent = false;
            return;
        }
        if (mSendingFiles) {
            if (mSocketsOpened) {
                // The devices were connected and sockets are opened meaning the pairing was successful
                // A disconnect event at this point means a lost connection, so mark the transfer as failed
                mWifiDirectConsumer.markTransferFailed(mApplicationContext.getString(R.string.transfer_connection_closed), null);
                closeConnections(true);
            } else if (mAwaitingConnectionToRemoteDevice) {
                // Here closeConnections runs before pairingFailed, the reverse of the branch
                // above, so the consumer hears of the failure only after teardown.
                closeConnections(true);
                mWifiDirectConsumer.pairingFailed("Disconnected");
            }
        } else {
            if (mAwaitingConnectionToRemoteDevice) {
                closeConnections(true);
                mWifiDirectConsumer.pairingFailed("Disconnected");
            } else {
                closeConnections(true);
            }
        }
    }

    /**
     * Wi-Fi turning off ends any pairing, so failure is reported even when nothing was connecting.
     */
    public void handleWifiDisabled() {
        closeConnections(true);
        mWifiDirectConsumer.pairingFailed("Disconnected");
    }

    /**
     * Returns false when the device lacks Wi-Fi Direct support. The channel is bound to the main
     * looper, so the framework's listener callbacks into this class run on the main thread.
     */
    public boolean initialize() {
        mManager = (WifiP2pManager) mApplicationContext.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // WifiP2pManager can be null if the current device does not support wifi direct
        if (mManager == null) {
            LogHelper.logError(mApplicationContext, "Could not access WifiP2pManager");
            return false;
        }

        mChannel = mManager.initialize(mApplicationContext, mApplicationContext.getMainLooper(), null);
        if (mChannel == null) {
            LogHelper.logWarn("Could not initialize wifi p2p channel. Device may not support wifi direct");
            return false;
        }

        // Remove any stale group left over from a previous session
        removeP2PGroup();
        return true;
    }

    @Override
    public void onChannelDisconnected() {
        closeConnections(true);
    }

    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {
        if (info != null) {
            // If formed, open sockets on a separate thread
            if (info.groupFormed) {
                // accept and connect block for up to 30 and about 35 seconds, so they run on a new
                // thread; the consumer callbacks below are therefore made off the main thread.
                new Thread(() -> {
                    try {
                        if (info.isGroupOwner) {
                            openServerSockets();
                        } else {
                            openClientSockets(info.groupOwnerAddress.getHostAddress());
                        }

                        // Update UI
                        mWifiDirectConsumer.onConnectedToRemoteDevice();
                    } catch (IOException e) {
                        LogHelper.logError(mApplicationContext, "Could not open sockets. GroupOwner: " + info.isGroupOwner, e);

                        // A timed-out accept or the client's last failed connect lands here and
                        // ends the pairing.
                        closeConnections(true);
                        mWifiDirectConsumer.pairingFailed("Error opening sockets");
                    }
                }).start();
            }
        }
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        // Get details of other device
        if (group == null) {
            mOtherDevice = null;
        } else {
            if (group.isGroupOwner()) {
                // This device is the owner, so just determine who the other device is. In some rare cases,
                // there may be multiple devices, so just take the first of them.
                Collection<WifiP2pDevice> deviceCollection = group.getClientList();
                if (deviceCollection == null || deviceCollection.isEmpty()) {
                    LogHelper.logDebug("Group has no clients");
                } else {
                    LogHelper.logDebug("Group has " + deviceCollection.size() + " clients");
                    mOtherDevice = deviceCollection.iterator().next();
                }
            } else {
                // This device is the client
                mOtherDevice = group.getOwner();
            }

            // The consumer supplies a name only when connect did not provide one.
            if (mOtherDevice != null && TextUtils.isEmpty(mRemoteDeviceName)) {
                mRemoteDeviceName = mWifiDirectConsumer.getDeviceName(mOtherDevice);
            }
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        // Load relevant devices into UI
        mWifiDirectConsumer.clearPeers();

        int totalPeers = 0;
        boolean peersUpdated = false;
        Collection<WifiP2pDevice> deviceCollection = peers.getDeviceList();
        for (WifiP2pDevice device : deviceCollection) {
            LogHelper.logDebug(String.format(Locale.US, "%1$s, Type: %2$s, Status: %3$s", device.deviceName, device.primaryDeviceType, getDeviceStatusForLogging(device.status)));

            // Primary device type might be empty, so also look at the device name.
            if (device.primaryDeviceType.startsWith(DEVICE_TYPE_PHONE) || device.deviceName.contains("Android") || device.deviceName.contains("Phone")) {
                totalPeers++;
                mWifiDirectConsumer.addPeer(device);
                peersUpdated = true;
            }
        }

        // peersUpdated is true exactly when totalPeers is above zero; totalPeers only feeds the
        // log.
        if (!peersUpdated) {
            LogHelper.logDebug("No devices found");

            if (mSocketsOpened) {
                LogHelper.logDebug("Peer device lost while transferring, closing connections");

                // Only the sending side reports a transfer failure; the receiving side just tears
                // down.
                if (mSendingFiles) {
                    mWifiDirectConsumer.markTransferFailed(mApplicationContext.getString(R.string.transfer_connection_closed), null);
                }

                closeConnections(true);
            }
        } else {
            LogHelper.logDebug(String.format(Locale.US, "Found %1$d peers", totalPeers));
        }
    }

    /**
     * Does nothing while already registered. The intent filter is static, built once and shared by
     * every helper instance; the receiver object is created once per helper and reused when
     * registering again.
     */
    public void registerReceiver() {
        if (!mWifiDirectReceiverRegistered) {
            // Setup the intent filter
            if (sWifiDirectIntentFilter == null) {
                sWifiDirectIntentFilter = new IntentFilter();
                sWifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                sWifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
                sWifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                sWifiDirectIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            }

            if (mWifiDirectBroadcastReceiver == null) {
                mWifiDirectBroadcastReceiver = new WifiDirectBroadcastReceiver(this);
            }

            // Register the receiver
            mIgnoreFirstDisconnectEvent = true;
            mApplicationContext.registerReceiver(mWifiDirectBroadcastReceiver, sWifiDirectIntentFilter);
            mWifiDirectReceiverRegistered = true;
        }
    }

    /**
     * The list arrives asynchronously in onPeersAvailable; before a successful initialize this
     * does nothing.
     */
    public void requestPeers() {
        if (mManager != null) {
            mManager.requestPeers(mChannel, this);
        }
    }

    /**
     * getThisDevice returns null until this is first called.
     */
    public void setThisDevice(WifiP2pDevice device) {
        mThisDevice = device;

        mWifiDirectConsumer.setCurrentDevice(mThisDevice);
    }

    /**
     * Starts peer discovery; matching peers reach onPeersAvailable when requestPeers is called. A
     * BUSY failure is retried every 2 seconds on the main looper while the counter is at most
     * getMaxWifiRetries, so a maximum of 3 allows retries at counts 0 through 3, four in all. Any
     * other failure, or running out of retries, tears everything down and reports why.
     */
    public void startDiscovery() {
        // Only the receiving side marks itself as awaiting here; the sending side sets the flag in
        // connect once it has chosen a peer.
        if (!mSendingFiles) {
            // This will trigger logic in handleDisconnect()
            mAwaitingConnectionToRemoteDevice = true;
        }

        mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // Reset on success so a later BUSY burst gets the full retry budget again.
                mWifiDirectBusyRetries = 0;
                LogHelper.logDebug("Success in starting discovery.");
            }

            @Override
            public void onFailure(int reason) {
                if (reason == WifiP2pManager.BUSY && mWifiDirectBusyRetries <= mWifiDirectConsumer.getMaxWifiRetries()) {
                    // Retry upto the defined amount of times
                    LogHelper.logWarn("Failed to start network discovery because the wifi direct framework is busy. Attempting to start discovery again. Retry attempt: " + mWifiDirectBusyRetries);
                    // Incremented before the retry is posted; the re-invoked startDiscovery
                    // re-arms the awaiting flag on the receiving side as well.
                    mWifiDirectBusyRetries++;

                    // Wait for a bit and try again
                    mDiscoveryRetryHandler.postDelayed(() -> startDiscovery(), 2000);
                } else {
                    LogHelper.logError(mApplicationContext, "Failed to start network Discovery. Reason: " + getP2PFailureReasonMessage(reason));

                    // Teardown runs before the reason is reported, which also clears any retry
                    // still queued.
                    closeConnections(true);

                    // Inform UI
                    if (SdkHelper.hasOreo() && reason == WifiP2pManager.ERROR) {
                        // On Oreo and later, a generic ERROR with location services off gets its
                        // own message plus an intent for the location settings screen, and the
                        // return skips the generic message below.
                        if (!isLocationEnabled(mApplicationContext)) {
                            LogHelper.logError(mApplicationContext, "Location services are disabled.");
                            mWifiDirectConsumer.markTransferFailed(mApplicationContext.getString(R.string.location_services_disabled), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            return;
                        }
                    }

                    mWifiDirectConsumer.markTransferFailed(mApplicationContext.getString(R.string.wifi_direct_not_available), null);
                }
            }
        });
    }

    /**
     * Sender half of the transfer protocol, blocking on the caller's thread throughout. Wire
     * order: read the receiver's readiness boolean, then writeUTF the transfer set id and writeInt
     * the file count; only if the count is above zero, writeLong the total size followed, per
     * file, by writeUTF name, writeLong size and the raw bytes; finally read a UTF
     * acknowledgement. Returns true only once the ack was read, whatever its text.
     */
    public boolean transferFiles(List<BackupFile> backupList, IProgressUpdater progressUpdater) {
        boolean result = false;
        // Without a connected socket the pairing never finished; this path reports failure without
        // tearing anything down.
        if (mClientSocket == null || !mClientSocket.isConnected()) {
            LogHelper.logError(mApplicationContext, "The socket is closed, can't transfer");
            mWifiDirectConsumer.markTransferFailed(mApplicationContext.getString(R.string.connection_failed), null);
        } else {
            InputStream inputStream = null;
            DataOutputStream outputStream = null;
            DataInputStream inputStreamSocket = null;

            try {
                LogHelper.logDebug("Waiting to see if remote device is ready to accept files...");
                progressUpdater.setIndeterminateProgress(Common.fromHtml(mApplicationContext.getString(R.string.preparing_transfer_to, getRemoteDeviceName())));

                // Because these wrap the socket's own streams, closing either of them in the
                // finally block also closes the socket.
                inputStreamSocket = new DataInputStream(new BufferedInputStream(mClientSocket.getInputStream()));

                // Wait for the other device to report that it is ready. Report a failure if this takes too long
                mClientSocket.setSoTimeout(SOCKET_WAIT_TIMEOUT);

                // Blocks for up to SOCKET_WAIT_TIMEOUT, and a timeout is reported by the
                // IOException handler. A false reply leaves outputStream null, so the send block
                // is skipped and the method returns false.
                if (inputStreamSocket.readBoolean()) {
                    LogHelper.logDebug("Remote device is ready to accept files. Starting transfer.");
                    outputStream = new DataOutputStream(new BufferedOutputStream(mClientSocket.getOutputStream()));
                } else {
                    LogHelper.logDebug("Remote device is not ready to accept files. Terminating connection.");
                    mWifiDirectConsumer.markTransferFailed(mApplicationContext.getString(R.string.transfer_connection_closed), null);
                }

                if (outputStream != null) {
                    // Tell the other device the transfer set GUID that all of these files belong to
                    LogHelper.logDebug("Sending transferSetGuid");
                    // The receiver must read these fields with the matching DataInputStream calls
                    // in the same order; writeUTF sends a 2-byte length prefix and accepts at most
                    // 65535 encoded bytes.
                    outputStream.writeUTF(mWifiDirectConsumer.getTransferSetId());

                    // Tell other device how many files are coming
                    int filesToSend = backupList.size();
                    LogHelper.logDebug("Starting to send " + filesToSend + " files...");
                    outputStream.writeInt(filesToSend);
                    outputStream.flush();

                    // Read the password that will be used for encryption
                    String encryptionPassword = BackupFileHelper.getEncryptionPassword(mApplicationContext);

                    // With zero files neither the total size nor any file header is sent, and the
                    // method goes straight to waiting for the ack.
                    if (filesToSend > 0) {
                        // Determine total size
                        long totalSizeBytes = 0L;
                        for (BackupFile file : backupList) {
                            if (file != null) {
                                // For .xml.zip entries the size counted is the one
                                // getRawFileDetailsFromZip reports for the file inside the zip,
                                // not the zip's own size, matching the header sent for that file
                                // below.
                                if (file.getFileName().endsWith(".xml.zip")) {
                                    // Use the size of the raw file
                                    BackupFile zippedFileInfo = ProductHelper.getRawFileDetailsFromZip(mApplicationContext, file.getFullPath(), encryptionPassword);
                                    totalSizeBytes += zippedFileInfo.getSizeBytes();
                                } else {
                                    totalSizeBytes += file.getSizeBytes();
                                }
                            }
                        }

                        // Start progress display and send the overall size so the other device can track progress
                        progressUpdater.resetProgress(Common.fromHtml(mApplicationContext.getString(R.string.transferring_to_device, getRemoteDeviceName())), Math.max(
                                (int) (totalSizeBytes / 1024), 1), "KB");
                        // Progress runs in kilobytes with a floor of 1: a total of 5,000 bytes
                        // gives a maximum of 4, and 500 bytes would give 0, which becomes 1 so the
                        // range is never zero.
                        outputStream.writeLong(totalSizeBytes);
                        outputStream.flush();

                        // Send each file
                        long totalSentBytes = 0;
                        for (BackupFile file : backupList) {
                            // For a zip the header name and size describe the inner file, while
                            // the bytes come from createInputStream with the same password.
                            if (file.getFileName().endsWith(".xml.zip")) {
                                // Send details of the RAW file within the ZIP
                                BackupFile zippedFileInfo = ProductHelper.getRawFileDetailsFromZip(mApplicationContext, file.getFullPath(), encryptionPassword);
                                LogHelper.logDebug(String.format(Locale.US, "Sending %1$s, size: %2$d bytes", zippedFileInfo.getFileName(), zippedFileInfo.getSizeBytes()));
                                outputStream.writeUTF(zippedFileInfo.getFileName());
                                outputStream.writeLong(zippedFileInfo.getSizeBytes());
                            } else {
                                LogHelper.logDebug(String.format(Locale.US, "Sending %1$s, size: %2$d bytes", file.getFileName(), file.getSizeBytes()));
                                outputStream.writeUTF(file.getFileName());
                                outputStream.writeLong(file.getSizeBytes());
                            }
                            outputStream.flush();
                            inputStream = BackupFileHelper.Instance().createInputStream(mApplicationContext, file.getFileName(), file.getFullPath(), encryptionPassword);
                            int currentFileBytes;
                            // A 1 KB buffer; the loop ends when read returns -1 at end of stream.
                            // Progress is the running total across all files in whole kilobytes,
                            // e.g. after 3,000 bytes it shows 2.
                            byte[] buf = new byte[1024];

                            // read file and write it into socket
                            while ((currentFileBytes = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, currentFileBytes);
                                // Update progress display
                                totalSentBytes += currentFileBytes;
                                progressUpdater.setProgressValue((int) (totalSentBytes / 1024));
                            }
                            // Closed and nulled per file, so the finally block only closes a
                            // stream left open by an exception partway through a file.
                            inputStream.close();
                            inputStream = null;
                            // Total bytes sent so far across all files
                            LogHelper.logDebug("Sent " + totalSentBytes + " bytes");
                        }

                        outputStream.flush();
                    }

                    LogHelper.logDebug("Sending finished, awaiting ack from the receiver...");
                    // Blocks under the 30-second read timeout set earlier, so a receiver that
                    // takes longer than that to acknowledge causes an IOException and a failed
                    // transfer even though every byte was written.
                    String clientAck = inputStreamSocket.readUTF();
                    if (FILES_RECEIVED_ACK.equals(clientAck)) {
                        LogHelper.logDebug("Ack received - File transfer finished");
                    } else {
                        LogHelper.logWarn("Expected " + FILES_RECEIVED_ACK + " from the client, but received: " + clientAck);
                    }

                    // Closing this stream also closes the socket, so the pause below only delays
                    // the group teardown done in the finally block.
                    outputStream.close();
                    outputStream = null;

                    // Wait a second before closing the connection
                    Thread.sleep(1000);

                    result = true;
                }
            } catch (IOException ex) {
                // IOException covers timeouts and lost sockets and shows the connection-closed
                // message; any other exception shows its own message instead.
                LogHelper.logError(mApplicationContext, "Could not transfer", ex);
                mWifiDirectConsumer.markTransferFailed(mApplicationContext.getString(R.string.transfer_connection_closed), null);
            } catch (Exception ex) {
                LogHelper.logError(mApplicationContext, "Could not transfer", ex);
                mWifiDirectConsumer.markTransferFailed("Transfer failed: " + ex.getMessage(), null);
            } finally {
                // Close all connections
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogHelper.logError(mApplicationContext, "Could not close fileInputStream", e);
                    }
                }

                if (inputStreamSocket != null) {
                    try {
                        inputStreamSocket.close();
                    } catch (IOException e) {
                        LogHelper.logError(mApplicationContext, "Could not close socketInputStream", e);
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        LogHelper.logError(mApplicationContext, "Could not close socketOutputStream", e);
                    }
                }

                // Each attempt that passed the socket check ends with full teardown, success or
                // not, so another transfer needs a new pairing.
                closeConnections(true);
            }
        }

        return result;
    }

    /**
     * Swaps the callback target and context while keeping the manager, channel, sockets and flags,
     * so an existing pairing carries on with the new consumer.
     */
    public void updateConsumer(IWifiDirectConsumer newConsumerObject, Context newApplicationContext) {
        mWifiDirectConsumer = newConsumerObject;
        mApplicationContext = newApplicationContext.getApplicationContext();
    }
    // endregion

    // region Constructors
    public WifiDirectHelper(Context context, boolean sendingFiles, IWifiDirectConsumer newConsumerObject) {
        // Only the application context is stored, so the helper holds no reference to the context
        // passed in.
        mApplicationContext = context.getApplicationContext();
        mWifiDirectConsumer = newConsumerObject;

        // Fixed for the helper's lifetime; it selects sender or receiver behavior in
        // startDiscovery, handleDisconnect and onPeersAvailable.
        mSendingFiles = sendingFiles;
    }
    // endregion

    // region Private Methods
    private void closeSockets() {
        // Each reference is nulled only when its close succeeds.
        LogHelper.logDebug("Closing sockets");

        if (mClientSocket != null && mClientSocket.isConnected()) {
            try {
                mClientSocket.close();
                mClientSocket = null;
            } catch (IOException e) {
                LogHelper.logError(mApplicationContext, "Could not close client socket", e);
            }
        }

        if (mServerSocket != null && mServerSocket.isBound()) {
            try {
                mServerSocket.close();
                mServerSocket = null;
            } catch (IOException e) {
                LogHelper.logError(mApplicationContext, "Could not close server socket", e);
            }
        }

        // Cleared even if a close failed, so later disconnect and peer-loss events no longer treat
        // a transfer as running.
        mSocketsOpened = false;
    }

    @SuppressWarnings("deprecation")
    private static Boolean isLocationEnabled(Context context) {
        // API 28 and later ask LocationManager directly; older versions read the secure
        // LOCATION_MODE setting, where a missing value counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return (mode != Settings.Secure.LOCATION_MODE_OFF);
        }
    }

    private void openClientSockets(String groupOwnerIpAddress) throws IOException {
        // Open socket and connect to the group owner
        if (mClientSocket != null) {
            // The old socket is closed if connected, and the field is replaced below in any case.
            LogHelper.logWarn("Client socket exists while trying to create, closing now.");
            if (mClientSocket.isConnected()) {
                mClientSocket.close();
            }
        }

        LogHelper.logDebug("Opening client socket");
        // Set before connecting, so a disconnect or peer loss during the retries is already
        // treated as a transfer in progress.
        mSocketsOpened = true;
        int retries = 0;
        // Up to six attempts, the first plus five retries, each limited by
        // SOCKET_CONNECTION_TIMEOUT with a 1-second pause between; the sixth failure rethrows to
        // onConnectionInfoAvailable.
        do {
            // A new Socket per attempt, because a Socket cannot connect again after a failed
            // attempt.
            mClientSocket = new Socket();

            try {
                LogHelper.logDebug("Connecting to " + groupOwnerIpAddress + ":" + TRANSFER_PORT);
                mClientSocket.connect(new InetSocketAddress(groupOwnerIpAddress, TRANSFER_PORT), SOCKET_CONNECTION_TIMEOUT);
                if (mClientSocket.isConnected()) {
                    LogHelper.logDebug("Client socket - " + mClientSocket.isConnected());
                    return;
                }
            } catch (IOException e) {
                if (retries < 5) {
                    LogHelper.logDebug("Could not open connection to remote device, trying again after 1 second.", e);
                    try {
                        mClientSocket.close();
                    } catch (IOException ex) {
                        LogHelper.logDebug("Could not close socket");
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        LogHelper.logDebug("Could not sleep");
                    }
                    retries++;
                } else {
                    LogHelper.logError(mApplicationContext, "Could not open connection to remote device, giving up.", e);
                    throw e;
                }
            }
        } while (true);
    }

    private void openServerSockets() throws IOException {
        // Open server socket and wait for the client to connect
        if (mServerSocket != null) {
            // A leftover bound socket would make the new bind on TRANSFER_PORT fail, so it is
            // closed first.
            LogHelper.logWarn("Server socket exists while trying to create, closing now.");
            if (mServerSocket.isBound()) {
                mServerSocket.close();
            }
        }

        if (mClientSocket != null) {
            LogHelper.logWarn("Client socket exists while trying to create, closing now.");
            if (mClientSocket.isConnected()) {
                mClientSocket.close();
            }
        }

        LogHelper.logDebug("Opening server sockets");
        // Binds on all local addresses; the timeout applies to accept, which throws a
        // SocketTimeoutException if no client connects in time.
        mServerSocket = new ServerSocket(TRANSFER_PORT);
        mServerSocket.setSoTimeout(SOCKET_WAIT_TIMEOUT);
        LogHelper.logDebug("Socket opened, awaiting client connection...");
        mClientSocket = mServerSocket.accept();
        LogHelper.logDebug("Client connected " + mClientSocket.getRemoteSocketAddress());
        // Set only after a client has arrived, unlike the client side, which sets it before
        // connecting.
        mSocketsOpened = true;
    }

    private void removeP2PGroup() {
        // Cleans up any dangling groups from previous users of the wifi direct api
        if (mManager != null) {
            // Asynchronous; failure is only logged, so initialize and teardown carry on whether or
            // not a group existed.
            mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogHelper.logDebug("Group removed");
                }

                @Override
                public void onFailure(int reason) {
                    LogHelper.logDebug("Group removal failure. Reason: " + getP2PFailureReasonMessage(reason));
                }
            });
        }
    }
    // endregion

    // region Private Static Methods
    private static String getDeviceStatusForLogging(int deviceStatus) {
        // Maps WifiP2pDevice status codes to labels used only in the peer log lines.
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";
        }
    }

    private static String getP2PFailureReasonMessage(int reasonCode) {
        // Maps WifiP2pManager failure codes to log text; unlisted codes become "Unknown error".
        switch (reasonCode) {
            case WifiP2pManager.BUSY:
                return "The framework is busy";
            case WifiP2pManager.ERROR:
                return "Internal error";
            case WifiP2pManager.NO_SERVICE_REQUESTS:
                return "No service requests are added";
            case WifiP2pManager.P2P_UNSUPPORTED:
                return "P2P is unsupported on this device";
            default:
                return "Unknown error";
        }
    }
    // endregion

    // region Private Fields
    private static IntentFilter sWifiDirectIntentFilter;

    /**
     * Always an application context, set by the constructor and updateConsumer.
     */
    private Context mApplicationContext;
    /**
     * Null until initialize succeeds; requestPeers, closeConnections and removeP2PGroup check it,
     * but connect and startDiscovery do not.
     */
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private WifiDirectBroadcastReceiver mWifiDirectBroadcastReceiver;
    private boolean mWifiDirectReceiverRegistered;
    /**
     * Listening socket, used only on the group owner side.
     */
    private ServerSocket mServerSocket;
    /**
     * The single transfer socket in both roles, accepted on the owner and connected on the client;
     * transferFiles reads from and writes to it.
     */
    private Socket mClientSocket;
    /**
     * Set by connect and by onGroupInfoAvailable.
     */
    private WifiP2pDevice mOtherDevice;
    private WifiP2pDevice mThisDevice;
    private String mRemoteDeviceName;
    private final boolean mSendingFiles;
    private final Handler mDiscoveryRetryHandler = new Handler(Looper.getMainLooper());
    private IWifiDirectConsumer mWifiDirectConsumer;
    /**
     * True from socket setup until closeSockets; it marks that pairing got as far as a transfer
     * channel.
     */
    private boolean mSocketsOpened;
    /**
     * True while a connect attempt, or discovery on the receiver, is pending; it decides whether
     * handleConnection acts and whether a disconnect counts as a pairing failure.
     */
    private boolean mAwaitingConnectionToRemoteDevice;
    // Set when the receiver is registered so that the first disconnect event received afterwards is ignored
    private boolean mIgnoreFirstDisconnectEvent;
    /**
     * Consecutive BUSY retries of discoverPeers, reset on success.
     */
    private int mWifiDirectBusyRetries = 0;
    // endregion

    // region Interface
    public interface IWifiDirectConsumer {
        /**
         * Callbacks run on the thread that triggered them: the main looper for the framework
         * listeners, the socket thread for onConnectedToRemoteDevice and socket failures, and the
         * caller's thread in transferFiles.
         */
        void addPeer(WifiP2pDevice newPeer);

        // region Connection
        // Methods to interact with paired devices
        void clearPeers();

        void connectionFailed();

        /**
         * Used to name the remote device when connect supplied no name.
         */
        String getDeviceName(WifiP2pDevice device);

        void onConnectedToRemoteDevice();

        void pairingFailed(String errorMessage);
        // endregion

        // region Transfer
        // Transfer-specific methods
        void cancelConnectionAttemptCountdownTimer();

        void clearAdapter();

        /**
         * Compared with <= in startDiscovery, so it allows one more retry than its value.
         */
        int getMaxWifiRetries();

        /**
         * Written with writeUTF, so its encoded form must fit in 65535 bytes.
         */
        String getTransferSetId();

        /**
         * The intent is non-null only for the location-services case in startDiscovery.
         */
        void markTransferFailed(String localizedMessage, Intent requiredConfigurationIntent);
        // endregion

        void setCurrentDevice(WifiP2pDevice device);
    }
    // endregion
}
