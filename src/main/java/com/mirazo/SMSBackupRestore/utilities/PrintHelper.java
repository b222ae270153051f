/*
 * Prints an HTML string through Android's print framework by loading it into an off-screen
 * WebView. When the page finishes loading, that WebView's print adapter is handed to PrintManager,
 * and the static reference is then released.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirazo.SMSBackupRestore.R;

public class PrintHelper {
    // Holds the off-screen WebView so it stays alive until its page has loaded and been handed to
    // the print manager.
    private static WebView sPrintWebView;

    /**
     * The HTML is read once, when loading starts; filename names the document given to the print
     * adapter. Each call replaces sPrintWebView, so an earlier WebView that is still loading loses
     * that reference.
     */
    public static void print(final Context context, StringBuilder currentHTML, final String filename) {
        WebView webView = new WebView(context);
        sPrintWebView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false; //Returning false means that you are going to load this url in the webView itself
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any failure to start the print job is only logged; the caller is not told.
                try {
                    LogHelper.logInfo("Page for printing finished loading");

                    PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(filename);
                    printManager.print(context.getString(R.string.app_name) + " Document", printAdapter, new PrintAttributes.Builder().build());
                } catch (Exception ex) {
                    LogHelper.logError(context, "Could not print", ex);
                } finally {
                    // The field is cleared only if it still points at this view, so a newer print
                    // call's WebView keeps its reference.
                    if (sPrintWebView == view) {
                        sPrintWebView = null;
                    }
                }
            }
        });

        // Loading with a null base URL and no history URL; printing starts only from
        // onPageFinished above.
        webView.loadDataWithBaseURL(null, currentHTML.toString(), "text/HTML", "UTF-8", null);
    }
}
