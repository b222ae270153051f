package com.mirazo.SMSBackupRestore.activities;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AlertDialogFragment;
import com.mirazo.SMSBackupRestore.controls.DialogFragmentCommon;
import com.mirazo.SMSBackupRestore.fragments.TransferFileSelectionFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferIntroFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferReceiveFragment;
import com.mirazo.SMSBackupRestore.fragments.TransferSendFragment;
import com.mirazo.SMSBackupRestore.utilities.AdsHelper;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.WifiDirectHelper;

import java.util.UUID;

/**
 * Activity which handles the transferring process between 2 devices
 */
public class TransferActivity extends CustomActionBarActivity
    implements TransferIntroFragment.ITransferIntroFragmentHolder, TransferFragment.ITransferFragmentHolder,
    DialogFragmentCommon.IAlertDialogClickHandler

{
  private static final String TAG_SEND_FRAGMENT = "send_fragment";

  private static final String TAG_RECEIVE_FRAGMENT = "receive_fragment";

  private static final String BUNDLE_KEY_PICKED_SENDER_RECEIVER = "picked_sender_receiver";

  private static final String BUNDLE_KEY_PAIRED_REMOTE_DEVICE = "paired_remote_device";

  private static final String BUNDLE_KEY_IS_SENDING = "is_sending";

  private static final String BUNDLE_TRANSFER_SET_ID = "transfer_set_id";

  private static final String TAG_TRANSFER_FILE_SELECTION_FRAGMENT = "file_selection";

  private static final String RETRY_PERMISSION_DIALOG_TAG = "retry_permission_dialog";

  private static final String SETTINGS_DIALOG_TAG = "settings_dialog";

  private static final String CONFIRM_CANCEL_DIALOG_TAG = "confirm_cancel";

  private static final String BUNDLE_WIFI_RETRY_COUNTER = "wifi_retry_counter";

  private static final String TAG_INTRO_FRAGMENT = "intro_fragment";

  /**
   * The same code must be passed when requesting permissions and checked in
   * onRequestPermissionsResult. Results with any other code are ignored.
   */
  private static final int REQUEST_CODE_TRANSFER = 7;

  /**
   * Indicates whether user has picked sending or receiving (intro fragment no longer shown)
   */
  private boolean mPickedSenderReceiver = false;

  private int mWifiRetryCounter = 0;

  /**
   * Flag to indicate whether user is sending or receiving the files
   */
  private boolean mSendingFiles;

  private PermissionManager mPermissionManager;

  private AdsHelper mAdsHelper;

  /**
   * Provides a helper to manage a WiFi direct connection
   */
  private WifiDirectHelper mWifiDirectHelper;

  /**
   * Identifies a unique ID for the transfer set
   */
  private String mCurrentTransferSetId;

  /**
   * The logical divider between the bottom of the content and the start of footer layout below
   * (which contains dots)
   */
  private View mBottomDivider;

  /**
   * The footer layout (contains only dots to indicate the steps)
   */
  private View mFooterLayout;

  /**
   * Indicates whether user has paired with another mobile
   */
  private boolean mPairedWithRemoteDevice;

  /**
   * Contains reference to image view dots
   */
  private ImageView[] mDots;

  /**
   * Drawable for active dot
   */
  private Drawable mActiveDot;

  /**
   * Drawable for inactive dot
   */
  private Drawable mInactiveDot;

  private TextView mTransferTextView;

  @Override
  public String getTransferSetId()
  {
    return mCurrentTransferSetId;
  }

  /**
   * Gets the helper instance used to manage the WiFi Direct connection
   *
   * @return Helper to manage a connection
   */
  @Override
  public WifiDirectHelper getWifiDirectHelper()
  {
    return mWifiDirectHelper;
  }

  @Override
  public void onBackPressed()
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    int backstackEntryCount = fragmentManager.getBackStackEntryCount();
    // The intro fragment is itself a back stack entry, so more than one entry means a send,
    // receive or file selection step is showing. Back then asks for confirmation instead of
    // leaving.
    if (backstackEntryCount > 1)
    {
      // ask the user to confirm cancelling the operation
      String confirmCancelOperationMessage =
          getString(R.string.confirm_cancel_operation);

      showDialogSafely(AlertDialogFragment.newInstance(null,
          confirmCancelOperationMessage, getString(R.string.button_yes),
          getString(R.string.button_no)), CONFIRM_CANCEL_DIALOG_TAG);
      return;
    }

    finish();
  }

  @Override
  public void onDialogCancel(String dialogId, DialogInterface dialog)
  {
  }

  @Override
  public void onDialogDismiss(String dialogId, DialogInterface dialog)
  {
  }

  @Override
  public void onDialogNegativeClick(final String dialogId, DialogInterface dialog, int which)
  {
    // The transfer cannot go on without the permissions, so declining either permission dialog
    // closes the activity.
    if (RETRY_PERMISSION_DIALOG_TAG.equals(dialogId) || SETTINGS_DIALOG_TAG.equals(dialogId))
    {
      finish();
    }
  }

  @Override
  public void onDialogNeutralClick(String dialogId, DialogInterface dialog, int which)
  {
  }

  @Override
  public void onDialogPositiveClick(final String dialogId, DialogInterface dialog, int which)
  {
    // A null dialogId would throw NullPointerException in this String switch. Every dialog this
    // activity shows passes one of the tags below.
    switch (dialogId)
    {
      case RETRY_PERMISSION_DIALOG_TAG:
        // retry getting the permission
        mPermissionManager.requestTransferPermissions(REQUEST_CODE_TRANSFER);
        break;

      case SETTINGS_DIALOG_TAG:
        // go to app settings
        startActivity(Common.createSettingsIntent(this));
        break;

      case CONFIRM_CANCEL_DIALOG_TAG:
        // cancel the operation and return to intro fragment
        cancelAndReturnToIntroFragment();
        break;

      // unknown dialog id, do nothing
      default:
        break;
    }
  }

  @Override
  public void onPairedWithDevice(WifiDirectHelper helper)
  {
    // This must be set before the dots are toggled, because toggleActiveInactiveDots reads it to
    // choose which dot is active.
    mPairedWithRemoteDevice = true;

    // hold a reference to the wifi direct connection helper
    mWifiDirectHelper = helper;

    // mark the current footer layout step as complete
    toggleActiveInactiveDots();

    // connected to a remote device, move on to file selection
    replaceFragmentSafely(new TransferFileSelectionFragment(), R.id.transfer_activity_layout,
        TAG_TRANSFER_FILE_SELECTION_FRAGMENT, true);

    // The transfer button is hidden until a device is paired. Only then does the file selection
    // fragment exist to receive its clicks.
    if (mTransferTextView != null)
    {
      mTransferTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Called when permissions request received a response
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String permissions[], @NonNull int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Without the manager the result cannot be parsed, so it is dropped.
    if (mPermissionManager == null)
    {
      LogHelper.logWarn("Received permission result but instance of PermissionManager not initialized. Returning...");
      return;
    }

    if (requestCode == REQUEST_CODE_TRANSFER)
    {
      PermissionManager.PermissionRequestResult requestResult = mPermissionManager.parsePermissionResult(
          permissions, grantResults, requestCode);

      if (requestResult == null)
        // exit if no result to parse
        return;

      if (requestResult.wereAllPermissionsGranted())
      {
        // all permissions were granted, start the transfer process
        new Handler().post(
            TransferActivity.this::initializeAndStartTransferProcess);
      }
      else
      {
        String permissionDenialRationale = requestResult
            .getRequestDenialRationale();

        String okButtonText, dialogTag;
        if (TextUtils.isEmpty(permissionDenialRationale))
        {
          // no rationale available, send the user to the app settings
          dialogTag = SETTINGS_DIALOG_TAG;
          permissionDenialRationale = getString(
              R.string.permission_required_operation,
              getString(R.string.app_name));
          okButtonText = getString(R.string.settings);
        }
        else
        {
          // rationale available, offer to retry
          dialogTag = RETRY_PERMISSION_DIALOG_TAG;
          okButtonText = getString(R.string.retry);
        }

        String cancelButtonText = getString(R.string.button_cancel);

        showDialogSafely(
            AlertDialogFragment.newInstance(null,
                permissionDenialRationale, okButtonText, cancelButtonText), dialogTag);
      }
    }
  }

  @Override
  public void onUserPickedReceive()
  {
    // This must be set before initializeAndStartTransferProcess, which branches on it. It is also
    // saved in state, so it survives a permission request that recreates the activity.
    mSendingFiles = false;

    if (PermissionManager
        .checkPermissionsForTransfer(this))
    {
      // permissions granted, start the transfer process
      initializeAndStartTransferProcess();
    }
    else
    {
      // ask for permissions
      mPermissionManager.requestTransferPermissions(REQUEST_CODE_TRANSFER);
    }
  }

  @Override
  public void onUserPickedSend()
  {
    mSendingFiles = true;

    if (PermissionManager
        .checkPermissionsForTransfer(this))
    {
      // permissions granted, start the transfer process
      initializeAndStartTransferProcess();
    }
    else
    {
      // ask for permissions
      mPermissionManager.requestTransferPermissions(REQUEST_CODE_TRANSFER);
    }
  }

  @Override
  public void setTransferSetId(String transferSetId)
  {
    this.mCurrentTransferSetId = transferSetId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    mAdsHelper = new AdsHelper();

    setContentView(R.layout.transfer_activity);

    mPermissionManager = new PermissionManager(this);

    final FragmentManager fragmentManager = getSupportFragmentManager();

    mBottomDivider = findViewById(R.id.transfer_activity_bottom_divider);
    mFooterLayout = findViewById(R.id.transfer_steps_layout);

    // On first creation mTransferTextView is still null here, so only the divider and footer are
    // hidden. The button's visibility is set further down.
    hideFooterLayout();

    ViewGroup adsLayout = findViewById(R.id.transfer_ads_layout);

    View previousTextView = findViewById(R.id.wizard_action_previous_textView);
    if (previousTextView != null)
    {
      previousTextView.setVisibility(View.INVISIBLE);
    }

    if (savedInstanceState != null)
    {
      // restore the permission helper state
      mPermissionManager.restoreState(savedInstanceState);

      // retrieve activity state
      mPickedSenderReceiver = savedInstanceState.getBoolean(
          BUNDLE_KEY_PICKED_SENDER_RECEIVER);
      mSendingFiles = savedInstanceState.getBoolean(BUNDLE_KEY_IS_SENDING);
      mPairedWithRemoteDevice = savedInstanceState.getBoolean(BUNDLE_KEY_PAIRED_REMOTE_DEVICE);
      mCurrentTransferSetId = savedInstanceState.getString(BUNDLE_TRANSFER_SET_ID);
      mWifiRetryCounter = savedInstanceState.getInt(BUNDLE_WIFI_RETRY_COUNTER);
    }

    // switch to the required fragment
    if (!mPickedSenderReceiver)
    {
      addFragmentSafely(new TransferIntroFragment(), R.id.transfer_activity_layout,
          TAG_INTRO_FRAGMENT, true);
    }
    else if (mSendingFiles)
    {
      initializeFooterLayout();
    }

    // set up button for transfer actions
    mTransferTextView = findViewById(R.id.wizard_action_next_textView);
    if (mTransferTextView != null)
    {
      mTransferTextView.setText(R.string.transfer);

      mTransferTextView.setOnClickListener(view ->
      {
        // The fragment is looked up by tag at click time rather than held in a field, so the
        // lookup still finds it after the activity is recreated. The instanceof check also rejects
        // null.
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_TRANSFER_FILE_SELECTION_FRAGMENT);
        if (fragment != null && fragment instanceof TransferFileSelectionFragment)
          ((TransferFileSelectionFragment) fragment).onTransferButtonClicked();
      });

      if (!mPairedWithRemoteDevice)
      {
        mTransferTextView.setVisibility(View.INVISIBLE);
      }
    }

    if (mPickedSenderReceiver)
    {
      // transferring files
      setDrawerEnabled(false);
      setUpButtonAsClose();
    }
    else
    {
      // still on the intro fragment
      setDrawerEnabled(true);
    }

    // change title accordingly
    updateTitle();

    // and finally, show the ads
    mAdsHelper.showAds(this, adsLayout);
    setDrawerMenuItem(R.id.drawer_transfer_menu);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // save activity state
    outState.putBoolean(BUNDLE_KEY_PICKED_SENDER_RECEIVER,
        mPickedSenderReceiver);
    outState.putBoolean(BUNDLE_KEY_IS_SENDING, mSendingFiles);
    outState.putString(BUNDLE_TRANSFER_SET_ID, mCurrentTransferSetId);
    outState.putInt(BUNDLE_WIFI_RETRY_COUNTER, mWifiRetryCounter);
    outState.putBoolean(BUNDLE_KEY_PAIRED_REMOTE_DEVICE, mPairedWithRemoteDevice);

    // save permission manager state
    if (mPermissionManager != null)
      mPermissionManager.saveState(outState);
  }

  /**
   * Makes a clean cancel and returns user to intro fragment
   */
  private void cancelAndReturnToIntroFragment()
  {
    if (mWifiDirectHelper != null)
    {
      mWifiDirectHelper.closeConnections(true);
      mWifiDirectHelper = null;
    }

    // set the value of remote device to false to mark that we are no longer
    // connected to it
    mPairedWithRemoteDevice = false;

    // the intro fragment is shown again, so no side is picked any more
    mPickedSenderReceiver = false;

    FragmentManager fragmentManager = getSupportFragmentManager();

    // go back to the intro fragment
    fragmentManager.popBackStack(TAG_INTRO_FRAGMENT, 0);

    // re-enable navigation drawer
    setDrawerEnabled(true);
    setGoBackOnUp(false);

    // set the title appropriately
    setTitle(R.string.transfer);

    // change visibilities of content appropriately
    hideFooterLayout();
  }

  /**
   * Hides the footer layout
   */
  private void hideFooterLayout()
  {
    // hide the bottom layout views
    mBottomDivider.setVisibility(View.GONE);
    // GONE removes the divider and footer from layout so the content takes their space. The
    // transfer button uses INVISIBLE and keeps its place in the wizard bar.
    mFooterLayout.setVisibility(View.GONE);

    if (mTransferTextView != null)
      mTransferTextView.setVisibility(View.INVISIBLE);
  }

  /**
   * Begins the transfer process
   */
  private void initializeAndStartTransferProcess()
  {
    // user has chosen to either send or receive
    mPickedSenderReceiver = true;

    // generate a new transfer set id
    mCurrentTransferSetId = UUID.randomUUID().toString();

    if (mSendingFiles)
    {
      initializeFooterLayout();

      // switch to send fragment
      replaceFragmentSafely(new TransferSendFragment(), R.id.transfer_activity_layout,
          TAG_SEND_FRAGMENT, true);
    }
    else
    {
      // switch to receive fragment
      replaceFragmentSafely(new TransferReceiveFragment(), R.id.transfer_activity_layout,
          TAG_RECEIVE_FRAGMENT, true);
    }

    // update the state of buttons
    setGoBackOnUp(true);
    setDrawerEnabled(false);
    setUpButtonAsClose();

    // update title bar according to action performed
    updateTitle();
  }

  private void initializeFooterLayout()
  {
    if (mBottomDivider != null)
      mBottomDivider.setVisibility(View.VISIBLE);

    if (mFooterLayout != null)
      mFooterLayout.setVisibility(View.VISIBLE);

    // The dots are built once per activity instance. Later calls only show the footer again and
    // refresh the dots, so no duplicate dots are added to the layout.
    if (mDots == null)
    {
      // initialize dots
      LinearLayout dotsLayout = findViewById(R.id.wizard_steps_dots_layout);

      Resources resources = getResources();
      Resources.Theme currentTheme = getTheme();
      mInactiveDot = resources.getDrawable(R.drawable.wizard_dot_inactive, currentTheme);
      // The active dot drawable depends on the theme, while the inactive dot uses the same
      // drawable in both themes.
      if (getThemeId() == R.style.BackupRestoreAppThemeDark)
        mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_dark, currentTheme);
      else
        mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_light, currentTheme);

      int dotSize = resources.getDimensionPixelSize(R.dimen.wizard_dot_size);
      int dotMargin = resources.getDimensionPixelSize(R.dimen.wizard_dot_margin);
      LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
      dotLayoutParams.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);

      // each dot is an image view with different image from resources
      mDots = new ImageView[2];
      for (int i = 0; i < 2; i++)
      {
        ImageView dot = new ImageView(this);
        dot.setImageDrawable(mInactiveDot);
        dotsLayout.addView(dot, dotLayoutParams);
        mDots[i] = dot;
      }
    }

    toggleActiveInactiveDots();
  }

  /**
   * This requires mDots to have been created by initializeFooterLayout. The pairing flag decides
   * which of the two dots is active.
   */
  private void toggleActiveInactiveDots()
  {
    if (mPairedWithRemoteDevice)
    {
      mDots[0].setImageDrawable(mInactiveDot);
      mDots[1].setImageDrawable(mActiveDot);
    }
    else
    {
      mDots[0].setImageDrawable(mActiveDot);
      mDots[1].setImageDrawable(mInactiveDot);
    }
  }

  /**
   * Updates title bar text according to action performed
   */
  private void updateTitle()
  {
    // The title follows the chosen side. It falls back to the generic transfer title while the
    // intro fragment is showing.
    if (mPickedSenderReceiver)
    {
      if (mSendingFiles)
        setTitle(R.string.send_from_this_phone);
      else
        setTitle(R.string.receive_on_this_phone);
    }
    else
      setTitle(R.string.transfer);
  }

}
