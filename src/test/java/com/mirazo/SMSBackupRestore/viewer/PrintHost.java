package com.mirazo.SMSBackupRestore.viewer;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's print framework: the print service records the jobs handed to it, and a WebView
 * finishes loading its page as a real one would (Robolectric's WebView never does by itself).
 */
final class PrintHost {

	/** Job names handed to the print service, and the HTML of the page each WebView loaded. */
	static final List<String> sJobs = new ArrayList<>();
	static final List<String> sPages = new ArrayList<>();

	private PrintHost() {
	}

	@Implements(PrintManager.class)
	public static class PrintService {
		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			sJobs.add(printJobName);
			return null;
		}
	}

	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			sPages.add(data);
			performSuccessfulPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}
}
