/*
 * Binds the main layout, a LinearLayout root with custom card views, text views, nested layouts
 * and a scroll view, into one immutable object with a public final field per required view. The
 * inflate overloads build the tree from R.layout.main and pass its root to bind. bind resolves
 * twenty-four child ids one after another inside a labelled block, casting each to its declared
 * class, and builds the instance through the private constructor only when all are found. The
 * first id that yields null leaves the block and is turned into a resource name for a
 * NullPointerException, so no partly filled binding is ever returned.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.AutoRevokeCardView;
import com.mirazo.SMSBackupRestore.controls.ErrorCardView;
import com.mirazo.SMSBackupRestore.controls.InProgressCardView;
import com.mirazo.SMSBackupRestore.controls.MessagesMissingCardView;
import com.mirazo.SMSBackupRestore.controls.PendingUploadsCardView;
import com.mirazo.SMSBackupRestore.controls.PrivacyPolicyCardView;
import com.mirazo.SMSBackupRestore.controls.ScheduledBackupCardView;
import com.mirazo.SMSBackupRestore.controls.SteadyStateCardView;
import com.mirazo.SMSBackupRestore.controls.StorageManagementCardView;
import com.mirazo.SMSBackupRestore.controls.UnsafeLocationCardView;

public final class MainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object as mainLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout mainAdsLayout;

  /**
   * The card fields use classes from the controls package, and bind casts to exactly these
   * classes. The layout must therefore give each id a view of that class or a subclass, otherwise
   * bind throws ClassCastException.
   */
  @NonNull
  public final AutoRevokeCardView mainAutoRevokeCardView;

  @NonNull
  public final LinearLayout mainCardsLayout;

  @NonNull
  public final ErrorCardView mainErrorCardView;

  @NonNull
  public final TextView mainImportSettingsLabelTextView;

  @NonNull
  public final LinearLayout mainImportSettingsLayout;

  @NonNull
  public final TextView mainImportSettingsTextView;

  @NonNull
  public final InProgressCardView mainInProgressCardView;

  /**
   * Not a looked-up child: bind fills it by casting the root, so for every instance mainLayout and
   * getRoot() are the same object.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final MessagesMissingCardView mainMessagesMissingCardView;

  @NonNull
  public final LinearLayout mainMoreOptionsLayout;

  @NonNull
  public final TextView mainMoreOptionsTextView;

  @NonNull
  public final TextView mainNoBackupsCallsTextView;

  @NonNull
  public final LinearLayout mainNoBackupsLayout;

  @NonNull
  public final TextView mainNoBackupsMessagesTextView;

  @NonNull
  public final TextView mainNoBackupsRestoreTextView;

  @NonNull
  public final TextView mainNoBackupsSetupTextView;

  @NonNull
  public final PrivacyPolicyCardView mainPrivacyCardView;

  @NonNull
  public final TextView mainPrivacyPolicyTextView;

  @NonNull
  public final ScheduledBackupCardView mainScheduledBackupCardView;

  @NonNull
  public final ScrollView mainScrollview;

  @NonNull
  public final SteadyStateCardView mainSteadyStateCardView;

  @NonNull
  public final StorageManagementCardView mainStorageManagementCardView;

  @NonNull
  public final UnsafeLocationCardView mainUnsafeLocationCardView;

  @NonNull
  public final PendingUploadsCardView pendingBackupCardView;

  /**
   * Private, so the only instances are those bind creates once all lookups have succeeded. The
   * twenty-six parameters follow field order. Many share a type, such as the TextView and
   * LinearLayout arguments, so a swapped pair would compile silently and bind the wrong views.
   */
  private MainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout mainAdsLayout,
      @NonNull AutoRevokeCardView mainAutoRevokeCardView,
      @NonNull LinearLayout mainCardsLayout, @NonNull ErrorCardView mainErrorCardView,
      @NonNull TextView mainImportSettingsLabelTextView,
      @NonNull LinearLayout mainImportSettingsLayout,
      @NonNull TextView mainImportSettingsTextView,
      @NonNull InProgressCardView mainInProgressCardView, @NonNull LinearLayout mainLayout,
      @NonNull MessagesMissingCardView mainMessagesMissingCardView,
      @NonNull LinearLayout mainMoreOptionsLayout, @NonNull TextView mainMoreOptionsTextView,
      @NonNull TextView mainNoBackupsCallsTextView, @NonNull LinearLayout mainNoBackupsLayout,
      @NonNull TextView mainNoBackupsMessagesTextView,
      @NonNull TextView mainNoBackupsRestoreTextView,
      @NonNull TextView mainNoBackupsSetupTextView,
      @NonNull PrivacyPolicyCardView mainPrivacyCardView,
      @NonNull TextView mainPrivacyPolicyTextView,
      @NonNull ScheduledBackupCardView mainScheduledBackupCardView,
      @NonNull ScrollView mainScrollview, @NonNull SteadyStateCardView mainSteadyStateCardView,
      @NonNull StorageManagementCardView mainStorageManagementCardView,
      @NonNull UnsafeLocationCardView mainUnsafeLocationCardView,
      @NonNull PendingUploadsCardView pendingBackupCardView) {
    this.rootView = rootView;
    this.mainAdsLayout = mainAdsLayout;
    this.mainAutoRevokeCardView = mainAutoRevokeCardView;
    this.mainCardsLayout = mainCardsLayout;
    this.mainErrorCardView = mainErrorCardView;
    this.mainImportSettingsLabelTextView = mainImportSettingsLabelTextView;
    this.mainImportSettingsLayout = mainImportSettingsLayout;
    this.mainImportSettingsTextView = mainImportSettingsTextView;
    this.mainInProgressCardView = mainInProgressCardView;
    this.mainLayout = mainLayout;
    this.mainMessagesMissingCardView = mainMessagesMissingCardView;
    this.mainMoreOptionsLayout = mainMoreOptionsLayout;
    this.mainMoreOptionsTextView = mainMoreOptionsTextView;
    this.mainNoBackupsCallsTextView = mainNoBackupsCallsTextView;
    this.mainNoBackupsLayout = mainNoBackupsLayout;
    this.mainNoBackupsMessagesTextView = mainNoBackupsMessagesTextView;
    this.mainNoBackupsRestoreTextView = mainNoBackupsRestoreTextView;
    this.mainNoBackupsSetupTextView = mainNoBackupsSetupTextView;
    this.mainPrivacyCardView = mainPrivacyCardView;
    this.mainPrivacyPolicyTextView = mainPrivacyPolicyTextView;
    this.mainScheduledBackupCardView = mainScheduledBackupCardView;
    this.mainScrollview = mainScrollview;
    this.mainSteadyStateCardView = mainSteadyStateCardView;
    this.mainStorageManagementCardView = mainStorageManagementCardView;
    this.mainUnsafeLocationCardView = mainUnsafeLocationCardView;
    this.pendingBackupCardView = pendingBackupCardView;
  }

  /**
   * Covariant override that returns LinearLayout. This is valid because bind casts the root to
   * that class before construction.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not resolved against any
   * container and the view is left detached for the caller to place.
   */
  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false in the inflater call, so the returned view is the layout root
   * that bind expects; the parent only supplies layout params. Attaching is a separate addView
   * step, so a true flag with a null parent fails there.
   */
  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order decides only which id is reported when several are missing: the first in source
   * order wins. For example, if both main_error_cardView and main_scrollview are absent, the
   * exception names main_error_cardView, because its check comes earlier and leaves the block.
   */
  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.main_ads_layout;
      LinearLayout mainAdsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainAdsLayout == null) {
        break missingId;
      }

      id = R.id.main_auto_revoke_cardView;
      // The cast happens before the null check, so a view under this id of an unrelated class
      // throws ClassCastException rather than the missing-view message.
      AutoRevokeCardView mainAutoRevokeCardView = (AutoRevokeCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainAutoRevokeCardView == null) {
        break missingId;
      }

      id = R.id.main_cards_layout;
      LinearLayout mainCardsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainCardsLayout == null) {
        break missingId;
      }

      id = R.id.main_error_cardView;
      ErrorCardView mainErrorCardView = (ErrorCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainErrorCardView == null) {
        break missingId;
      }

      id = R.id.main_import_settings_label_textView;
      TextView mainImportSettingsLabelTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainImportSettingsLabelTextView == null) {
        break missingId;
      }

      id = R.id.main_import_settings_layout;
      LinearLayout mainImportSettingsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainImportSettingsLayout == null) {
        break missingId;
      }

      id = R.id.main_import_settings_textView;
      TextView mainImportSettingsTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainImportSettingsTextView == null) {
        break missingId;
      }

      id = R.id.main_in_progress_cardView;
      InProgressCardView mainInProgressCardView = (InProgressCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainInProgressCardView == null) {
        break missingId;
      }

      // This root cast sits between lookups but assigns no id, so a later failure still reports
      // the id of the lookup that failed. A root that is not a LinearLayout throws
      // ClassCastException here, after the first eight lookups have passed.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.main_messages_missing_cardView;
      MessagesMissingCardView mainMessagesMissingCardView = (MessagesMissingCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainMessagesMissingCardView == null) {
        break missingId;
      }

      id = R.id.main_more_options_layout;
      LinearLayout mainMoreOptionsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainMoreOptionsLayout == null) {
        break missingId;
      }

      id = R.id.main_more_options_textView;
      TextView mainMoreOptionsTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainMoreOptionsTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_calls_textView;
      TextView mainNoBackupsCallsTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsCallsTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_layout;
      LinearLayout mainNoBackupsLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsLayout == null) {
        break missingId;
      }

      id = R.id.main_no_backups_messages_textView;
      TextView mainNoBackupsMessagesTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsMessagesTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_restore_textView;
      TextView mainNoBackupsRestoreTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsRestoreTextView == null) {
        break missingId;
      }

      id = R.id.main_no_backups_setup_textView;
      TextView mainNoBackupsSetupTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainNoBackupsSetupTextView == null) {
        break missingId;
      }

      id = R.id.main_privacy_cardView;
      PrivacyPolicyCardView mainPrivacyCardView = (PrivacyPolicyCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainPrivacyCardView == null) {
        break missingId;
      }

      id = R.id.main_privacy_policy_textView;
      TextView mainPrivacyPolicyTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (mainPrivacyPolicyTextView == null) {
        break missingId;
      }

      id = R.id.main_scheduled_backup_cardView;
      ScheduledBackupCardView mainScheduledBackupCardView = (ScheduledBackupCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainScheduledBackupCardView == null) {
        break missingId;
      }

      id = R.id.main_scrollview;
      ScrollView mainScrollview = (ScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mainScrollview == null) {
        break missingId;
      }

      id = R.id.main_steady_state_cardView;
      SteadyStateCardView mainSteadyStateCardView = (SteadyStateCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainSteadyStateCardView == null) {
        break missingId;
      }

      id = R.id.main_storage_management_cardView;
      StorageManagementCardView mainStorageManagementCardView = (StorageManagementCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainStorageManagementCardView == null) {
        break missingId;
      }

      id = R.id.main_unsafe_location_cardView;
      UnsafeLocationCardView mainUnsafeLocationCardView = (UnsafeLocationCardView) ViewBindings.findChildViewById(rootView, id);
      if (mainUnsafeLocationCardView == null) {
        break missingId;
      }

      id = R.id.pending_backup_cardView;
      PendingUploadsCardView pendingBackupCardView = (PendingUploadsCardView) ViewBindings.findChildViewById(rootView, id);
      if (pendingBackupCardView == null) {
        break missingId;
      }

      // The arguments follow the constructor's order. The root is passed twice, once as rootView
      // and once as mainLayout.
      return new MainBinding((LinearLayout) rootView, mainAdsLayout, mainAutoRevokeCardView,
          mainCardsLayout, mainErrorCardView, mainImportSettingsLabelTextView,
          mainImportSettingsLayout, mainImportSettingsTextView, mainInProgressCardView, mainLayout,
          mainMessagesMissingCardView, mainMoreOptionsLayout, mainMoreOptionsTextView,
          mainNoBackupsCallsTextView, mainNoBackupsLayout, mainNoBackupsMessagesTextView,
          mainNoBackupsRestoreTextView, mainNoBackupsSetupTextView, mainPrivacyCardView,
          mainPrivacyPolicyTextView, mainScheduledBackupCardView, mainScrollview,
          mainSteadyStateCardView, mainStorageManagementCardView, mainUnsafeLocationCardView,
          pendingBackupCardView);
    }
    // Reached only through a break, so id is the last value assigned, which is the failed lookup.
    // getResourceName yields a package:id/entry string, and concat appends it to the fixed
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
