/*
 * Edits the app password setting: a switch turns the password on or off and enables the two entry
 * fields, and Save writes the result to preferences. When the switch is on, the password must be
 * non-empty and match its confirmation, and only the hash returned by PasswordHelper.getSHA1Hash
 * is stored. When it is off, an empty string is stored. Cancel closes without writing anything.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

public class PasswordSettingsActivity extends CustomActionBarActivity
{

    private CompoundButton mSettingsToggle;
    private EditText mPasswordEditText;
    private EditText mConfirmEditText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_preferences);
        setTitle(R.string.password_settings);

        mSettingsToggle = findViewById(R.id.password_switch);
        mPasswordEditText = findViewById(R.id.password_preference_password_editText);
        mConfirmEditText = findViewById(R.id.password_preference_confirm_password_editText);

        findViewById(R.id.password_preference_save_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                savePreferences();
            }
        });

        findViewById(R.id.password_preference_cancel_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mSettingsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setEditTextStates(isChecked);
            }
        });

        // setChecked fires the listener only when the state changes, so the field states are also
        // set directly for the case where it does not.
        boolean passwordEnabled = PreferenceHelper.getBooleanPreference(this, "password_enabled");
        mSettingsToggle.setChecked(passwordEnabled);
        setEditTextStates(passwordEnabled);
    }

    private void savePreferences()
    {
        Boolean passwordEnabled = mSettingsToggle.isChecked();
        String password;

        if (passwordEnabled)
        {
            // An empty password is rejected before the match check, so two empty fields never
            // pass.
            if (mPasswordEditText.getText().length() == 0)
            {
                AlertDialogHelper.DisplayMessage(this, getString(R.string.please_enter_password_validation));
                return;
            }

            if (mPasswordEditText.getText().toString().equals(mConfirmEditText.getText().toString()))
            {
                try
                {
                    // If hashing throws CustomException, the method returns before any preference
                    // is written and the screen stays open.
                    password = PasswordHelper.getSHA1Hash(this, mPasswordEditText.getText().toString());
                }
                catch (CustomException customException)
                {
                    return;
                }
            }
            else
            {
                AlertDialogHelper.DisplayMessage(this, getString(R.string.password_mismatch));
                return;
            }
        }
        else
        {
            // Turning the password off stores an empty string in place of the old hash.
            password = "";
        }

        // Both preferences are written only after every check above has passed.
        PreferenceHelper.setStringPreference(this, "password", password);
        PreferenceHelper.setBooleanPreference(this, "password_enabled", passwordEnabled);

        finish();
    }

    private void setEditTextStates(boolean passwordEnabled)
    {
        mPasswordEditText.setEnabled(passwordEnabled);
        mConfirmEditText.setEnabled(passwordEnabled);

        // The stored hash is never put into the fields; when one exists the hint says so, and
        // leaving both fields blank on save fails the empty check.
        if (passwordEnabled && PreferenceHelper.getStringPreference(this, "password").length() > 0)
        {
            mPasswordEditText.setHint(R.string.password_not_displayed);
            mConfirmEditText.setHint(R.string.password_not_displayed);
        }
        else
        {
            mPasswordEditText.setHint("");
            mConfirmEditText.setHint("");
        }

        // On enable, focus moves to the password field and the soft keyboard is requested.
        if (passwordEnabled)
        {
            mPasswordEditText.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
