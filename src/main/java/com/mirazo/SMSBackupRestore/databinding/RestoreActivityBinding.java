/*
 * Binds the restore screen, which has a LinearLayout root. It gives typed access to two
 * SelectedFileView pickers, a radio group with two radio buttons, date and label texts, two
 * switches, three scroll views, an options layout and a nested empty-folder layout. Callers get a
 * binding from inflate, which inflates the layout and calls bind, or from bind on an existing
 * tree. bind resolves each child by id, one after another, wraps the included empty-folder view in
 * its own FileListEmptyLayoutBinding, and constructs the object only when every lookup succeeds.
 * Otherwise it throws, naming the first missing id.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.controls.SelectedFileView;

public final class RestoreActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout restoreAdvancedOptionsLayout;

  /**
   * An app-defined view type. The lookup's generic result is cast to it, so a view of another
   * class under the same id fails with ClassCastException instead of returning null.
   */
  @NonNull
  public final SelectedFileView restoreCallsView;

  @NonNull
  public final TextView restoreDateTextView;

  @NonNull
  public final SwitchMaterial restoreDisableDuplicateSwitch;

  /**
   * A nested binding, not a View. bind builds it from the view found under
   * R.id.restore_empty_layout_default_folder, so the included layout's views are reached through
   * this object.
   */
  @NonNull
  public final FileListEmptyLayoutBinding restoreEmptyLayoutDefaultFolder;

  @NonNull
  public final ScrollView restoreFirstTimeScrollView;

  @NonNull
  public final SwitchMaterial restoreMediaSwitch;

  @NonNull
  public final SelectedFileView restoreMessagesView;

  @NonNull
  public final ScrollView restoreNoFilesScrollView;

  @NonNull
  public final RadioGroup restoreOptionsRadioGroup;

  @NonNull
  public final ScrollView restoreOptionsScrollView;

  @NonNull
  public final TextView restoreOptionsTextView;

  @NonNull
  public final RadioButton restoreRestoreAllRadioButton;

  @NonNull
  public final RadioButton restoreRestoreSinceRadioButton;

  @NonNull
  public final TextView restoreRestoreTextView;

  /**
   * Called only from bind. The included layout arrives here as its binding object, not as the raw
   * View it was built from.
   */
  private RestoreActivityBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout restoreAdvancedOptionsLayout,
      @NonNull SelectedFileView restoreCallsView, @NonNull TextView restoreDateTextView,
      @NonNull SwitchMaterial restoreDisableDuplicateSwitch,
      @NonNull FileListEmptyLayoutBinding restoreEmptyLayoutDefaultFolder,
      @NonNull ScrollView restoreFirstTimeScrollView, @NonNull SwitchMaterial restoreMediaSwitch,
      @NonNull SelectedFileView restoreMessagesView, @NonNull ScrollView restoreNoFilesScrollView,
      @NonNull RadioGroup restoreOptionsRadioGroup, @NonNull ScrollView restoreOptionsScrollView,
      @NonNull TextView restoreOptionsTextView, @NonNull RadioButton restoreRestoreAllRadioButton,
      @NonNull RadioButton restoreRestoreSinceRadioButton,
      @NonNull TextView restoreRestoreTextView) {
    this.rootView = rootView;
    this.restoreAdvancedOptionsLayout = restoreAdvancedOptionsLayout;
    this.restoreCallsView = restoreCallsView;
    this.restoreDateTextView = restoreDateTextView;
    this.restoreDisableDuplicateSwitch = restoreDisableDuplicateSwitch;
    this.restoreEmptyLayoutDefaultFolder = restoreEmptyLayoutDefaultFolder;
    this.restoreFirstTimeScrollView = restoreFirstTimeScrollView;
    this.restoreMediaSwitch = restoreMediaSwitch;
    this.restoreMessagesView = restoreMessagesView;
    this.restoreNoFilesScrollView = restoreNoFilesScrollView;
    this.restoreOptionsRadioGroup = restoreOptionsRadioGroup;
    this.restoreOptionsScrollView = restoreOptionsScrollView;
    this.restoreOptionsTextView = restoreOptionsTextView;
    this.restoreRestoreAllRadioButton = restoreRestoreAllRadioButton;
    this.restoreRestoreSinceRadioButton = restoreRestoreSinceRadioButton;
    this.restoreRestoreTextView = restoreRestoreTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RestoreActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RestoreActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters during inflation, and addView attaches afterwards
    // if asked. A null parent with attachToParent true makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.restore_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RestoreActivityBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view, with id naming it.
    int id;
    // findChildViewById is generic, so each assignment below casts to the declared type. A view
    // whose id matches but whose class differs therefore throws ClassCastException rather than
    // breaking to the message.
    missingId: {
      id = R.id.restore_advanced_options_layout;
      RelativeLayout restoreAdvancedOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (restoreAdvancedOptionsLayout == null) {
        break missingId;
      }

      id = R.id.restore_calls_view;
      SelectedFileView restoreCallsView = ViewBindings.findChildViewById(rootView, id);
      if (restoreCallsView == null) {
        break missingId;
      }

      id = R.id.restore_date_textView;
      TextView restoreDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (restoreDateTextView == null) {
        break missingId;
      }

      id = R.id.restore_disable_duplicate_switch;
      SwitchMaterial restoreDisableDuplicateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (restoreDisableDuplicateSwitch == null) {
        break missingId;
      }

      id = R.id.restore_empty_layout_default_folder;
      // Fetched as a plain View, because it only serves as the root handed to the nested bind
      // below.
      View restoreEmptyLayoutDefaultFolder = ViewBindings.findChildViewById(rootView, id);
      if (restoreEmptyLayoutDefaultFolder == null) {
        break missingId;
      }
      // Bound right away, before the lookups that follow. Anything FileListEmptyLayoutBinding.bind
      // throws is not caught here and leaves this method at once, so the later ids are never
      // checked.
      FileListEmptyLayoutBinding binding_restoreEmptyLayoutDefaultFolder = FileListEmptyLayoutBinding.bind(restoreEmptyLayoutDefaultFolder);

      id = R.id.restore_first_time_scrollView;
      ScrollView restoreFirstTimeScrollView = ViewBindings.findChildViewById(rootView, id);
      if (restoreFirstTimeScrollView == null) {
        break missingId;
      }

      id = R.id.restore_media_switch;
      SwitchMaterial restoreMediaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (restoreMediaSwitch == null) {
        break missingId;
      }

      id = R.id.restore_messages_view;
      SelectedFileView restoreMessagesView = ViewBindings.findChildViewById(rootView, id);
      if (restoreMessagesView == null) {
        break missingId;
      }

      id = R.id.restore_no_files_scrollView;
      ScrollView restoreNoFilesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (restoreNoFilesScrollView == null) {
        break missingId;
      }

      id = R.id.restore_options_radioGroup;
      RadioGroup restoreOptionsRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (restoreOptionsRadioGroup == null) {
        break missingId;
      }

      id = R.id.restore_options_scrollView;
      ScrollView restoreOptionsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (restoreOptionsScrollView == null) {
        break missingId;
      }

      id = R.id.restore_options_textView;
      TextView restoreOptionsTextView = ViewBindings.findChildViewById(rootView, id);
      if (restoreOptionsTextView == null) {
        break missingId;
      }

      id = R.id.restore_restore_all_radioButton;
      RadioButton restoreRestoreAllRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreRestoreAllRadioButton == null) {
        break missingId;
      }

      id = R.id.restore_restore_since_radioButton;
      RadioButton restoreRestoreSinceRadioButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreRestoreSinceRadioButton == null) {
        break missingId;
      }

      id = R.id.restore_restore_textView;
      TextView restoreRestoreTextView = ViewBindings.findChildViewById(rootView, id);
      if (restoreRestoreTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all fifteen lookups passed. Any other root
      // type throws ClassCastException here.
      return new RestoreActivityBinding((LinearLayout) rootView, restoreAdvancedOptionsLayout,
          restoreCallsView, restoreDateTextView, restoreDisableDuplicateSwitch,
          binding_restoreEmptyLayoutDefaultFolder, restoreFirstTimeScrollView, restoreMediaSwitch,
          restoreMessagesView, restoreNoFilesScrollView, restoreOptionsRadioGroup,
          restoreOptionsScrollView, restoreOptionsTextView, restoreRestoreAllRadioButton,
          restoreRestoreSinceRadioButton, restoreRestoreTextView);
    }
    // For example, if restore_media_switch is absent, the six lookups before it pass, including
    // the nested bind. id then holds R.id.restore_media_switch, and its full resource name follows
    // the fixed prefix in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so a returned binding never holds a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
