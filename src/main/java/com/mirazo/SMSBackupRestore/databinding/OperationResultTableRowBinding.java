/*
 * Wraps one table row layout that holds a category label and its value. It is used on its own and
 * also inside the operation result dialog's wrapper, once for each of that dialog's rows. inflate
 * routes through bind, which fetches the two text views in order and throws, naming the first one
 * that is missing.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class OperationResultTableRowBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final TextView operationResultRowCategoryText;

  @NonNull
  public final TextView operationResultRowCategoryValue;

  private OperationResultTableRowBinding(@NonNull TableRow rootView,
      @NonNull TextView operationResultRowCategoryText,
      @NonNull TextView operationResultRowCategoryValue) {
    this.rootView = rootView;
    this.operationResultRowCategoryText = operationResultRowCategoryText;
    this.operationResultRowCategoryValue = operationResultRowCategoryValue;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static OperationResultTableRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OperationResultTableRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attaching turned off lets a TableLayout parent supply the row's
    // layout parameters. Attaching afterwards keeps bind working on the row rather than on the
    // parent.
    View root = inflater.inflate(R.layout.operation_result_table_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OperationResultTableRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The text view is checked before the value view, so a row lacking both reports only the text
    // view's id.
    missingId: {
      id = R.id.operation_result_row_category_text;
      TextView operationResultRowCategoryText = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRowCategoryText == null) {
        break missingId;
      }

      id = R.id.operation_result_row_category_value;
      TextView operationResultRowCategoryValue = ViewBindings.findChildViewById(rootView, id);
      if (operationResultRowCategoryValue == null) {
        break missingId;
      }

      // When this is called from the dialog wrapper, rootView is the view found under a row id, so
      // that view must be a TableRow or this cast throws ClassCastException.
      return new OperationResultTableRowBinding((TableRow) rootView, operationResultRowCategoryText,
          operationResultRowCategoryValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
