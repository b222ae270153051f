/*
 * Holds typed references to the delete-records layout: a LinearLayout root, four checkboxes and
 * one delete button. Callers get an instance from inflate, which builds the view tree and passes
 * it to bind, or by calling bind on a tree they already have. bind looks up each child by id and
 * stops at the first one missing, so every child field of a finished instance is non-null.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class DeleteRecordsActivityBinding implements ViewBinding {
  /**
   * getRoot returns this field, which is the same view bind received.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox deleteRecordsCallsCheckbox;

  @NonNull
  public final Button deleteRecordsDeleteButton;

  @NonNull
  public final CheckBox deleteRecordsMmsCheckbox;

  @NonNull
  public final CheckBox deleteRecordsRcsCheckbox;

  @NonNull
  public final CheckBox deleteRecordsSmsCheckbox;

  /**
   * The constructor is private, so bind is the only way to create an instance; it stores the views
   * bind found without checking them again.
   */
  private DeleteRecordsActivityBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox deleteRecordsCallsCheckbox, @NonNull Button deleteRecordsDeleteButton,
      @NonNull CheckBox deleteRecordsMmsCheckbox, @NonNull CheckBox deleteRecordsRcsCheckbox,
      @NonNull CheckBox deleteRecordsSmsCheckbox) {
    this.rootView = rootView;
    this.deleteRecordsCallsCheckbox = deleteRecordsCallsCheckbox;
    this.deleteRecordsDeleteButton = deleteRecordsDeleteButton;
    this.deleteRecordsMmsCheckbox = deleteRecordsMmsCheckbox;
    this.deleteRecordsRcsCheckbox = deleteRecordsRcsCheckbox;
    this.deleteRecordsSmsCheckbox = deleteRecordsSmsCheckbox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeleteRecordsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is created detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteRecordsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent still goes to the inflater so it can make layout params for the root, but attaching
    // is left to addView below.
    View root = inflater.inflate(R.layout.delete_records_activity, parent, false);
    if (attachToParent) {
      // addView is called on parent, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteRecordsActivityBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which the error below reports.
    int id;
    // Ids are checked in field order (calls, delete button, mms, rcs, sms), so when several views
    // are missing only the first in that order is reported.
    missingId: {
      id = R.id.delete_records_calls_checkbox;
      CheckBox deleteRecordsCallsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (deleteRecordsCallsCheckbox == null) {
        break missingId;
      }

      id = R.id.delete_records_delete_button;
      Button deleteRecordsDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteRecordsDeleteButton == null) {
        break missingId;
      }

      id = R.id.delete_records_mms_checkbox;
      CheckBox deleteRecordsMmsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (deleteRecordsMmsCheckbox == null) {
        break missingId;
      }

      id = R.id.delete_records_rcs_checkbox;
      CheckBox deleteRecordsRcsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (deleteRecordsRcsCheckbox == null) {
        break missingId;
      }

      id = R.id.delete_records_sms_checkbox;
      CheckBox deleteRecordsSmsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (deleteRecordsSmsCheckbox == null) {
        break missingId;
      }

      // The cast runs only after all five lookups succeed, so a root that is not a LinearLayout
      // throws ClassCastException rather than the missing-view error.
      return new DeleteRecordsActivityBinding((LinearLayout) rootView, deleteRecordsCallsCheckbox,
          deleteRecordsDeleteButton, deleteRecordsMmsCheckbox, deleteRecordsRcsCheckbox,
          deleteRecordsSmsCheckbox);
    }
    // getResourceName turns the int id into its full resource name, so the message names the
    // absent view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
