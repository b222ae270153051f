/*
 * Wraps the operation result dialog's layout: a scrolling root that holds a message text, a table
 * and nine table rows, each row wrapped in its own OperationResultTableRowBinding. Callers either
 * inflate the layout through one of the inflate methods or pass an already inflated view to bind.
 * Both routes end in bind, which looks up every required child and binds the nine rows before it
 * calls the private constructor. Lookup stops at the first missing child and throws, so a returned
 * binding holds a non-null reference in every field.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

/**
 * All fields are final and set once in the constructor, so they keep pointing at the views found
 * at bind time even if the hierarchy changes later.
 */
public final class OperationResultDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView operationResultMessageTextView;

  /**
   * The nine row fields are row wrappers rather than views; reach a row's TableRow through its
   * getRoot() and its two text views through the row binding's own fields.
   */
  @NonNull
  public final OperationResultTableRowBinding operationResultRow1;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow2;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow3;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow4;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow5;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow6;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow7;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow8;

  @NonNull
  public final OperationResultTableRowBinding operationResultRow9;

  /**
   * The table is looked up after all nine rows in bind, so a missing table is reported only when
   * every row is present.
   */
  @NonNull
  public final TableLayout operationResultTableLayout;

  private OperationResultDialogBinding(@NonNull ScrollView rootView,
      @NonNull TextView operationResultMessageTextView,
      @NonNull OperationResultTableRowBinding operationResultRow1,
      @NonNull OperationResultTableRowBinding operationResultRow2,
      @NonNull OperationResultTableRowBinding operationResultRow3,
      @NonNull OperationResultTableRowBinding operationResultRow4,
      @NonNull OperationResultTableRowBinding operationResultRow5,
      @NonNull OperationResultTableRowBinding operationResultRow6,
      @NonNull OperationResultTableRowBinding operationResultRow7,
      @NonNull OperationResultTableRowBinding operationResultRow8,
      @NonNull OperationResultTableRowBinding operationResultRow9,
      @NonNull TableLayout operationResultTableLayout) {
    this.rootView = rootView;
    this.operationResultMessageTextView = operationResultMessageTextView;
    this.operationResultRow1 = operationResultRow1;
    this.operationResultRow2 = operationResultRow2;
    this.operationResultRow3 = operationResultRow3;
    this.operationResultRow4 = operationResultRow4;
    this.operationResultRow5 = operationResultRow5;
    this.operationResultRow6 = operationResultRow6;
    this.operationResultRow7 = operationResultRow7;
    this.operationResultRow8 = operationResultRow8;
    this.operationResultRow9 = operationResultRow9;
    this.operationResultTableLayout = operationResultTableLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static OperationResultDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout parameters from, so the root's
    // layout_ attributes from the XML are not applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OperationResultDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. The parent is still passed so the root gets
    // layout parameters that suit it. Attaching is done by hand below, so that bind receives the
    // root itself and not the parent, which the inflater would return if it attached.
    View root = inflater.inflate(R.layout.operation_result_dialog, parent, false);
    // When attachToParent is true, parent must be non-null; otherwise addView is called on null
    // and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OperationResultDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block gives every failure a single exit. Any null lookup breaks out with id
    // still holding the failing view's resource id, while full success returns from inside the
    // block, so the code after it runs only on failure.
    missingId: {
      id = R.id.operation_result_message_textView;
      TextView operationResultMessageTextView = ViewBindings.findChildViewById(rootView, id);
      if (operationResultMessageTextView == null) {
        break missingId;
      }

      id = R.id.operation_result_row_1;
      View operationResultRow1 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow1 == null) {
        break missingId;
      }
      // Binding the row here means a row missing its own category text or value child throws from
      // OperationResultTableRowBinding.bind, naming that inner id, before rows 2 to 9 and the
      // table are checked.
      OperationResultTableRowBinding binding_operationResultRow1 = OperationResultTableRowBinding.bind(operationResultRow1);

      id = R.id.operation_result_row_2;
      View operationResultRow2 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow2 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow2 = OperationResultTableRowBinding.bind(operationResultRow2);

      id = R.id.operation_result_row_3;
      View operationResultRow3 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow3 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow3 = OperationResultTableRowBinding.bind(operationResultRow3);

      id = R.id.operation_result_row_4;
      View operationResultRow4 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow4 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow4 = OperationResultTableRowBinding.bind(operationResultRow4);

      id = R.id.operation_result_row_5;
      View operationResultRow5 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow5 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow5 = OperationResultTableRowBinding.bind(operationResultRow5);

      id = R.id.operation_result_row_6;
      View operationResultRow6 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow6 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow6 = OperationResultTableRowBinding.bind(operationResultRow6);

      id = R.id.operation_result_row_7;
      View operationResultRow7 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow7 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow7 = OperationResultTableRowBinding.bind(operationResultRow7);

      id = R.id.operation_result_row_8;
      View operationResultRow8 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow8 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow8 = OperationResultTableRowBinding.bind(operationResultRow8);

      id = R.id.operation_result_row_9;
      View operationResultRow9 = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRow9 == null) {
        break missingId;
      }
      OperationResultTableRowBinding binding_operationResultRow9 = OperationResultTableRowBinding.bind(operationResultRow9);

      id = R.id.operation_result_tableLayout;
      TableLayout operationResultTableLayout = ViewBindings.findChildViewById(rootView, id);
      if (operationResultTableLayout == null) {
        break missingId;
      }

      // The cast assumes the root is a ScrollView; a root of any other type throws
      // ClassCastException here, after every lookup has passed.
      return new OperationResultDialogBinding((ScrollView) rootView, operationResultMessageTextView,
          binding_operationResultRow1, binding_operationResultRow2, binding_operationResultRow3,
          binding_operationResultRow4, binding_operationResultRow5, binding_operationResultRow6,
          binding_operationResultRow7, binding_operationResultRow8, binding_operationResultRow9,
          operationResultTableLayout);
    }
    // Worked case: if operation_result_row_5 is absent, rows 1 to 4 are already bound and id still
    // holds R.id.operation_result_row_5. The message then ends with that id's full resource name
    // in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
