/*
 * Outcome of one backup or restore run in a given mode. It adds to BaseOperationResult the invalid
 * calls or messages collected during the run, a file size, an enabled flag and a display total.
 * getResultForDisplay turns the outcome into styled text with a clickable part. On failure that
 * part opens a dialog offering either a settings screen or sending logs; when there are invalid
 * items it opens a screen listing them and passes this object along as an intent extra.
 * getResultForCardDisplay gives the same counts as plain text with no clicks.
 */
package com.mirazo.SMSBackupRestore.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.InvalidCallsActivity;
import com.mirazo.SMSBackupRestore.activities.InvalidMessagesActivity;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackupRestoreOperationResult extends BaseOperationResult {

  public static final String EXTRA_NAME = "BackupRestoreOperationResult";
  private static final long serialVersionUID = -2769472219250114L;
  /**
   * Fixed at construction; "calls" and "sms" decide which list screen a click on the invalid count
   * opens.
   */
  private final String mBackupMode;
  /**
   * Filled by addInvalidCall and addInvalidMessage during the run; the getters return these live
   * lists rather than copies.
   */
  private final List<CallDetail> mInvalidCalls = new ArrayList<>();
  private final List<Message> mInvalidMessages = new ArrayList<>();
  private boolean mEnabled;
  private long mFileSizeBytes;
  private int mTotalCountForDisplay;

  public BackupRestoreOperationResult(String backupMode) {
    mBackupMode = backupMode;
  }

  public void addInvalidCall(CallDetail call) {
    mInvalidCalls.add(call);
  }

  public void addInvalidMessage(Message message) {
    mInvalidMessages.add(message);
  }

  /**
   * Integer division truncates, so 1536 bytes gives 1, and anything under 1024 bytes gives 0.
   */
  public long getFileSizeKB() {
    return this.mFileSizeBytes / 1024;
  }

  public List<CallDetail> getInvalidCalls() {
    return mInvalidCalls;
  }

  public List<Message> getInvalidMessages() {
    return mInvalidMessages;
  }

  public SpannableStringBuilder getResultForDisplay(final Context context) {
    SpannableStringBuilder builder = new SpannableStringBuilder();

    if (this.isFailed()) {
      CharSequence caption = context.getText(R.string.failed);
      // The start offset is taken before appending so that the span below covers exactly the
      // caption; with an empty builder and a six-character caption it spans 0 to 6.
      int length = builder.length();

      builder.append(caption);

      ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View view) {
          String settingsText = getSettingsButtonText();
          DialogInterface.OnClickListener positiveListener;

          // When the base result supplies settings-button text, the dialog's positive button opens
          // the settings intent built from its action and URI. Otherwise the button is relabelled
          // to send logs, with the failure message attached.
          if (!TextUtils.isEmpty(settingsText)) {
            positiveListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                context.startActivity(new Intent(getSettingsIntentAction(),
                    Uri.parse(getSettingsIntentUri())));
              }
            };
          } else {
            positiveListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                LogHelper.sendLogs(context,
                    "BackupRestoreOperationResult - " + getMessage());
              }
            };
            settingsText = context.getString(R.string.send_log);
          }

          AlertDialogHelper.DisplayMessage(context, getMessage(),
              context.getString(R.string.button_ok), null, settingsText, positiveListener);
        }
      };

      builder.setSpan(clickableSpan, length, length + caption.length(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      int invalidCount = this.getInvalidCount();

      if (invalidCount > 0) {
        builder.append(String.format(context.getString(R.string.number_space_string),
            getSuccessfulCount(), context.getString(R.string.successful).toLowerCase(Locale.getDefault())));
        builder.append("\n");

        String invalidCaption = String.format(context.getString(R.string.number_space_string), getInvalidCount(),
            context.getString(R.string.invalid).toLowerCase(Locale.getDefault()));

        // The offset is taken after the successful line and its newline, so only the invalid-count
        // text becomes clickable.
        int length = builder.length();

        builder.append(invalidCaption);

        ClickableSpan clickableSpan = new ClickableSpan() {
          @Override
          public void onClick(@NonNull View view) {
            Intent intent = null;
            // A mode other than "calls" or "sms" leaves the intent null, and the click does
            // nothing.
            if ("calls".equals(mBackupMode)) {
              intent = new Intent(context, InvalidCallsActivity.class);
            } else if ("sms".equals(mBackupMode)) {
              intent = new Intent(context, InvalidMessagesActivity.class);
            }

            if (intent != null) {
              // The whole result, including its invalid lists, travels in the extra under
              // EXTRA_NAME for the opened screen to read.
              intent.putExtra(BackupRestoreOperationResult.EXTRA_NAME,
                  BackupRestoreOperationResult.this);
              context.startActivity(intent);
            }
          }
        };

        builder.setSpan(clickableSpan, length, length + invalidCaption.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        // With no invalid items the text is just the successful count, with no clickable part.
        builder.append(Integer.toString(this.getSuccessfulCount()));
      }
    }

    return builder;
  }

  public String getResultForCardDisplay(Context context) {
    StringBuilder builder = new StringBuilder();

    int invalidCount = this.getInvalidCount();

    if (invalidCount > 0) {
      builder.append(String.format(context.getString(R.string.number_space_string), getSuccessfulCount(),
          context.getString(R.string.successful).toLowerCase(Locale.getDefault())));
      builder.append("\n");
      builder.append(
          String.format(context.getString(R.string.number_space_string), getInvalidCount(),
              context.getString(R.string.invalid).toLowerCase(Locale.getDefault())));
    } else {
      // Unlike getResultForDisplay, the case with no invalid items shows the stored display total,
      // which is 0 unless setTotalCountForDisplay was called.
      builder.append(getTotalCountForDisplay());
    }

    return builder.toString();
  }

  public int getTotalCountForDisplay() {
    return mTotalCountForDisplay;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  public void setEnabled(boolean enabled) {
    this.mEnabled = enabled;
  }

  public void setFileSizeBytes(long fileSizeBytes) {
    this.mFileSizeBytes = fileSizeBytes;
  }

  public void setTotalCountForDisplay(int totalCountForDisplay) {
    mTotalCountForDisplay = totalCountForDisplay;
  }

  protected String getBackupMode() {
    return mBackupMode;
  }

}
