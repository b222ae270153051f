/*
 * Fetches an OAuth access token in the background through the given GoogleAccountCredential and,
 * once one is obtained, clears it and fetches again so a fresh token comes from the server.
 * onPreExecute shows a blocking progress dialog on the consumer's activity. doInBackground runs
 * the fetch, clear and refetch steps, and sets the given boolean preference to true when a token
 * is in hand. onPostExecute dismisses the dialog, shows a toast for failure or network codes, and
 * hands the TokenResult to the consumer. Every outcome travels as one of the string result codes,
 * not as a thrown exception.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringDef;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Fetches token from Google API for authentication checks
 */
public class GoogleAuthTokenFetcher extends AsyncTask<Void, Void, GoogleAuthTokenFetcher.TokenResult> {
    /**
     * fetchToken sets OK, NEED_AUTH, NO_CONNECTION or FAILED; doInBackground sets CLEAR_FAILED
     * when the first token could not be cleared.
     */
    static final String TOKEN_RESULT_FAILED = "result_failed";
    static final String TOKEN_RESULT_NO_CONNECTION = "no_connection";
    public static final String TOKEN_RESULT_NEED_AUTH = "result_need_auth";
    public static final String TOKEN_RESULT_OK = "result_ok";
    static final String TOKEN_CLEAR_FAILED = "result_clear_failed";

    /**
     * A source-retained annotation that lets lint restrict values marked TokenResultCode to these
     * five constants; it has no effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({TOKEN_RESULT_FAILED, TOKEN_RESULT_NO_CONNECTION, TOKEN_RESULT_NEED_AUTH, TOKEN_CLEAR_FAILED, TOKEN_RESULT_OK})
    @interface TokenResultCode {
    }

    /**
     * mToken is set only when getToken succeeds, and mUserRecoverableAuthException only with
     * NEED_AUTH, so the consumer can act on it. As a non-static inner class, each instance holds a
     * reference to the enclosing task.
     */
    public class TokenResult {
        String mToken;
        String mResultCode;
        UserRecoverableAuthException mUserRecoverableAuthException;

        public @TokenResultCode
        String getResultCode() {
            return mResultCode;
        }

        public UserRecoverableAuthException getUserRecoverableAuthException() {
            return mUserRecoverableAuthException;
        }

        String getToken() {
            return mToken;
        }
    }

    public interface IGoogleTokenConsumer {
        CustomActionBarActivity getConsumerActivity();

        void onTokenFetched(TokenResult tokenResultCode);

        void onRequestAuthResult(boolean isSuccess);
    }

    /**
     * Request codes for startActivityForResult; GmailHelper.processAuthenticatedIntent switches on
     * REQUEST_ACCOUNT_PICKER and REQUEST_AUTHORIZATION, so those case values must stay distinct.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES_INSTALL = 37;
    public static final int REQUEST_AUTHORIZATION = 31;
    static final int REQUEST_ACCOUNT_PICKER = 29;
    private final GoogleAccountCredential mCredential;
    private final String mPreferenceKey;
    private final CustomActionBarActivity mActivity;
    private ProgressDialogFragment mProgressDialog;
    private final IGoogleTokenConsumer mGoogleTokenConsumer;

    /**
     * consumer must not be null, because its activity is read here once and reused by every later
     * step of the task.
     */
    GoogleAuthTokenFetcher(IGoogleTokenConsumer consumer, String preferenceKey, GoogleAccountCredential credential) {
        mGoogleTokenConsumer = consumer;
        mActivity = consumer.getConsumerActivity();
        mPreferenceKey = preferenceKey;
        mCredential = credential;
    }
    @Override
    protected TokenResult doInBackground(Void... params) {
        TokenResult result;
        // The activity state may become invalid while the task is
        // executing. This check ensures that the activity is still in a
        // valid state, else skip the execution
        if (mActivity != null && mActivity.stillExists()) {
            String accessToken;
            result = fetchToken();
            if (result != null) {
                accessToken = result.getToken();
                // Only an OK result carries a token; for NEED_AUTH, NO_CONNECTION or FAILED the
                // token is null, both blocks are skipped and the result is returned with its code
                // unchanged.
                if (!TextUtils.isEmpty(accessToken)) {
                    // Now that we have a token, clear it and fetch it again so that the online
                    // source refreshes it. If there is an error it would still report no
                    // token
                    boolean tokenDeleted = deleteToken(accessToken);
                    // On a failed clear, the early return skips setting the preference, although
                    // the result still holds the first token.
                    if (!tokenDeleted) {
                        result.mResultCode = TOKEN_CLEAR_FAILED;
                        return result;
                    } else {
                        // All is well, get another token.
                        result = fetchToken();
                        // The second fetch replaces the first result entirely, so if it fails, its
                        // code (for example NO_CONNECTION) is what the consumer sees.
                        if (result != null) {
                            accessToken = result.getToken();
                        }
                    }
                }

                // The preference is only ever set to true here, never false, so a failed fetch
                // leaves any earlier value in place.
                if (!TextUtils.isEmpty(accessToken)) {
                    PreferenceHelper.setBooleanPreference(mActivity,
                            mPreferenceKey, true);
                }
            }
        } else {
            LogHelper.logWarn("Activity state not valid");
            result = null;
        }
        return result;
    }
    @Override
    protected void onPostExecute(TokenResult result) {
        // Checked again on the main thread because the activity may have gone away while the
        // background work ran.
        if (mActivity != null && mActivity.stillExists()) {
            if (mProgressDialog != null && mProgressDialog.isAdded()) {
                mProgressDialog.dismiss();
            }
            // Only failure and network codes get a toast here; OK and NEED_AUTH are left to the
            // consumer's onTokenFetched.
            if (result.getResultCode().equals(TOKEN_RESULT_FAILED) || result.getResultCode().equals(TOKEN_CLEAR_FAILED)) {
                Toast.makeText(mActivity, R.string.authentication_failed,
                        Toast.LENGTH_SHORT).show();
            } else if (result.getResultCode().equals(TOKEN_RESULT_NO_CONNECTION)) {
                Toast.makeText(mActivity, R.string.network_error, Toast.LENGTH_SHORT)
                        .show();
            }

            mGoogleTokenConsumer.onTokenFetched(result);
        } else {
            LogHelper.logWarn("No valid activity or activity not in valid state to update UI");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mActivity.stillExists()) {
            ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(mActivity);
            // Neither a cancel button nor back-press can close the dialog, so it stays until
            // onPostExecute dismisses it.
            builder.setIndeterminate(true).setShowCancelButton(false).setCancelable(false);

            mProgressDialog = builder.build();
            mActivity.showDialogSafely(mProgressDialog, null);
        }
    }

    /**
     * Asks Google Play services to drop the cached token so the next getToken returns a new one.
     * It returns false on any of the three caught failures, which doInBackground turns into
     * CLEAR_FAILED.
     */
    private Boolean deleteToken(String accessToken) {
        boolean tokenDeleted = true;
        try {
            GoogleAuthUtil.clearToken(mActivity, accessToken);
        } catch (GooglePlayServicesAvailabilityException playEx) {
            LogHelper.logError(mActivity, "GooglePlayServicesAvailabilityException", playEx);
            tokenDeleted = false;
        } catch (GoogleAuthException authEx) {
            LogHelper.logError(mActivity, "GoogleAuthException", authEx);
            tokenDeleted = false;
        } catch (IOException noInternetEx) {
            LogHelper.logError(mActivity, "No internet connection", noInternetEx);
            tokenDeleted = false;
        }
        return tokenDeleted;
    }

    /**
     * UserRecoverableAuthException is caught before the general Exception handler so that its
     * consent case is kept apart from plain failures; IOException marks a network problem.
     */
    private TokenResult fetchToken() {
        TokenResult result = new TokenResult();
        try {
            LogHelper.logDebug("Requesting Token to force Authorization");
            result.mToken = mCredential.getToken();
            result.mResultCode = TOKEN_RESULT_OK;
        } catch (UserRecoverableAuthException authEx) {
            LogHelper.logDebug("Need to request auth");
            result.mResultCode = TOKEN_RESULT_NEED_AUTH;
            result.mUserRecoverableAuthException = authEx;
        } catch (IOException e) {
            LogHelper.logDebug("No internet connection", e);
            result.mResultCode = TOKEN_RESULT_NO_CONNECTION;
        } catch (Exception e) {
            LogHelper.logError(mActivity, "Could not perform Authorization", e);
            result.mResultCode = TOKEN_RESULT_FAILED;
        }
        return result;
    }
}
