/*
 * Binds the time_picker_dialog layout, a LinearLayout root holding one TimePicker, into an object
 * that exposes both. The inflate overloads inflate the layout and hand it to bind. bind makes a
 * single lookup and throws a NullPointerException naming the id if the picker is absent.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class TimePickerDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TimePicker timePickerTimePicker;

  private TimePickerDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TimePicker timePickerTimePicker) {
    this.rootView = rootView;
    this.timePickerTimePicker = timePickerTimePicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimePickerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimePickerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached from parent; the view is attached explicitly below, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.time_picker_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimePickerDialogBinding bind(@NonNull View rootView) {
    int id = R.id.time_picker_timePicker;
    // A view at this id that is not a TimePicker fails the generic cast with ClassCastException.
    TimePicker timePickerTimePicker = ViewBindings.findChildViewById(rootView, id);
    if (timePickerTimePicker == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout or the cast throws ClassCastException.
    return new TimePickerDialogBinding((LinearLayout) rootView, timePickerTimePicker);
  }
}
