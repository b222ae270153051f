package com.mirazo.SMSBackupRestore.cloud;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host has no Google Play services app; this stands in for a phone that has it. */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServicesAvailable {
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
