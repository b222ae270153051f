/*
 * Runs the first-launch flow. A retained background task decides whether the user is new while a
 * splash screen stays up for at least three seconds. Then come an intro screen and, on Marshmallow
 * and above, a permissions screen when needed, before the app moves on to MainActivity. Fragment
 * callbacks for the task lifecycle, the continue button and permission completion drive each step.
 * mNewUser and mContinuedFromIntroScreen are saved across recreation so the restored activity
 * reopens the right screen, and reaching MainActivity sets a preference that skips the whole flow
 * on later launches.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.AsyncTaskFragment;
import com.mirazo.SMSBackupRestore.fragments.IntroFragment;
import com.mirazo.SMSBackupRestore.fragments.PermissionsFragment;
import com.mirazo.SMSBackupRestore.fragments.SplashFragment;
import com.mirazo.SMSBackupRestore.utilities.BackupFileHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PermissionManager;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

public class IntroActivity extends ProtectedActivity implements IntroFragment.IIntroFragmentHolder,
        PermissionsFragment.IPermissionsFragmentHolder, AsyncTaskFragment.IAsyncTaskCallBacks {

    /**
     * Minimum time in milliseconds the splash stays visible, measured from onAsyncTaskPreExecute.
     */
    private static final long SPLASH_TIMEOUT = 3000; // 3 seconds
    private static final String TAG_USER_INTRO = "user_introduction_task";
    private static final String KEY_CONTINUED_FROM_INTRO_SCREEN = "continued_from_intro_screen";
    private static final String KEY_IS_NEW_USER = "is_new_user";
    private static final String INTRO_FRAGMENT = "introFragment";
    private static final String PERMISSIONS_FRAGMENT = "permissionsFragment";
    private FragmentManager mFragmentManager;
    private UserIntroductionTaskFragment mUserIntroductionTask;
    private long mSplashStartTime;
    /**
     * Stays true until the background task result or a saved state replaces it.
     */
    private boolean mNewUser = true;
    private boolean mContinuedFromIntroScreen;
    /**
     * Set in onDestroy so a delayed intro load posted before destruction is skipped.
     */
    private boolean mUserIntroCancelled;

    @Override
    public boolean isNewUser() {
        return mNewUser;
    }

    @Override
    public void onAsyncTaskPostExecute(String tag, Object result) {
        if (TAG_USER_INTRO.equals(tag)) {
            mNewUser = (Boolean) result;
            // Time the splash still owes, for example a task finishing 1200 ms after start leaves
            // 1800 ms of delay, while one finishing at 3500 ms gives -500 and loads the intro at
            // once.
            final long timeRemaining = SPLASH_TIMEOUT - (System.currentTimeMillis() - mSplashStartTime);

            if (timeRemaining <= 0) {
                loadIntroFragment();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mUserIntroCancelled) {
                            loadIntroFragment();
                        }
                    }
                }, timeRemaining);
            }

            // Dropping the task fragment means a later recreation finds no TAG_USER_INTRO
            // fragment, so onCreate restores from the saved bundle instead of reattaching to a
            // finished task.
            removeFragmentSafely(mUserIntroductionTask);
        }
    }

    @Override
    public void onAsyncTaskCancelled(String tag, Object result) {

    }

    @Override
    public void onAsyncTaskPreExecute(String tag) {
        if (TAG_USER_INTRO.equals(tag)) {
            // Start time read by onAsyncTaskPostExecute to work out how much splash time remains.
            mSplashStartTime = System.currentTimeMillis();
            LogHelper.logDebug("Showing splash screen");
            addFragmentSafely(new SplashFragment(), R.id.content_intro, null);
        }
    }

    @Override
    public void onAsyncTaskProgressUpdate(String tag, Integer... progressValues) {

    }

    @Override
    public void onContinueButtonListener() {
        if (isDestroyed()) {
            LogHelper.logWarn("IntroActivity is destroyed. Invalid state.");
            return;
        }

        // Recorded before branching so onSaveInstanceState keeps it, and a recreation then reopens
        // the permissions screen rather than the intro.
        mContinuedFromIntroScreen = true;
        // Ask for permissions only on M and above
        if (SdkHelper.hasMarshmallow()) {
            // If not new user and permissions granted, directly proceed
            if (!mNewUser && PermissionManager.checkPermissionsForMinimalUse(this)) {
                // A returning user whose minimal permissions are already granted skips the
                // permissions screen.
                startMainActivity();
            } else {
                // User is either new or permissions not granted
                // If permissions not granted, show user the permission screen
                loadPermissionsFragment();
            }
        } else {
            // Below M
            startMainActivity();
        }
    }

    @Override
    public void onPermissionProcessComplete() {
        // Callback from the permissions screen through the holder interface; it ends the flow the
        // same way as the other exits.
        startMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();

        // Set by startMainActivity, so once true every later launch goes straight to MainActivity.
        boolean suppressIntroScreens = PreferenceHelper.getBooleanPreference(this, "suppress_intro_screens");

        if (!suppressIntroScreens) {
            setContentView(R.layout.intro_activity);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }

            // Saved state skips the splash task unless a retained task is still present, in which
            // case the task is reattached below. Otherwise mNewUser takes the saved value.
            if (savedInstanceState != null && savedInstanceState.containsKey(KEY_IS_NEW_USER)
                    && mFragmentManager.findFragmentByTag(TAG_USER_INTRO) == null) {
                mNewUser = savedInstanceState.getBoolean(KEY_IS_NEW_USER);
                mContinuedFromIntroScreen = savedInstanceState.getBoolean(KEY_CONTINUED_FROM_INTRO_SCREEN, false);

                if (mContinuedFromIntroScreen) {
                    // Continuing from introFragment to permissionsFragment
                    loadPermissionsFragment();
                } else { // Showing the intro screen
                    loadIntroFragment();
                }
            } else {
                // check if an existing background task is retained
                Fragment existingFragment = mFragmentManager.findFragmentByTag(TAG_USER_INTRO);

                // A task kept across a configuration change is reused, and its result still
                // reaches this activity through the callbacks.
                if (existingFragment != null) {
                    // Task already running. Attach to existing task.
                    mUserIntroductionTask = (UserIntroductionTaskFragment) existingFragment;
                } else {
                    // Task not started yet
                    mUserIntroductionTask = new UserIntroductionTaskFragment();
                    addFragmentSafely(mUserIntroductionTask, TAG_USER_INTRO);
                }
            }
        } else {
            startMainActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the task, unless the activity is recreated and reattaches to it, and flags the
        // pending delayed load so that the Runnable posted in onAsyncTaskPostExecute does nothing.
        if (mUserIntroductionTask != null) {
            if (!isChangingConfigurations()) {
                mUserIntroductionTask.cancelTask();
            }
            mUserIntroCancelled = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_IS_NEW_USER, mNewUser);
        outState.putBoolean(KEY_CONTINUED_FROM_INTRO_SCREEN, mContinuedFromIntroScreen);
    }

    private void loadIntroFragment() {
        // Guards the delayed Runnable, which can fire after finish() has been called.
        if (!isFinishing()) {
            Fragment introFragment = mFragmentManager.findFragmentByTag(INTRO_FRAGMENT);

            // Skips replacement when the intro is already showing, so a restore and a delayed load
            // cannot stack it twice; a hidden existing instance is reused rather than recreated.
            if (introFragment == null || !introFragment.isVisible()) {
                introFragment = (introFragment == null) ? new IntroFragment() : introFragment;
                replaceFragmentSafely(introFragment, R.id.content_intro, INTRO_FRAGMENT);
            }
        }
    }

    private void loadPermissionsFragment() {
        PermissionsFragment fragment = (PermissionsFragment) mFragmentManager.findFragmentByTag(PERMISSIONS_FRAGMENT);

        // Same reuse rule as loadIntroFragment, but with no isFinishing check.
        if (fragment == null || !fragment.isVisible()) {
            fragment = (fragment == null) ? new PermissionsFragment() : fragment;
            replaceFragmentSafely(fragment, R.id.content_intro, PERMISSIONS_FRAGMENT);
        }
    }

    private void startMainActivity() {
        // Persisted before leaving so the intro screens are suppressed from now on.
        PreferenceHelper.setBooleanPreference(this, "suppress_intro_screens", Boolean.TRUE);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public static class UserIntroductionTaskFragment extends AsyncTaskFragment {

        @Override
        protected Boolean doInBackground(Object... params) {
            Context context = getContext();

            // Counts as a new user if the initial preference event flag is unset or the backup
            // folder holds no files, and the Boolean reaches onAsyncTaskPostExecute as an Object.
            return !PreferenceHelper.getBooleanPreference(context, "initial_preference_event_sent")
                    || !BackupFileHelper.Instance().folderContainsFiles(context,
                    BackupFileHelper.Instance().getBackupFolder(context));

        }
    }
}
