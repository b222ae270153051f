/*
 * Wraps the password preference layout under a LinearLayout root. It holds a switch with three
 * text views beside it, a password field and a confirmation field each with a label, and save and
 * cancel buttons. Both inflate methods pass the inflated root to bind, which checks the ten
 * children in alphabetical order of their id names, from the cancel button to the warning text,
 * and throws on the first one absent. The private constructor runs only when all ten are found, so
 * every public field of a returned binding refers to a real view.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class PasswordPreferencesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button passwordPreferenceCancelButton;

  /**
   * The confirmation and password fields have separate ids and separate lookups in bind, so a
   * layout with only one of them still fails to bind.
   */
  @NonNull
  public final EditText passwordPreferenceConfirmPasswordEditText;

  @NonNull
  public final TextView passwordPreferenceConfirmPasswordTextView;

  @NonNull
  public final EditText passwordPreferencePasswordEditText;

  @NonNull
  public final TextView passwordPreferencePasswordTextView;

  @NonNull
  public final Button passwordPreferenceSaveButton;

  /**
   * Typed as the platform android.widget.Switch, so the element under this id must be that class
   * or a subclass.
   */
  @NonNull
  public final Switch passwordSwitch;

  @NonNull
  public final TextView passwordToggleDescriptionTextView;

  @NonNull
  public final TextView passwordToggleTextView;

  @NonNull
  public final TextView passwordToggleWarningTextView;

  private PasswordPreferencesBinding(@NonNull LinearLayout rootView,
      @NonNull Button passwordPreferenceCancelButton,
      @NonNull EditText passwordPreferenceConfirmPasswordEditText,
      @NonNull TextView passwordPreferenceConfirmPasswordTextView,
      @NonNull EditText passwordPreferencePasswordEditText,
      @NonNull TextView passwordPreferencePasswordTextView,
      @NonNull Button passwordPreferenceSaveButton, @NonNull Switch passwordSwitch,
      @NonNull TextView passwordToggleDescriptionTextView,
      @NonNull TextView passwordToggleTextView, @NonNull TextView passwordToggleWarningTextView) {
    this.rootView = rootView;
    this.passwordPreferenceCancelButton = passwordPreferenceCancelButton;
    this.passwordPreferenceConfirmPasswordEditText = passwordPreferenceConfirmPasswordEditText;
    this.passwordPreferenceConfirmPasswordTextView = passwordPreferenceConfirmPasswordTextView;
    this.passwordPreferencePasswordEditText = passwordPreferencePasswordEditText;
    this.passwordPreferencePasswordTextView = passwordPreferencePasswordTextView;
    this.passwordPreferenceSaveButton = passwordPreferenceSaveButton;
    this.passwordSwitch = passwordSwitch;
    this.passwordToggleDescriptionTextView = passwordToggleDescriptionTextView;
    this.passwordToggleTextView = passwordToggleTextView;
    this.passwordToggleWarningTextView = passwordToggleWarningTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PasswordPreferencesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PasswordPreferencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true the caller must supply a non-null
    // parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.password_preferences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PasswordPreferencesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Ten lookups share one labeled block. The first null breaks out with id naming that view, and
    // the block is left only by that break or by the return at its end.
    missingId: {
      id = R.id.password_preference_cancel_button;
      Button passwordPreferenceCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (passwordPreferenceCancelButton == null) {
        break missingId;
      }

      id = R.id.password_preference_confirm_password_editText;
      EditText passwordPreferenceConfirmPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordPreferenceConfirmPasswordEditText == null) {
        break missingId;
      }

      id = R.id.password_preference_confirm_password_textView;
      TextView passwordPreferenceConfirmPasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (passwordPreferenceConfirmPasswordTextView == null) {
        break missingId;
      }

      id = R.id.password_preference_password_editText;
      EditText passwordPreferencePasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordPreferencePasswordEditText == null) {
        break missingId;
      }

      id = R.id.password_preference_password_textView;
      TextView passwordPreferencePasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (passwordPreferencePasswordTextView == null) {
        break missingId;
      }

      id = R.id.password_preference_save_button;
      Button passwordPreferenceSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (passwordPreferenceSaveButton == null) {
        break missingId;
      }

      id = R.id.password_switch;
      // A view under this id that is not a Switch fails this typed assignment with
      // ClassCastException instead of breaking out, so no missing-view message is produced for it.
      Switch passwordSwitch = ViewBindings.findChildViewById(rootView, id);
      if (passwordSwitch == null) {
        break missingId;
      }

      id = R.id.password_toggle_description_textView;
      TextView passwordToggleDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (passwordToggleDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.password_toggle_textView;
      TextView passwordToggleTextView = ViewBindings.findChildViewById(rootView, id);
      if (passwordToggleTextView == null) {
        break missingId;
      }

      id = R.id.password_toggle_warning_textView;
      TextView passwordToggleWarningTextView = ViewBindings.findChildViewById(rootView, id);
      if (passwordToggleWarningTextView == null) {
        break missingId;
      }

      // The arguments follow the same order as the lookups above, and the root cast requires a
      // LinearLayout root.
      return new PasswordPreferencesBinding((LinearLayout) rootView, passwordPreferenceCancelButton,
          passwordPreferenceConfirmPasswordEditText, passwordPreferenceConfirmPasswordTextView,
          passwordPreferencePasswordEditText, passwordPreferencePasswordTextView,
          passwordPreferenceSaveButton, passwordSwitch, passwordToggleDescriptionTextView,
          passwordToggleTextView, passwordToggleWarningTextView);
    }
    // Worked case: a layout lacking only the warning text passes nine lookups. id then holds
    // R.id.password_toggle_warning_textView, and its full resource name ends the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
