/*
 * Binds the simple_two_line_list_row layout, a RelativeLayout root with an image view and two text
 * views, into one object with typed fields. The inflate overloads inflate the layout and pass the
 * result to bind. bind resolves the three children in a fixed order and either builds the binding
 * or throws a NullPointerException that names the missing id. Instances come only from bind, so a
 * held binding always has all three views.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class SimpleTwoLineListRowBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView simpleTwoLineListRowSelectedImageView;

  @NonNull
  public final TextView simpleTwoLineListRowSubtitleTextView;

  @NonNull
  public final TextView simpleTwoLineListRowTitleTextView;

  private SimpleTwoLineListRowBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView simpleTwoLineListRowSelectedImageView,
      @NonNull TextView simpleTwoLineListRowSubtitleTextView,
      @NonNull TextView simpleTwoLineListRowTitleTextView) {
    this.rootView = rootView;
    this.simpleTwoLineListRowSelectedImageView = simpleTwoLineListRowSelectedImageView;
    this.simpleTwoLineListRowSubtitleTextView = simpleTwoLineListRowSubtitleTextView;
    this.simpleTwoLineListRowTitleTextView = simpleTwoLineListRowTitleTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleTwoLineListRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleTwoLineListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets parent supply layout parameters; the view is attached
    // afterwards only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.simple_two_line_list_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleTwoLineListRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be named in the error.
    int id;
    missingId: {
      // Example: if the layout lacks only the subtitle view, this first lookup succeeds and id
      // then becomes the subtitle id. The break leaves the block, and the exception message
      // carries that id's resource name.
      id = R.id.simple_two_line_list_row_selected_imageView;
      ImageView simpleTwoLineListRowSelectedImageView = ViewBindings.findChildViewById(rootView, id);
      if (simpleTwoLineListRowSelectedImageView == null) {
        break missingId;
      }

      id = R.id.simple_two_line_list_row_subtitle_textView;
      TextView simpleTwoLineListRowSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (simpleTwoLineListRowSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.simple_two_line_list_row_title_textView;
      TextView simpleTwoLineListRowTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (simpleTwoLineListRowTitleTextView == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so binding a view of another type throws
      // ClassCastException even when every child was found.
      return new SimpleTwoLineListRowBinding((RelativeLayout) rootView,
          simpleTwoLineListRowSelectedImageView, simpleTwoLineListRowSubtitleTextView,
          simpleTwoLineListRowTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
