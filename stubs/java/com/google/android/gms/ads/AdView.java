/*
 * Plain stand-in, written for this project, for the AdView banner of the ads library, which is not
 * available to this build. A view that shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}
}
