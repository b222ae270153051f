/*
 * Shows the live progress of a background backup or restore operation as a card, driven by local
 * broadcasts from BackupRestoreService. onShow registers a receiver and announces this card as a
 * visible client, and onHide reverses both. Each received intent is stored, then
 * processBroadcastIntent updates the title, step text, progress bar and count or percent labels,
 * mostly through posted runnables. The last intent and the progress are saved with the view state
 * and replayed after recreation. A result intent, or a stored result when no operation is running,
 * is handed to the card holder.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.text.NumberFormat;

public class InProgressCardView extends CustomCardView {

   /**
    * Formats progress as "progress/max"; for example 3 of 10 gives "3/10", and 3 of 5 gives "3/ 5"
    * because the second field pads to two characters.
    */
   private static final String DEFAULT_PROGRESS_NUMBER_FORMAT = "%1d/%2d";
   private ProgressBar mProgressBar;
   private TextView mTitleTextView;
   private TextView mLine3TextView;
   private TextView mCurrentStepTextView;
   private TextView mActionTextView;
   private TextView mProgressPercentTextView;
   private TextView mProgressNumberTextView;
   private TextView mProgressUnitTextView;
   private String mProgressNumberFormat;
   private NumberFormat mProgressPercentFormat;
   private BroadcastReceiver mProgressReceiver;
   private LocalBroadcastManager mLocalBroadcastManager;
   /**
    * True from the first cancel tap until resetCancelButton runs, so repeated taps send only one
    * cancel request.
    */
   private boolean mCancelling;
   /**
    * Set only while onProgressChanged is running; the increment path skips posting another label
    * refresh while it is set.
    */
   private boolean mPendingProgressViewUpdate;
   /**
    * The most recent broadcast, stored before it is processed so that onSaveInstanceState can keep
    * it for replay.
    */
   private Intent mLastReceivedIntent;
   /**
    * True until some broadcast has set up the details, and true again after a result. While true,
    * the next increment first rebuilds the details through updateDetails.
    */
   private boolean mDialogRefreshNeeded = true;
   /**
    * A FileOperation value taken from status and reset broadcasts. It picks the count format and
    * the backup location line, and it is passed to the card holder on cancel.
    */
   private int mCurrentOperation = FileOperation.None;
   /**
    * Guards against registering the receiver and announcing the client twice across repeated
    * onShow calls.
    */
   private boolean mClientRegistered = false;

   public InProgressCardView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public InProgressCardView(Context context) {
      super(context);
   }

   @Override
   public void initialize() {
      // Runs before super.initialize, so the action view may not be found yet; resetCancelButton
      // checks for null.
      resetCancelButton();

      super.initialize();
   }

   @Override
   public void updateDisplay() {
      // Do nothing
   }

   public void resetCancelButton() {
      if (mActionTextView != null) {
         mActionTextView.setText(R.string.button_cancel);
      }

      mCancelling = false;
   }

   @Override
   protected void onHide() {
      // Tells the service this client is no longer visible before the receiver is removed.
      // sendBroadcastSync delivers it before the next line runs.
      if (mClientRegistered) {
         Intent intent = new Intent(
               "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client").putExtra(
               "client_visible", false);

         mLocalBroadcastManager.sendBroadcastSync(intent);
      }

      if (mProgressReceiver != null) {
         LogHelper.logDebug("Unregistering backup progress receiver");
         mLocalBroadcastManager.unregisterReceiver(mProgressReceiver);
      }

      mClientRegistered = false;
   }

   @Override
   protected Parcelable onSaveInstanceState() {
      SavedState state = new SavedState(super.onSaveInstanceState());
      state.LastReceivedIntent = mLastReceivedIntent;
      state.CurrentOperation = mCurrentOperation;
      state.TitleText = mTitleTextView.getText().toString();

      // Progress is captured only when the bar is determinate. Otherwise the saved fields stay at
      // -1 and onRestoreInstanceState skips restoring them.
      if (!mProgressBar.isIndeterminate()) {
         state.CurrentProgress = mProgressBar.getProgress();
         state.MaxProgress = mProgressBar.getMax();
      }

      return state;
   }

   @Override
   protected void onRestoreInstanceState(Parcelable state) {
      if (!(state instanceof SavedState)) {
         super.onRestoreInstanceState(state);
         return;
      }

      SavedState savedState = (SavedState) state;
      super.onRestoreInstanceState(savedState.getSuperState());

      if (mTitleTextView != null) {
         mTitleTextView.setText(savedState.TitleText);
      }

      mCurrentOperation = savedState.CurrentOperation;
      mLastReceivedIntent = savedState.LastReceivedIntent;
      if (mLastReceivedIntent != null) {
         // Replays the last broadcast to rebuild the title, step and limits after recreation. Most
         // branches post their view changes, so those run later on the view's queue. An increment
         // only rebuilds the details, and a result is not reported again.
         final Intent lastIntent = savedState.LastReceivedIntent;
         String lastAction = lastIntent.getAction();
         if ("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress".equals(lastAction)) {
            post(new Runnable() {
               @Override
               public void run() {
                  updateDetails(lastIntent);
               }
            });
         } else if (!"com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result".equals(lastAction)) {
            // Current status and reset replays also restore mCurrentOperation from the intent.
            processBroadcastIntent(lastIntent);
         }

         // The saved progress and max are applied immediately, so they are in place before the
         // runnables posted by the replay run.
         if (mProgressBar != null && savedState.CurrentProgress > -1) {
            mProgressBar.setMax(savedState.MaxProgress);
            mProgressBar.setProgress(savedState.CurrentProgress);
            onProgressChanged();
         }
      }
   }

   @Override
   protected void onShow() {
      Context context = getContext();

      // With no operation running, nothing is registered. Instead, the last stored result (JSON
      // read with Gson) is reported once more through the card holder.
      if (!BackupRestoreService.isOperationInProgress()) {
         String json = PreferenceHelper.getStringPreference(getContext(), "last_backup_result");

         if (!TextUtils.isEmpty(json)) {
            OperationResult result = new Gson().fromJson(json, OperationResult.class);
            handleOperationResult(result);
         }

         return;
      }

      // When the backup_type preference is 2, the cancel action is hidden.
      if (PreferenceHelper.getIntPreference(context, "backup_type") == 2) {
         mActionTextView.setVisibility(View.GONE);
      } else {
         mActionTextView.setVisibility(View.VISIBLE);
      }

      // Register client if not already registered
      if (mClientRegistered) {
         return;
      }

      registerReceiver();

      Intent intent = (new Intent(
            "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.register_client")) //
            .putExtra("client_visible", true) //
            .putExtra("client_name",
                  "InProgressCardView");

      mLocalBroadcastManager.sendBroadcastSync(intent);

      mClientRegistered = true;
      // End: register client
   }

   @Override
   protected void setupView(Context context) {
      FrameLayout.inflate(context, R.layout.in_progress_card_view, this);

      mProgressBar = findViewById(R.id.in_progress_progressBar);
      mTitleTextView = findViewById(R.id.in_progress_title_textView);
      mLine3TextView = findViewById(R.id.in_progress_line_3_textView);
      mCurrentStepTextView = findViewById(R.id.in_progress_step_textView);
      mProgressPercentTextView = findViewById(R.id.in_progress_percent_textView);
      mProgressNumberTextView = findViewById(R.id.in_progress_number_textView);
      mProgressUnitTextView = findViewById(R.id.in_progress_unit_textView);
      mActionTextView = findViewById(R.id.in_progress_action_textView);
      mActionTextView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The label switches to the cancelling text at once. The card holder receives the
            // current operation so it can cancel the matching work.
            if (!mCancelling) {
               mActionTextView.setText(R.string.cancelling);

               getCardHolder().onCancelCurrentOperation(mCurrentOperation);

               mCancelling = true;
            }
         }
      });
   }

   private void handleOperationResult(OperationResult result) {
      // Resets the cancel state before reporting, so the next operation starts with a working
      // cancel button.
      resetCancelButton();
      getCardHolder().onOperationComplete(result);
   }

   private void onProgressChanged() {
      mPendingProgressViewUpdate = true;

      // Only a determinate bar updates the labels. For example, progress 3 of max 10 shows "3/10"
      // and, with the whole-number percent format, 30%. A null format, as for a restore, blanks
      // the matching label.
      if (!mProgressBar.isIndeterminate()) {
         int progress = mProgressBar.getProgress();
         int max = mProgressBar.getMax();

         if (mProgressNumberFormat != null) {
            mProgressNumberTextView.setText(String.format(mProgressNumberFormat,
                  progress, max));
         } else {
            mProgressNumberTextView.setText("");
         }

         if (mProgressPercentFormat != null) {
            double percent = (double) progress / (double) max;
            mProgressPercentTextView.setText(mProgressPercentFormat.format(percent));
         } else {
            mProgressPercentTextView.setText("");
         }
      }

      mPendingProgressViewUpdate = false;
   }

   private void processBroadcastIntent(final Intent intent) {
      // Status and reset update mCurrentOperation at once, but the view changes are posted to run
      // later on the view's queue.
      switch (intent.getAction()) {
         case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.current_status":
            mCurrentOperation = intent.getIntExtra(
                  "FileOperation",
                  FileOperation.None);
            post(new Runnable() {
               @Override
               public void run() {
                  updateDetails(intent);
               }
            });
            break;
         case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress":
            if (mDialogRefreshNeeded) {
               // This is this first time progress is being set
               // Show the progress dialog with correct unit information
               post(new Runnable() {
                  @Override
                  public void run() {
                     updateDetails(intent);
                     mProgressBar.incrementProgressBy(1);
                     onProgressChanged();
                  }
               });
            } else {
               // This is a subsequent call, just increment progress
               mProgressBar.incrementProgressBy(1);

               // This is needed otherwise the view does not get updated
               if (!mPendingProgressViewUpdate) {
                  post(new Runnable() {
                     @Override
                     public void run() {
                        onProgressChanged();
                     }
                  });
               }
            }
            break;
         case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress":
            mCurrentOperation = intent.getIntExtra(
                  "FileOperation",
                  FileOperation.None);
            post(new Runnable() {
               @Override
               public void run() {
                  updateDetails(intent);
                  mProgressBar.setProgress(0);
                  onProgressChanged();
               }
            });
            break;
         case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate":
            post(new Runnable() {
               @Override
               public void run() {
                  mCurrentStepTextView.setText(intent.getCharSequenceExtra(
                        "message"));
                  // Max becomes 1 and the count, percent and unit labels are cleared, because an
                  // indeterminate bar shows no numbers.
                  mProgressBar.setMax(1);
                  mProgressPercentTextView.setText("");
                  mProgressNumberTextView.setText("");
                  mProgressUnitTextView.setText("");
                  mProgressBar.setIndeterminate(true);
                  mDialogRefreshNeeded = false;
               }
            });
            break;
         case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress":
            post(new Runnable() {
               @Override
               public void run() {
                  mCurrentStepTextView.setText(intent.getCharSequenceExtra(
                        "message"));
                  mProgressBar.setMax(intent.getIntExtra(
                        "max_value", 1));
                  mDialogRefreshNeeded = false;
                  onProgressChanged();
               }
            });
            break;
         case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress":
            post(new Runnable() {
               @Override
               public void run() {
                  // Max is set before progress here; the max comes from the same intent,
                  // defaulting to 1.
                  mProgressBar.setMax(intent.getIntExtra(
                        "max_value", 1));
                  mCurrentStepTextView.setText(intent
                        .getCharSequenceExtra("message"));
                  mProgressBar.setProgress(intent.getIntExtra(
                        "value", 1));
                  mDialogRefreshNeeded = false;
                  onProgressChanged();
               }
            });
            break;
         case "com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result":
            // Set at once so that the first increment of a following operation rebuilds the
            // details.
            mDialogRefreshNeeded = true;
            post(new Runnable() {
               @Override
               public void run() {
                  // The result extra is cast to OperationResult and passed on through
                  // handleOperationResult.
                  Object data = intent.getSerializableExtra(
                        "result");
                  handleOperationResult((OperationResult) data);
               }
            });
            break;
      }
   }

   private void registerReceiver() {
      mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());

      // One receiver instance is kept and reused each time the card is shown again after onHide
      // unregistered it.
      if (mProgressReceiver == null) {
         mProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
               mLastReceivedIntent = intent;
               processBroadcastIntent(intent);
            }
         };
      }

      // Lists the seven actions that processBroadcastIntent handles. An action added there must
      // also be added here, or it will not be delivered.
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.increment_progress");
      filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.reset_progress");
      filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_indeterminate");
      filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_max_progress");
      filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_progress");
      filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.set_result");
      filter.addAction("com.mirazo.SMSBackupRestore.services.BackupRestoreService.action.current_status");

      LogHelper.logDebug("Registering receiver to receive backup progress updates");

      mLocalBroadcastManager.registerReceiver(mProgressReceiver, filter);
   }

   private void setProgressNumberFormat(String progressNumberFormat) {
      mProgressNumberFormat = progressNumberFormat;
      onProgressChanged();
   }

   private void setProgressPercentFormat(NumberFormat progressPercentFormat) {
      mProgressPercentFormat = progressPercentFormat;
      onProgressChanged();
   }

   private void updateDetails(Intent intent) {
      Context context = getContext();

      // The title changes only when the intent names an operation; otherwise the current title
      // stays.
      String operationName = intent
            .getStringExtra("operation_name");

      if (!TextUtils.isEmpty(operationName)) {
         mTitleTextView.setText(context.getString(R.string.operation_in_progress,
               operationName));
      }

      // FileOperation.Backup lists every enabled destination in the fixed order below, joined
      // pairwise by one_comma_two. If none is enabled, line 3 is cleared.
      if (mCurrentOperation == FileOperation.Backup) {
         // Show where files are being copied to
         String locations = null;

         if (PreferenceHelper.getBooleanPreference(context, "send_backup_drive")) {
            // The first enabled destination is taken directly. Each later one is appended through
            // updateLocationForDisplay.
            locations = Common.getBackupLocationNameForDisplay(context, "GoogleDrive");
         }

         if (PreferenceHelper.getBooleanPreference(context, "send_backup_one_drive")) {
            locations = updateLocationForDisplay(context, locations, "OneDrive");
         }

         if (PreferenceHelper.getBooleanPreference(context, "send_backup_dropbox")) {
            locations = updateLocationForDisplay(context, locations, "Dropbox");
         }

         if (PreferenceHelper.getBooleanPreference(context, "send_backup_email")) {
            locations = updateLocationForDisplay(context, locations, "Email");
         }

         if (PreferenceHelper.getBooleanPreference(context, "send_backup_web_dav")) {
            locations = updateLocationForDisplay(context, locations, "WebDAV");
         }

         if (PreferenceHelper.getBooleanPreference(context, "keep_backups_locally")) {
            locations = updateLocationForDisplay(context, locations, "Local");
         }

         if (TextUtils.isEmpty(locations)) {
            mLine3TextView.setText("");
         } else {
            mLine3TextView.setText(context.getString(R.string.to_something,
                  locations));
         }
      }

      mCurrentStepTextView.setText(intent
            .getCharSequenceExtra("message"));

      // Without a max_value extra the max is 1.
      int maxProgress = intent.getIntExtra("max_value",
            1);
      // A maximum of -1 means the progress is indeterminate
      mProgressBar.setIndeterminate(maxProgress == -1);
      mProgressBar.setMax(maxProgress);

      mProgressUnitTextView.setText(intent.getStringExtra(
            "unit"));

      String numberFormat = getProgressNumberFormat(mCurrentOperation);
      setProgressNumberFormat(numberFormat);

      // Percent format with no fraction digits, so 0.456 is shown as 46% in a typical locale.
      NumberFormat percentFormat = NumberFormat.getPercentInstance();
      percentFormat.setMaximumFractionDigits(0);
      setProgressPercentFormat(percentFormat);

      if (intent.hasExtra("value")) {
         int progressValue = intent.getIntExtra(
               "value",
               0);

         // Progress only moves forward here. For example, a bar at 5 ignores a value of 3 but
         // takes a value of 8.
         if (progressValue > mProgressBar.getProgress()) {
            mProgressBar.setProgress(progressValue);
            onProgressChanged();
         }
      }

      // Keeps the cancelling text on display if a cancel was already requested.
      if (!mCancelling) {
         mActionTextView.setText(R.string.button_cancel);
      }

      mDialogRefreshNeeded = false;
   }

   @NonNull
   private String updateLocationForDisplay(Context context, String locations, String location) {
      String tmpLocationName = Common.getBackupLocationNameForDisplay(context, location);

      // Joins names pairwise with the one_comma_two string. A, then B, then C gives
      // one_comma_two(one_comma_two(A, B), C).
      return (locations == null) ? tmpLocationName :
         context.getString(R.string.one_comma_two, locations, tmpLocationName);
   }

   private String getProgressNumberFormat(int currentOperation) {
      // FileOperation.Restore shows no count text, only the percentage.
      if (currentOperation == FileOperation.Restore) {
         return null;
      }

      // Every other operation, including None and Backup, shows the count as "progress/max".
      return DEFAULT_PROGRESS_NUMBER_FORMAT;
   }

   /**
    * Holds the title, operation and last intent across recreation. MaxProgress and CurrentProgress
    * default to -1, meaning no determinate progress was captured.
    */
   private static class SavedState extends BaseSavedState {
      public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
         @Override
         public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
         }

         @Override
         public SavedState[] newArray(int size) {
            return new SavedState[size];
         }
      };

      String TitleText;
      int CurrentProgress = -1;
      int MaxProgress = -1;
      int CurrentOperation;
      Intent LastReceivedIntent;

      private SavedState(Parcel in) {
         super(in);

         // Reads the fields in exactly the order writeToParcel writes them: title, operation, then
         // intent.
         TitleText = in.readString();
         CurrentOperation = in.readInt();
         LastReceivedIntent = in.readParcelable(Intent.class.getClassLoader());
      }

      SavedState(Parcelable superState) {
         super(superState);
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         super.writeToParcel(dest, flags);

         dest.writeString(TitleText);
         dest.writeInt(CurrentOperation);
         dest.writeParcelable(LastReceivedIntent, 0);
      }
   }
}
