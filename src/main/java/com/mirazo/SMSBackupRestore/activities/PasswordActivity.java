/*
 * Prompts for the app password and ends with RESULT_OK once PasswordHelper.checkUserLogOn accepts
 * the entered text; a wrong entry shows an alert and leaves the prompt open for another try.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.PasswordHelper;

public class PasswordActivity extends CustomActionBarActivity
{
    private EditText mPasswordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);
        setTitle(getString(R.string.app_name));

        mPasswordEditText = findViewById(R.id.password_activity_password_editText);

        findViewById(R.id.password_activity_ok_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text is passed as typed, empty included; the check itself lives in
                // PasswordHelper.
                boolean success = PasswordHelper.checkUserLogOn(PasswordActivity.this, mPasswordEditText.getText().toString());
                if (success)
                {
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    AlertDialogHelper.DisplayMessage(PasswordActivity.this, getString(R.string.password_incorrect));
                }
            }
        });
        
        setUpButtonHidden(true);
    }
}
