/*
 * Links the edittext_dialog layout to typed fields. inflate builds the view tree from that layout
 * and passes its root to bind. bind finds the one required EditText below the root and returns a
 * holder whose fields are final. The root must be a LinearLayout, and it serves as both getRoot()
 * and edittextDialogLayout.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class EdittextDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText edittextDialogEditText;

  @NonNull
  public final LinearLayout edittextDialogLayout;

  private EdittextDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText edittextDialogEditText, @NonNull LinearLayout edittextDialogLayout) {
    this.rootView = rootView;
    this.edittextDialogEditText = edittextDialogEditText;
    this.edittextDialogLayout = edittextDialogLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EdittextDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EdittextDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets parent supply layout parameters,
    // while the call still returns the inflated root rather than parent. Attaching is done
    // separately below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.edittext_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EdittextDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this labeled block to the throw after it, with id still holding
    // the id that failed; success returns from inside the block.
    missingId: {
      id = R.id.edittext_dialog_editText;
      EditText edittextDialogEditText = ViewBindings.findChildViewById(rootView, id);
      if (edittextDialogEditText == null) {
        break missingId;
      }

      // The root is bound by a cast instead of a lookup because findChildViewById searches only
      // below rootView. This field is therefore the same object as rootView.
      LinearLayout edittextDialogLayout = (LinearLayout) rootView;

      return new EdittextDialogBinding((LinearLayout) rootView, edittextDialogEditText,
          edittextDialogLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
