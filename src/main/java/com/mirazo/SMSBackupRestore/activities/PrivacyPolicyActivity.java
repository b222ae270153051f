package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.mirazo.SMSBackupRestore.R;

/**
 * Shows the privacy policy page. Opened from the intro screen, the home screen and the settings,
 * before any logon, so it is not password protected.
 */
public class PrivacyPolicyActivity extends CustomActionBarActivity {

	private static final String PRIVACY_POLICY_URL = "https://support.example/privacy-policy/";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.privacy_policy_activity);
		setGoBackOnUp(true);

		WebView webView = findViewById(R.id.privacy_policy_webView);
		// Links in the policy open in this view rather than in another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(PRIVACY_POLICY_URL);
	}
}
