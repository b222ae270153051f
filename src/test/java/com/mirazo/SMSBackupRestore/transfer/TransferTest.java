/*
 * Runs two TransferActivity instances in one Robolectric process as the sending and the receiving
 * phone. WifiP2pHost replaces the Wi-Fi P2P manager, so the test decides which peers are found,
 * whether discovery fails and what group and connection each channel sees. pair() brings both
 * phones to a connection with the receiving phone as group owner at the loopback address. Tests
 * then pick files on the sender, answer the receiver's accept dialog and inspect the restore the
 * receiver starts. setUp writes one SMS and one call backup into the backup folder and clears the
 * host's static lists, which would otherwise carry over between tests.
 */
package com.mirazo.SMSBackupRestore.transfer;

import static com.mirazo.SMSBackupRestore.settings.Screens.dialog;
import static com.mirazo.SMSBackupRestore.settings.Screens.idle;
import static com.mirazo.SMSBackupRestore.settings.Screens.press;
import static com.mirazo.SMSBackupRestore.settings.Screens.pressYes;
import static com.mirazo.SMSBackupRestore.settings.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.TransferActivity;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.testing.FakeTelephonyProvider;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Drawer Transfer -> one phone sends its newest backups (or a fresh one) over Wi-Fi Direct, the other
 * receives them. Both phones run in this process; the host's Wi-Fi P2P service is Robolectric's,
 * and the two phones' sockets meet on this machine's loopback address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferTest.WifiP2pHost.class)
public class TransferTest {

	/**
	 * The sender's list must include these phones and leave out PRINTER, which differs only by
	 * name, address and its primaryDeviceType string.
	 */
	private static final WifiP2pDevice SENDING_PHONE = device("Sending phone", "02:00:00:00:00:01", "10-0050F204-5");
	private static final WifiP2pDevice RECEIVING_PHONE = device("Receiving phone", "02:00:00:00:00:02", "10-0050F204-5");
	private static final WifiP2pDevice PRINTER = device("Office printer", "02:00:00:00:00:03", "3-0050F204-1");
	// No device type reported: the name tells it is a phone.
	private static final WifiP2pDevice UNTYPED_PHONE = device("Android_4f2a", "02:00:00:00:00:04", "");

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Both controllers stay null until open() or pair() runs; tearDown skips the null ones.
	 */
	private ActivityController<TransferActivity> mReceiver;
	private ActivityController<TransferActivity> mSender;
	private File mSmsBackup;
	private File mCallsBackup;

	@Before
	public void setUp() throws IOException {
		// The lists are static, so channels left from an earlier test would shift the indexes
		// pair() reads.
		WifiP2pHost.sChannels.clear();
		WifiP2pHost.sPeers.clear();
		WifiP2pHost.sDiscoveryFailure = -1;
		// Both phones are the same application, so one set of grants covers both.
		shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_CONTACTS, Manifest.permission.WAKE_LOCK);
		// The receiving phone already uses the app as its SMS app.
		RoleManager roles = mApp.getSystemService(RoleManager.class);
		// Held by the one application, the role counts for both phones.
		shadowOf(roles).addAvailableRole(RoleManager.ROLE_SMS);
		shadowOf(roles).addHeldRole(RoleManager.ROLE_SMS);

		File folder = new File(mApp.getCacheDir(), "backups");
		// Fails if the folder already exists.
		assertTrue(folder.mkdirs());
		// The preference value ends in a slash.
		PreferenceHelper.setStringPreference(mApp, "Backup Folder", folder.getAbsolutePath() + "/");
		// The file names carry a timestamp, and the count attribute matches the number of elements
		// in each file.
		mSmsBackup = write(new File(folder, "sms-20240101120000.xml"), "<smses count=\"2\" backup_date=\"1704110400000\">"
				+ "<sms address=\"+15550100\" date=\"1704100000000\" type=\"1\" body=\"Hello\" />"
				+ "<sms address=\"+15550101\" date=\"1704100001000\" type=\"2\" body=\"See you\" /></smses>");
		mCallsBackup = write(new File(folder, "calls-20240101120000.xml"), "<calls count=\"1\" backup_date=\"1704110400000\">"
				+ "<call number=\"+15550100\" duration=\"30\" date=\"1704100000000\" type=\"1\" /></calls>");

		// Wi-Fi Direct is idle: the service's sticky state says not connected.
		mApp.sendStickyBroadcast(connectionChanged(false));
	}

	@After
	public void tearDown() {
		for (ActivityController<TransferActivity> phone : Arrays.asList(mSender, mReceiver)) {
			if (phone != null) {
				// Each phone is taken through pause, stop and destroy, and idle() then runs any
				// work they posted.
				phone.pause().stop().destroy();
			}
		}
		idle();
	}

	@Test
	public void sendsTheNewestBackupsToTheReceivingPhone() throws IOException {
		List<String> listed = pair();
		// Only phones are offered, whether the device type or only the name says so.
		assertEquals(Arrays.asList("Receiving phone", "Android_4f2a"), listed);

		Fragment selection = sendNewestBackups();
		pressYes(fragment(mReceiver, "receive_fragment").getChildFragmentManager(), "accept_transfer");

		assertEquals(mApp.getString(R.string.check_receiving_phone),
				message(selection.getChildFragmentManager(), "transfer_complete"));
		// Both phones must report the same transfer set id.
		assertEquals(mSender.get().getTransferSetId(), mReceiver.get().getTransferSetId());

		// The receiving phone restores what it received: copies of the two backups.
		waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
		Intent restore = shadowOf(mApp).getNextStartedService();
		assertEquals(BackupRestoreService.ACTION_RESTORE, restore.getAction());
		assertArrayEquals(Files.readAllBytes(mSmsBackup.toPath()), received(restore, BackupRestoreService.EXTRAS_MESSAGES_FILES, mSmsBackup.getName()));
		assertArrayEquals(Files.readAllBytes(mCallsBackup.toPath()), received(restore, BackupRestoreService.EXTRAS_CALLS_FILES, mCallsBackup.getName()));
	}

	@Test
	public void aFreshBackupIsSentWhenTheUserKeepsCurrentState() throws Exception {
		// Fills the provider this test's fresh backup reads: four SMS and two calls.
		FakeTelephonyProvider.install();
		for (int i = 0; i < 4; i++) {
			FakeTelephonyProvider.addSms("+1555010" + i, "Message " + i, 1700000000000L + i, 1);
		}
		FakeTelephonyProvider.addCall("+15550100", 1700000000000L, 30, 1);
		FakeTelephonyProvider.addCall("+15550101", 1700000001000L, 60, 2);
		pair();

		// "Current state" is already ticked: pressing Transfer backs the phone up first.
		Fragment selection = fragment(mSender, "file_selection");
		// Pressed without choosing most recent, so the ticked current-state option makes the phone
		// back up first.
		mSender.get().findViewById(R.id.wizard_action_next_textView).performClick();
		idle();
		Intent backup = shadowOf(mApp).getNextStartedService();
		assertEquals("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.backup_transfer", backup.getAction());
		// The host runs the service's work.
		Method work = BackupRestoreService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(Robolectric.buildIntentService(BackupRestoreService.class, backup).create().get(), backup);
		idle();
		pressYes(fragment(mReceiver, "receive_fragment").getChildFragmentManager(), "accept_transfer");
		assertEquals(mApp.getString(R.string.check_receiving_phone),
				message(selection.getChildFragmentManager(), "transfer_complete"));
		waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
		Intent restore = shadowOf(mApp).getNextStartedService();
		// The backups sent must hold exactly the four SMS and two calls added above.
		assertEquals(4, count(restore, BackupRestoreService.EXTRAS_MESSAGES_FILES, "<sms "));
		assertEquals(2, count(restore, BackupRestoreService.EXTRAS_CALLS_FILES, "<call "));
	}

	@Test
	public void aZippedBackupArrivesAsTheBackupInside() throws IOException {
		// The newest messages backup is compressed.
		byte[] xml = Files.readAllBytes(mSmsBackup.toPath());
		// The same XML with a larger backup_date, so this copy should be chosen as the newest
		// messages backup.
		String newer = new String(xml, StandardCharsets.UTF_8).replace("1704110400000", "1704196800000");
		// The zip holds one entry, and the restore must receive that entry's XML under the entry's
		// name, unzipped.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mSmsBackup.getParentFile(), "sms-20240102120000.xml.zip")))) {
			zip.putNextEntry(new ZipEntry("sms-20240102120000.xml"));
			zip.write(newer.getBytes(StandardCharsets.UTF_8));
		}
		pair();

		sendNewestBackups();
		pressYes(fragment(mReceiver, "receive_fragment").getChildFragmentManager(), "accept_transfer");

		waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
		Intent restore = shadowOf(mApp).getNextStartedService();
		assertArrayEquals(newer.getBytes(StandardCharsets.UTF_8), received(restore, BackupRestoreService.EXTRAS_MESSAGES_FILES, "sms-20240102120000.xml"));
	}

	@Test
	public void receiverSayingNoEndsTheSend() {
		pair();

		Fragment selection = sendNewestBackups();
		Fragment receive = fragment(mReceiver, "receive_fragment");
		// The receiver presses the negative button of its accept dialog.
		press(dialog(receive.getChildFragmentManager(), "accept_transfer"), DialogInterface.BUTTON_NEGATIVE);

		assertEquals(mApp.getString(R.string.transfer_connection_closed),
				message(selection.getChildFragmentManager(), "transfer_failed"));
		// The refusal also makes the receiver's activity finish.
		waitFor(() -> mReceiver.get().isFinishing());
	}

	@Test
	public void losingTheOtherPhoneAfterPairingEndsTheTransfer() {
		pair();
		fragment(mSender, "file_selection");

		// The receiving phone goes out of range: the host finds no peers any more.
		WifiP2pHost.sPeers.clear();
		// An empty peer list after pairing must end the transfer on the sender.
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));

		Fragment selection = fragment(mSender, "file_selection");
		assertEquals(mApp.getString(R.string.transfer_connection_closed),
				message(selection.getChildFragmentManager(), "transfer_failed"));
	}

	@Test
	public void leavingMidTransferAsksFirstThenStartsOver() {
		pair();
		fragment(mSender, "file_selection");

		// Back in the middle of a transfer must ask for confirmation before leaving.
		mSender.get().onBackPressed();
		idle();
		FragmentManager fragments = mSender.get().getSupportFragmentManager();
		assertEquals(mApp.getString(R.string.confirm_cancel_operation), message(fragments, "confirm_cancel"));
		pressYes(fragments, "confirm_cancel");

		// Back at the choice between sending and receiving, with the connection dropped.
		assertNotNull(mSender.get().findViewById(R.id.transfer_initial_send_button));
		// Confirming drops the Wi-Fi Direct helper.
		assertEquals(null, mSender.get().getWifiDirectHelper());
	}

	@Test
	public void wifiOrLocationSwitchedOffIsExplained() {
		WifiManager wifi = mApp.getSystemService(WifiManager.class);
		// With Wi-Fi off, pressing send shows the wifi_disabled dialog.
		wifi.setWifiEnabled(false);
		mSender = open();
		mSender.get().findViewById(R.id.transfer_initial_send_button).performClick();
		assertEquals(mApp.getString(R.string.wifi_disabled),
				message(fragment(mSender, "send_fragment").getChildFragmentManager(), "wifi_disabled"));
		mSender.pause().stop().destroy();

		// Wi-Fi on, but discovery fails because location is off.
		wifi.setWifiEnabled(true);
		shadowOf(mApp.getSystemService(LocationManager.class)).setLocationEnabled(false);
		// Any value other than -1 makes discoverPeers fail with it.
		WifiP2pHost.sDiscoveryFailure = WifiP2pManager.ERROR;
		mSender = open();
		mSender.get().findViewById(R.id.transfer_initial_send_button).performClick();
		assertEquals(mApp.getString(R.string.location_services_disabled),
				message(fragment(mSender, "send_fragment").getChildFragmentManager(), "transfer_failed"));
	}

	/**
	 * Both phones open Transfer from the drawer; the receiver waits, the sender lists the phones
	 * the host finds and picks the receiving phone, and the host connects them. Returns the device
	 * names the sender listed.
	 */
	private List<String> pair() {
		// The receiver must be opened first so that its channel is the first one the host records.
		mReceiver = open();
		// With the footer hidden, the intro still fills the screen: its buttons can be seen and tapped.
		idle();
		// The layout must have a height even with the footer hidden.
		assertTrue(mReceiver.get().findViewById(R.id.transfer_activity_layout).getHeight() > 0);
		assertShown(mReceiver.get().findViewById(R.id.transfer_initial_send_button));
		assertShown(mReceiver.get().findViewById(R.id.transfer_initial_receive_button));
		mReceiver.get().findViewById(R.id.transfer_initial_receive_button).performClick();
		idle();
		assertShown(fragment(mReceiver, "receive_fragment").getView());
		mSender = open();
		mSender.get().findViewById(R.id.transfer_initial_send_button).performClick();
		idle();
		// The receiving phone opened its channel first.
		assertEquals(2, WifiP2pHost.sChannels.size());
		WifiP2pManager.Channel receiverChannel = WifiP2pHost.sChannels.get(0);
		WifiP2pManager.Channel senderChannel = WifiP2pHost.sChannels.get(1);

		WifiP2pHost.sPeers.addAll(Arrays.asList(RECEIVING_PHONE, PRINTER, UNTYPED_PHONE));
		// Rows are read from the adapter's views, so the names are checked as the list renders
		// them.
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		ListView list = mSender.get().findViewById(R.id.transfer_send_receiver_listView);
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			listed.add(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.device_list_row_name_textView)).getText().toString());
		}
		int picked = listed.indexOf("Receiving phone");
		// The item click picks the receiving phone by its position in the list.
		list.performItemClick(list.getAdapter().getView(picked, null, list), picked, picked);
		idle();

		// The host forms the group: the receiving phone owns it, at this machine's address.
		WifiP2pHost host = Shadow.extract(mApp.getSystemService(WifiP2pManager.class));
		WifiP2pGroup ownerGroup = new WifiP2pGroup();
		ownerGroup.setIsGroupOwner(true);
		ownerGroup.setOwner(RECEIVING_PHONE);
		ownerGroup.addClient(SENDING_PHONE);
		// The receiver's channel reports an owned group with the sender as client and itself as
		// owner.
		host.setGroupInfo(receiverChannel, ownerGroup);
		host.setConnectionInfo(receiverChannel, info(true));
		WifiP2pGroup clientGroup = new WifiP2pGroup();
		clientGroup.setOwner(RECEIVING_PHONE);
		// The sender's channel reports a group owned by the receiving phone, with itself as
		// client.
		host.setGroupInfo(senderChannel, clientGroup);
		host.setConnectionInfo(senderChannel, info(false));
		// Both phones react to the same connection broadcast; each then reads its own channel's
		// information.
		broadcast(connectionChanged(true));

		// Waits for the receiver's accept dialog, which means pairing has finished.
		dialog(fragment(mReceiver, "receive_fragment").getChildFragmentManager(), "accept_transfer");
		return listed;
	}

	private static void assertShown(View view) {
		// Visible and laid out with a nonzero size.
		assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
	}

	private ActivityController<TransferActivity> open() {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(TransferActivity.class, new Intent(mApp, TransferActivity.class)).setup();
	}

	private void broadcast(Intent intent) {
		// idle() makes the receivers run before the method returns.
		mApp.sendBroadcast(intent);
		idle();
	}

	private static Fragment fragment(ActivityController<TransferActivity> phone, String tag) {
		FragmentManager fragments = phone.get().getSupportFragmentManager();
		// Waits until the fragment exists and has created its view.
		waitFor(() -> fragments.findFragmentByTag(tag) != null && fragments.findFragmentByTag(tag).getView() != null);
		return fragments.findFragmentByTag(tag);
	}

	private static String message(FragmentManager fragments, String tag) {
		// Reads the dialog's text from the platform message view.
		return ((TextView) dialog(fragments, tag).findViewById(android.R.id.message)).getText().toString();
	}

	/** The sender picks its most recent backups and presses Transfer. */
	private Fragment sendNewestBackups() {
		// The most-recent option is only clicked once it is enabled.
		Fragment selection = fragment(mSender, "file_selection");
		View mostRecent = selection.getView().findViewById(R.id.transfer_file_selection_most_recent_radioButton);
		waitFor(mostRecent::isEnabled);
		mostRecent.performClick();
		mSender.get().findViewById(R.id.wizard_action_next_textView).performClick();
		idle();
		return selection;
	}

	/** How often the text occurs in the file a restore was started with. */
	private static int count(Intent restore, String extra, String text) throws IOException {
		// Only the first file in the list is read.
		BackupFileListResult files = (BackupFileListResult) restore.getSerializableExtra(extra);
		String xml = new String(Files.readAllBytes(new File(files.Files.get(0).getFullPath()).toPath()), StandardCharsets.UTF_8);
		// The text is used as a regex; the limit -1 keeps trailing empty pieces, so "x<sms y<sms "
		// splits into 3 pieces and counts 2.
		return xml.split(text, -1).length - 1;
	}

	/** The bytes of the file a restore was started with, which must be a copy named so. */
	private byte[] received(Intent restore, String extra, String name) throws IOException {
		// The restore must hold exactly one file with the given name.
		BackupFileListResult files = (BackupFileListResult) restore.getSerializableExtra(extra);
		assertEquals(1, files.Files.size());
		assertEquals(name, files.Files.get(0).getFileName());
		File received = new File(files.Files.get(0).getFullPath());
		// Not the sender's own file: both phones share this process's storage.
		assertNotEquals(mSmsBackup.getParentFile(), received.getParentFile());
		return Files.readAllBytes(received.toPath());
	}

	private static File write(File file, String xml) throws IOException {
		// Prepends the XML declaration to the given body.
		Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n" + xml)
				.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static WifiP2pDevice device(String name, String address, String type) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = address;
		device.primaryDeviceType = type;
		// Status AVAILABLE.
		device.status = WifiP2pDevice.AVAILABLE;
		return device;
	}

	private static WifiP2pInfo info(boolean groupOwner) {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = groupOwner;
		// The loopback address makes the two phones' sockets meet on this machine.
		info.groupOwnerAddress = InetAddress.getLoopbackAddress();
		return info;
	}

	private static Intent connectionChanged(boolean connected) {
		Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		// The network info says connected or disconnected for the P2P network type.
		intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Only a connected broadcast carries P2P info, and it always marks the group owner.
		if (connected) {
			intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info(true));
		}
		return intent;
	}

	/**
	 * Robolectric's Wi-Fi P2P service, plus what it leaves out: discovery, the peer list the host
	 * found, and cancelling a connection. Remembers each channel the app opens.
	 */
	@Implements(WifiP2pManager.class)
	public static class WifiP2pHost extends ShadowWifiP2pManager {
		private static void onMainLooper(Runnable answer) {
			// Posting answers the listener after the call has returned, on the main looper, the
			// next time it runs.
			new Handler(Looper.getMainLooper()).post(answer);
		}

		/**
		 * Channels in the order the app opened them.
		 */
		static final List<WifiP2pManager.Channel> sChannels = new ArrayList<>();
		static final List<WifiP2pDevice> sPeers = new ArrayList<>();
		/** Why discovery fails, or -1 when it starts. */
		static int sDiscoveryFailure = -1;

		@Implementation
		@Override
		protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
			// The channel comes from Robolectric's own implementation and is only recorded here.
			WifiP2pManager.Channel channel = super.initialize(context, looper, listener);
			sChannels.add(channel);
			return channel;
		}

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			// The failure is read at call time, so a later change does not alter an answer that is
			// already posted.
			int failure = sDiscoveryFailure;
			onMainLooper(() -> {
				if (failure < 0) {
					listener.onSuccess();
				} else {
					listener.onFailure(failure);
				}
			});
		}

		@Implementation
		protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
			// A copy of the peers at request time, so clearing sPeers later does not change a
			// pending answer.
			WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(sPeers));
			onMainLooper(() -> listener.onPeersAvailable(peers));
		}

		@Implementation
		protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			// Cancelling always succeeds.
			onMainLooper(listener::onSuccess);
		}
	}
}
