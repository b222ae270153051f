/*
 * Gives typed access to the views of the email_setup_activity layout: layouts, labels, text
 * fields, two spinners, a checkbox and two buttons. inflate builds the tree from that layout and
 * hands its root to bind. bind fetches thirty-one required views by id and passes them, with the
 * root, to the private constructor. Every field is final and non-null once built, so callers read
 * views directly without further lookups. If any of those ids is absent from the layout, bind
 * throws, so the layout and this class must change together.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class EmailSetupActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emailSetupActivityAuthenticationLayout;

  @NonNull
  public final LinearLayout emailSetupActivityBodyLayout;

  @NonNull
  public final TextView emailSetupActivityBodyTextView;

  @NonNull
  public final LinearLayout emailSetupActivityButtonsLayout;

  @NonNull
  public final TextView emailSetupActivityEmailServiceTypeTextView;

  @NonNull
  public final TextView emailSetupActivityRecipientEmailTextView;

  @NonNull
  public final TextView emailSetupActivitySubjectTextView;

  /**
   * This is the same object as rootView, because bind fills it by casting the root rather than by
   * a lookup.
   */
  @NonNull
  public final LinearLayout emailSetupActivityTopLayout;

  @NonNull
  public final ScrollView emailSetupActivityTopScrollView;

  @NonNull
  public final TextView gmailAppPasswordTextView;

  @NonNull
  public final TextView gmailAuthenticateTextView;

  @NonNull
  public final TextView gmailAuthenticationStatusTextView;

  @NonNull
  public final TextView gmailUserTextView;

  @NonNull
  public final EditText smtpBodyEditText;

  @NonNull
  public final LinearLayout smtpControlsLayout;

  @NonNull
  public final LinearLayout smtpLoginSettingsLayout;

  @NonNull
  public final EditText smtpPasswordEditText;

  @NonNull
  public final EditText smtpPortEditText;

  @NonNull
  public final TextView smtpPortTextView;

  @NonNull
  public final EditText smtpRecipientEditText;

  @NonNull
  public final CheckBox smtpRequireLoginCheckbox;

  @NonNull
  public final Button smtpSaveButton;

  @NonNull
  public final Spinner smtpSecurityTypeSpinner;

  @NonNull
  public final TextView smtpSecurityTypeTextView;

  @NonNull
  public final EditText smtpSenderEditText;

  @NonNull
  public final TextView smtpSenderTextView;

  @NonNull
  public final EditText smtpServerEditText;

  @NonNull
  public final TextView smtpServerTextView;

  @NonNull
  public final Spinner smtpServiceTypeSpinner;

  @NonNull
  public final EditText smtpSubjectEditText;

  @NonNull
  public final Button smtpTestButton;

  @NonNull
  public final EditText smtpUsernameEditText;

  /**
   * The constructor is private, so instances come only from bind, which has already checked every
   * view argument for null. It only stores the references.
   */
  private EmailSetupActivityBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout emailSetupActivityAuthenticationLayout,
      @NonNull LinearLayout emailSetupActivityBodyLayout,
      @NonNull TextView emailSetupActivityBodyTextView,
      @NonNull LinearLayout emailSetupActivityButtonsLayout,
      @NonNull TextView emailSetupActivityEmailServiceTypeTextView,
      @NonNull TextView emailSetupActivityRecipientEmailTextView,
      @NonNull TextView emailSetupActivitySubjectTextView,
      @NonNull LinearLayout emailSetupActivityTopLayout,
      @NonNull ScrollView emailSetupActivityTopScrollView,
      @NonNull TextView gmailAppPasswordTextView, @NonNull TextView gmailAuthenticateTextView,
      @NonNull TextView gmailAuthenticationStatusTextView, @NonNull TextView gmailUserTextView,
      @NonNull EditText smtpBodyEditText, @NonNull LinearLayout smtpControlsLayout,
      @NonNull LinearLayout smtpLoginSettingsLayout, @NonNull EditText smtpPasswordEditText,
      @NonNull EditText smtpPortEditText, @NonNull TextView smtpPortTextView,
      @NonNull EditText smtpRecipientEditText, @NonNull CheckBox smtpRequireLoginCheckbox,
      @NonNull Button smtpSaveButton, @NonNull Spinner smtpSecurityTypeSpinner,
      @NonNull TextView smtpSecurityTypeTextView, @NonNull EditText smtpSenderEditText,
      @NonNull TextView smtpSenderTextView, @NonNull EditText smtpServerEditText,
      @NonNull TextView smtpServerTextView, @NonNull Spinner smtpServiceTypeSpinner,
      @NonNull EditText smtpSubjectEditText, @NonNull Button smtpTestButton,
      @NonNull EditText smtpUsernameEditText) {
    this.rootView = rootView;
    this.emailSetupActivityAuthenticationLayout = emailSetupActivityAuthenticationLayout;
    this.emailSetupActivityBodyLayout = emailSetupActivityBodyLayout;
    this.emailSetupActivityBodyTextView = emailSetupActivityBodyTextView;
    this.emailSetupActivityButtonsLayout = emailSetupActivityButtonsLayout;
    this.emailSetupActivityEmailServiceTypeTextView = emailSetupActivityEmailServiceTypeTextView;
    this.emailSetupActivityRecipientEmailTextView = emailSetupActivityRecipientEmailTextView;
    this.emailSetupActivitySubjectTextView = emailSetupActivitySubjectTextView;
    this.emailSetupActivityTopLayout = emailSetupActivityTopLayout;
    this.emailSetupActivityTopScrollView = emailSetupActivityTopScrollView;
    this.gmailAppPasswordTextView = gmailAppPasswordTextView;
    this.gmailAuthenticateTextView = gmailAuthenticateTextView;
    this.gmailAuthenticationStatusTextView = gmailAuthenticationStatusTextView;
    this.gmailUserTextView = gmailUserTextView;
    this.smtpBodyEditText = smtpBodyEditText;
    this.smtpControlsLayout = smtpControlsLayout;
    this.smtpLoginSettingsLayout = smtpLoginSettingsLayout;
    this.smtpPasswordEditText = smtpPasswordEditText;
    this.smtpPortEditText = smtpPortEditText;
    this.smtpPortTextView = smtpPortTextView;
    this.smtpRecipientEditText = smtpRecipientEditText;
    this.smtpRequireLoginCheckbox = smtpRequireLoginCheckbox;
    this.smtpSaveButton = smtpSaveButton;
    this.smtpSecurityTypeSpinner = smtpSecurityTypeSpinner;
    this.smtpSecurityTypeTextView = smtpSecurityTypeTextView;
    this.smtpSenderEditText = smtpSenderEditText;
    this.smtpSenderTextView = smtpSenderTextView;
    this.smtpServerEditText = smtpServerEditText;
    this.smtpServerTextView = smtpServerTextView;
    this.smtpServiceTypeSpinner = smtpServiceTypeSpinner;
    this.smtpSubjectEditText = smtpSubjectEditText;
    this.smtpTestButton = smtpTestButton;
    this.smtpUsernameEditText = smtpUsernameEditText;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use the root's layout
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the tree is left detached, and the root's layout attributes get no parent
   * to turn them into layout parameters. The caller must place getRoot() in a hierarchy itself.
   */
  @NonNull
  public static EmailSetupActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EmailSetupActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false gives the root parent-derived layout parameters, and
    // the call still returns the root itself rather than parent, which is what bind needs.
    View root = inflater.inflate(R.layout.email_setup_activity, parent, false);
    if (attachToParent) {
      // parent is dereferenced only here. A null parent is accepted when attachToParent is false
      // and throws NullPointerException when it is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root, whether freshly inflated or already on screen, and does no inflation
   * itself.
   */
  @NonNull
  public static EmailSetupActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block is the single failure exit. Each null lookup breaks to the code after it
    // with id still set to the failed id, while full success returns from inside.
    missingId: {
      id = R.id.email_setup_activity_authentication_layout;
      // findChildViewById is generic, so its result is cast to the declared local type. A view of
      // the wrong class under this id raises ClassCastException here instead of taking the
      // missing-id path.
      LinearLayout emailSetupActivityAuthenticationLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivityAuthenticationLayout == null) {
        break missingId;
      }

      id = R.id.email_setup_activity_body_layout;
      LinearLayout emailSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivityBodyLayout == null) {
        break missingId;
      }

      id = R.id.email_setup_activity_body_textView;
      TextView emailSetupActivityBodyTextView = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivityBodyTextView == null) {
        break missingId;
      }

      id = R.id.email_setup_activity_buttons_layout;
      LinearLayout emailSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivityButtonsLayout == null) {
        break missingId;
      }

      // The lookup searches the whole subtree below the root, so these views may sit inside any
      // nested layout. Their position in the hierarchy is not checked, only their presence and
      // class.
      id = R.id.email_setup_activity_email_service_type_textView;
      TextView emailSetupActivityEmailServiceTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivityEmailServiceTypeTextView == null) {
        break missingId;
      }

      id = R.id.email_setup_activity_recipient_email_textView;
      TextView emailSetupActivityRecipientEmailTextView = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivityRecipientEmailTextView == null) {
        break missingId;
      }

      id = R.id.email_setup_activity_subject_textView;
      TextView emailSetupActivitySubjectTextView = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivitySubjectTextView == null) {
        break missingId;
      }

      // The root is taken from rootView because findChildViewById never returns the root itself.
      // If the root is not a LinearLayout, this cast throws ClassCastException before the lookups
      // that follow run.
      LinearLayout emailSetupActivityTopLayout = (LinearLayout) rootView;

      // Checking stops at the first absent id, so this order decides which id is reported. If both
      // this ScrollView and smtp_test_button were missing, the message would name only
      // email_setup_activity_top_scrollView.
      id = R.id.email_setup_activity_top_scrollView;
      ScrollView emailSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
      if (emailSetupActivityTopScrollView == null) {
        break missingId;
      }

      id = R.id.gmail_app_password_textView;
      TextView gmailAppPasswordTextView = ViewBindings.findChildViewById(rootView, id);
      if (gmailAppPasswordTextView == null) {
        break missingId;
      }

      id = R.id.gmail_authenticate_textView;
      TextView gmailAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
      if (gmailAuthenticateTextView == null) {
        break missingId;
      }

      id = R.id.gmail_authentication_status_textView;
      TextView gmailAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (gmailAuthenticationStatusTextView == null) {
        break missingId;
      }

      id = R.id.gmail_user_textView;
      TextView gmailUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (gmailUserTextView == null) {
        break missingId;
      }

      // The smtp lookups run in alphabetical order of their ids. Reordering them changes only
      // which missing id is reported first, not whether binding succeeds.
      id = R.id.smtp_body_editText;
      EditText smtpBodyEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpBodyEditText == null) {
        break missingId;
      }

      id = R.id.smtp_controls_layout;
      LinearLayout smtpControlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (smtpControlsLayout == null) {
        break missingId;
      }

      id = R.id.smtp_login_settings_layout;
      LinearLayout smtpLoginSettingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (smtpLoginSettingsLayout == null) {
        break missingId;
      }

      id = R.id.smtp_password_editText;
      EditText smtpPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpPasswordEditText == null) {
        break missingId;
      }

      id = R.id.smtp_port_editText;
      EditText smtpPortEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpPortEditText == null) {
        break missingId;
      }

      id = R.id.smtp_port_textView;
      TextView smtpPortTextView = ViewBindings.findChildViewById(rootView, id);
      if (smtpPortTextView == null) {
        break missingId;
      }

      id = R.id.smtp_recipient_editText;
      EditText smtpRecipientEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpRecipientEditText == null) {
        break missingId;
      }

      // The id is reassigned before every lookup, so a failure at any step reports that step's own
      // id and never an earlier one.
      id = R.id.smtp_require_login_checkbox;
      CheckBox smtpRequireLoginCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (smtpRequireLoginCheckbox == null) {
        break missingId;
      }

      id = R.id.smtp_save_button;
      Button smtpSaveButton = ViewBindings.findChildViewById(rootView, id);
      if (smtpSaveButton == null) {
        break missingId;
      }

      id = R.id.smtp_security_type_spinner;
      Spinner smtpSecurityTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (smtpSecurityTypeSpinner == null) {
        break missingId;
      }

      id = R.id.smtp_security_type_textView;
      TextView smtpSecurityTypeTextView = ViewBindings.findChildViewById(rootView, id);
      if (smtpSecurityTypeTextView == null) {
        break missingId;
      }

      id = R.id.smtp_sender_editText;
      EditText smtpSenderEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpSenderEditText == null) {
        break missingId;
      }

      id = R.id.smtp_sender_textView;
      TextView smtpSenderTextView = ViewBindings.findChildViewById(rootView, id);
      if (smtpSenderTextView == null) {
        break missingId;
      }

      id = R.id.smtp_server_editText;
      EditText smtpServerEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpServerEditText == null) {
        break missingId;
      }

      id = R.id.smtp_server_textView;
      TextView smtpServerTextView = ViewBindings.findChildViewById(rootView, id);
      if (smtpServerTextView == null) {
        break missingId;
      }

      id = R.id.smtp_service_type_spinner;
      Spinner smtpServiceTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (smtpServiceTypeSpinner == null) {
        break missingId;
      }

      id = R.id.smtp_subject_editText;
      EditText smtpSubjectEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpSubjectEditText == null) {
        break missingId;
      }

      id = R.id.smtp_test_button;
      Button smtpTestButton = ViewBindings.findChildViewById(rootView, id);
      if (smtpTestButton == null) {
        break missingId;
      }

      id = R.id.smtp_username_editText;
      EditText smtpUsernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (smtpUsernameEditText == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order exactly. Many neighbours share a
      // type, such as the runs of EditText and TextView, so a swap would still compile and bind
      // the wrong view to a field.
      return new EmailSetupActivityBinding((LinearLayout) rootView,
          emailSetupActivityAuthenticationLayout, emailSetupActivityBodyLayout,
          emailSetupActivityBodyTextView, emailSetupActivityButtonsLayout,
          emailSetupActivityEmailServiceTypeTextView, emailSetupActivityRecipientEmailTextView,
          emailSetupActivitySubjectTextView, emailSetupActivityTopLayout,
          emailSetupActivityTopScrollView, gmailAppPasswordTextView, gmailAuthenticateTextView,
          gmailAuthenticationStatusTextView, gmailUserTextView, smtpBodyEditText,
          smtpControlsLayout, smtpLoginSettingsLayout, smtpPasswordEditText, smtpPortEditText,
          smtpPortTextView, smtpRecipientEditText, smtpRequireLoginCheckbox, smtpSaveButton,
          smtpSecurityTypeSpinner, smtpSecurityTypeTextView, smtpSenderEditText,
          smtpSenderTextView, smtpServerEditText, smtpServerTextView, smtpServiceTypeSpinner,
          smtpSubjectEditText, smtpTestButton, smtpUsernameEditText);
    }
    // This is reached only through a break. getResourceName turns the numeric id into a readable
    // package:type/name string for the message, and throws Resources.NotFoundException itself if
    // id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException propagates out of bind and out of both inflate overloads, so any
    // caller of this class must expect it when the layout lacks a required id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
