/*
 * Plain stand-in, written for this project, for the licences menu activity of the open-source
 * licences library, which is not available to this build. It only says that the list is not
 * available. Declared in the app's manifest like any other activity.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView textView = new TextView(this);
		int padding = Math.round(16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText("The list of open source licences is not available in this build.");
		setContentView(textView);
	}
}
