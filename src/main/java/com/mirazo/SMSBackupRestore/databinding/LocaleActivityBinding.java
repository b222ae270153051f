/*
 * Turns an inflated locale_activity tree into one object whose public final fields hold its four
 * backup-type radio buttons, their radio group, two text views and the top layout. Both inflate
 * overloads end in bind, which looks up each required child by id, casts it to its declared class
 * and passes them all to the private constructor, so an instance exists only when every view was
 * found. A missing child ends binding with a NullPointerException naming its id, instead of
 * leaving null in fields marked @NonNull.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mirazo.SMSBackupRestore.R;

public final class LocaleActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton localeActivityBackupTypeAppSettingsRadio;

  @NonNull
  public final RadioButton localeActivityBackupTypeArchiveModeRadio;

  @NonNull
  public final RadioButton localeActivityBackupTypeIncrementalRadio;

  @NonNull
  public final RadioButton localeActivityBackupTypeNewBackupRadio;

  @NonNull
  public final RadioGroup localeActivityBackupTypeRadiogroup;

  @NonNull
  public final TextView localeActivityOkButton;

  @NonNull
  public final TextView localeActivitySelectBackupTypeTexView;

  /**
   * Not a separate child: bind fills it by casting the root, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout localeActivityTopLayout;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. Several parameters
   * share a type (four RadioButtons and two TextViews), so swapping arguments would still compile
   * but bind the wrong views.
   */
  private LocaleActivityBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton localeActivityBackupTypeAppSettingsRadio,
      @NonNull RadioButton localeActivityBackupTypeArchiveModeRadio,
      @NonNull RadioButton localeActivityBackupTypeIncrementalRadio,
      @NonNull RadioButton localeActivityBackupTypeNewBackupRadio,
      @NonNull RadioGroup localeActivityBackupTypeRadiogroup, @NonNull TextView localeActivityOkButton,
      @NonNull TextView localeActivitySelectBackupTypeTexView,
      @NonNull LinearLayout localeActivityTopLayout) {
    this.rootView = rootView;
    this.localeActivityBackupTypeAppSettingsRadio = localeActivityBackupTypeAppSettingsRadio;
    this.localeActivityBackupTypeArchiveModeRadio = localeActivityBackupTypeArchiveModeRadio;
    this.localeActivityBackupTypeIncrementalRadio = localeActivityBackupTypeIncrementalRadio;
    this.localeActivityBackupTypeNewBackupRadio = localeActivityBackupTypeNewBackupRadio;
    this.localeActivityBackupTypeRadiogroup = localeActivityBackupTypeRadiogroup;
    this.localeActivityOkButton = localeActivityOkButton;
    this.localeActivitySelectBackupTypeTexView = localeActivitySelectBackupTypeTexView;
    this.localeActivityTopLayout = localeActivityTopLayout;
  }

  /**
   * Narrows the return type to LinearLayout, which holds because bind casts the root to that class
   * before construction.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not resolved against a
   * container, and the view stays detached until the caller adds getRoot() to a hierarchy.
   */
  @NonNull
  public static LocaleActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so it can build layout params. Attaching is done by
   * addView afterwards, so the inflater returns the layout root that bind expects, not the parent.
   * With attachToParent true the parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static LocaleActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.locale_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocaleActivityBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.locale_activity_backup_type_app_settings_radio;
      // The cast runs before the null check, so a view under this id that has another class throws
      // ClassCastException rather than the missing-view error.
      RadioButton localeActivityBackupTypeAppSettingsRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (localeActivityBackupTypeAppSettingsRadio == null) {
        break missingId;
      }

      id = R.id.locale_activity_backup_type_archive_mode_radio;
      RadioButton localeActivityBackupTypeArchiveModeRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (localeActivityBackupTypeArchiveModeRadio == null) {
        break missingId;
      }

      id = R.id.locale_activity_backup_type_incremental_radio;
      RadioButton localeActivityBackupTypeIncrementalRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (localeActivityBackupTypeIncrementalRadio == null) {
        break missingId;
      }

      id = R.id.locale_activity_backup_type_new_backup_radio;
      RadioButton localeActivityBackupTypeNewBackupRadio = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (localeActivityBackupTypeNewBackupRadio == null) {
        break missingId;
      }

      id = R.id.locale_activity_backup_type_radiogroup;
      RadioGroup localeActivityBackupTypeRadiogroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (localeActivityBackupTypeRadiogroup == null) {
        break missingId;
      }

      id = R.id.locale_activity_ok_button;
      TextView localeActivityOkButton = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (localeActivityOkButton == null) {
        break missingId;
      }

      id = R.id.locale_activity_select_backup_type_texView;
      TextView localeActivitySelectBackupTypeTexView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (localeActivitySelectBackupTypeTexView == null) {
        break missingId;
      }

      // The top layout is the root itself, so it is cast rather than looked up and id stays
      // unchanged. A root that is not a LinearLayout throws ClassCastException here, after all
      // seven lookups have passed.
      LinearLayout localeActivityTopLayout = (LinearLayout) rootView;

      return new LocaleActivityBinding((LinearLayout) rootView, localeActivityBackupTypeAppSettingsRadio,
          localeActivityBackupTypeArchiveModeRadio, localeActivityBackupTypeIncrementalRadio,
          localeActivityBackupTypeNewBackupRadio, localeActivityBackupTypeRadiogroup,
          localeActivityOkButton, localeActivitySelectBackupTypeTexView, localeActivityTopLayout);
    }
    // Reached only by a break, so id still holds the one whose lookup returned null.
    // getResourceName turns it into a package:id/entry string, for example one ending in
    // id/locale_activity_ok_button when the ok button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
