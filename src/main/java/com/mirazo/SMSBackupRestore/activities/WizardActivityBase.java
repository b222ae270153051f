/*
 * Runs a multi-step wizard inside one activity. Subclasses supply the step count, each step's
 * fragment, the finish label and what cancel and finish do. This base tracks a 1-based current
 * step and swaps step fragments into the content area. The next and previous actions, the back key
 * and the home action all go through showNextStep and showPreviousStep. Those first let an
 * IWizardStep fragment veto the move, then either change the step or hand off to finishWizard or
 * cancelWizard. Step fragments are cached by step number, steps share data through a key/value
 * map, and after recreation the step number is read back from the saved state and fragments are
 * found again by their "step N" tags.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mirazo.SMSBackupRestore.IWizardController;
import com.mirazo.SMSBackupRestore.IWizardStep;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class WizardActivityBase extends ProtectedActivity implements IWizardController {
    private static final int CURRENT_STEP_DEFAULT_VALUE = 1;
    private static final String CURRENT_STEP_BUNDLE_NAME = "current_step";
    /**
     * Step fragments keyed by 1-based step number, filled lazily by getFragmentForStep or, after
     * recreation, from the fragment manager's restored fragments.
     */
    private SparseArray<Fragment> mStepFragments;
    /**
     * Values steps pass to one another through getWizardData and setWizardData; a null value is
     * never stored because setting null removes the key.
     */
    private HashMap<String, Object> mWizardData;
    /**
     * One dot per step in step order; built only when there are two or more steps, otherwise it
     * stays null.
     */
    private List<ImageView> mDots;
    private FragmentManager mFragmentManager;
    private TextView mNextActionTextView;
    private TextView mPreviousActionTextView;
    private Drawable mInactiveDot;
    private Drawable mActiveDot;
    /**
     * Result of allowPreviousButton, read once in onCreate; it decides whether the previous action
     * can become visible and what the home action does.
     */
    private boolean mAllowPreviousButton;

    protected abstract int getTotalStepsCount();

    protected abstract @Nonnull Fragment getFragment(final int index);

    protected abstract @StringRes int getFinishButtonText();

    public abstract void cancelWizard();

    public abstract void finishWizard();

    /**
     * Step currently shown, counted from 1 up to getTotalStepsCount().
     */
    private int mCurrentStepCount = CURRENT_STEP_DEFAULT_VALUE;

    public WizardActivityBase() {
        mWizardData = new HashMap<>();
        mStepFragments = new SparseArray<>();
        mAllowPreviousButton = true;
    }

    @Override
    public Object getWizardData(final String key) {
        return mWizardData.get(key);
    }

    @Override
    public void onBackPressed() {
        // While the fragment manager holds back stack entries, the back key goes back one step and
        // passes the same veto check as the previous action; with none left, the default back
        // handling runs.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            showPreviousStep();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mAllowPreviousButton) {
                    cancelWizard();
                } else {
                    // Without the previous button, home acts as back, so it steps back one step
                    // or, with an empty back stack, falls through to the default back handling.
                    onBackPressed();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    @TargetApi(23)
    public void setNextState(final boolean enabled) {
        // The enabled flag and the text style change together so a disabled next action also looks
        // disabled; API 23 and up use the context-free setTextAppearance, older versions use the
        // deprecated overload that takes a context.
        mNextActionTextView.setEnabled(enabled);

        if (SdkHelper.hasMarshmallow()) {
            mNextActionTextView.setTextAppearance(enabled ? R.style.WizardAction :
                    R.style.WizardAction_Disabled);
        } else {
            //noinspection deprecation
            mNextActionTextView.setTextAppearance(this, enabled ? R.style.WizardAction :
                    R.style.WizardAction_Disabled);
        }
    }

    @Override
    public void setWizardData(final String key, final Object value) {
        // Passing null deletes the key, so getWizardData returns null for both a cleared key and a
        // key that was never set.
        if (value == null) {
            mWizardData.remove(key);
        } else {
            mWizardData.put(key, value);
        }
    }

    @Override
    public void showNextStep() {

        // The current step's fragment is fetched, or created and cached, so that it can block
        // leaving the step, for example while its input is invalid.
        Fragment currentFragment = getFragmentForStep(mCurrentStepCount);

        if (currentFragment instanceof IWizardStep &&
            !((IWizardStep)currentFragment).onBeforeNextStep()) {

            LogHelper.logDebug("Step at step " + mCurrentStepCount + " blocked navigation to next step");
            return;
        }

        // On the last step, next finishes rather than advancing; with 3 steps, next on step 3
        // calls finishWizard and the count stays at 3.
        if (mCurrentStepCount >= getTotalStepsCount()) {
            finishWizard();
        } else {
            mCurrentStepCount++;

            showStep(mCurrentStepCount);
        }
    }

    @Override
    public void showPreviousStep() {
        Fragment currentFragment = getFragmentForStep(mCurrentStepCount);

        if (currentFragment instanceof IWizardStep &&
            !((IWizardStep)currentFragment).onBeforePreviousStep()) {

            LogHelper.logDebug("Step at step " + mCurrentStepCount + " blocked navigation to previous step");
            return;
        }

        // On the first step, previous cancels the whole wizard instead of going below step 1.
        if (mCurrentStepCount <= 1) {
            cancelWizard();
        } else {
            mCurrentStepCount--;
            // The earlier step is brought back by popping the back stack rather than by showStep,
            // so its fragment is restored from the back stack; only the buttons and dots are
            // refreshed here.
            mFragmentManager.popBackStack();
            updateStepDisplay();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored first because onBackPressed and the step navigation below rely on it.
        mFragmentManager = getSupportFragmentManager();

        setContentView(R.layout.wizard_activity);

        mAllowPreviousButton = allowPreviousButton();

        mNextActionTextView = findViewById(R.id.wizard_action_next_textView);
        mNextActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showNextStep();
            }
        });

        mPreviousActionTextView = findViewById(R.id.wizard_action_previous_textView);
        mPreviousActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showPreviousStep();
            }
        });
        // Stays hidden until updateStepDisplay shows it from step 2 on; if previous is not allowed
        // it is never made visible.
        mPreviousActionTextView.setVisibility(View.GONE);

        // Dots must exist before any updateStepDisplay call, which indexes mDots by step.
        addDots();

        // After recreation, the fragment manager has already restored the step fragments, so they
        // are found by the "step N" tags showStep gave them and cached, and the view is only
        // refreshed instead of being replaced by a new fragment.
        if (savedInstanceState != null) {
            int totalSteps = getTotalStepsCount();

            for (int index = 1; index <= totalSteps; index++) {
                String tag = "step " + index;
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);

                if (fragment != null) {
                    mStepFragments.put(index, fragment);
                }
            }

            // Reads the step number written by onSaveInstanceState, falling back to step 1 when it
            // is missing.
            mCurrentStepCount = savedInstanceState.getInt(CURRENT_STEP_BUNDLE_NAME, CURRENT_STEP_DEFAULT_VALUE);
            updateStepDisplay();
        } else {
            showStep(mCurrentStepCount);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_STEP_BUNDLE_NAME, mCurrentStepCount);
    }

    /**
     * Allow previous button.
     * When the previous button is allowed, the home action cancels the wizard instead of going back.
     *
     * @return whether to show previous button
     */
    protected boolean allowPreviousButton() {
        return true;
    }

    /**
     * With zero or one step the dots row is made invisible and mDots stays null. Otherwise one
     * inactive dot per step is added, all sharing the same square size and margins, and the active
     * drawable is picked to match the dark or light theme.
     */
    private void addDots() {
        int totalStepsCount = getTotalStepsCount();
        LinearLayout dotsLayout = findViewById(R.id.wizard_steps_dots_layout);

        if (totalStepsCount <= 1) {
            dotsLayout.setVisibility(View.INVISIBLE);
        } else {
            Resources resources = getResources();
            Resources.Theme theme = getTheme();

            mInactiveDot = resources.getDrawable(R.drawable.wizard_dot_inactive, theme);

            if (getThemeId() == R.style.BackupRestoreAppThemeDark) {
                mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_dark, theme);
            } else {
                mActiveDot = resources.getDrawable(R.drawable.wizard_dot_active_light, theme);
            }


            int dotSize = resources.getDimensionPixelSize(R.dimen.wizard_dot_size);
            int dotMargin = resources.getDimensionPixelSize(R.dimen.wizard_dot_margin);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            layoutParams.setMargins(dotMargin, dotMargin, dotMargin, dotMargin);

            mDots = new ArrayList<>(totalStepsCount);

            for (int index = 0; index < totalStepsCount; index++) {
                final ImageView dot = new ImageView(this);
                dot.setImageDrawable(mInactiveDot);
                dotsLayout.addView(dot, layoutParams);
                mDots.add(dot);
            }
        }
    }

    /**
     * Returns the cached fragment for a step or asks the subclass for one and caches it, so
     * getFragment runs at most once per step number for this activity instance.
     */
    private Fragment getFragmentForStep(final int step) {
        Fragment fragment = mStepFragments.get(step);

        if (fragment == null) {
            fragment = getFragment(step);
            mStepFragments.put(step, fragment);
        }

        return fragment;
    }

    private void showStep(final int step) {
        if (stillExists()) {
            // The "step N" tag is what onCreate searches for when re-linking fragments after
            // recreation.
            String tag = "step " + step;
            replaceFragmentSafely(getFragmentForStep(step), R.id.wizard_content_layout, tag, true);
            updateStepDisplay();
        }
    }

    private void updateStepDisplay() {
        int totalStepsCount = getTotalStepsCount();

        // Steps before the last show "next" and the last shows the subclass's finish text; with 4
        // steps, steps 1 to 3 say next and step 4 shows the finish label.
        if (mCurrentStepCount < totalStepsCount) {
            mNextActionTextView.setText(R.string.next);
        } else {
            mNextActionTextView.setText(getFinishButtonText());
        }

        // Step 1 hides previous with INVISIBLE so its space stays reserved; from step 2 on it is
        // shown only when previous is allowed.
        if (mCurrentStepCount <= 1) {
            mPreviousActionTextView.setVisibility(View.INVISIBLE);
        } else if (mAllowPreviousButton) {
            mPreviousActionTextView.setVisibility(View.VISIBLE);
        }

        // mDots exists only with more than one step; dots are zero-based, so step 2 lights the dot
        // at index 1 and all others go inactive.
        if (totalStepsCount > 1) {
            int selectedIndex = mCurrentStepCount - 1;

            for (int index = 0, count = mDots.size(); index < count; index++) {
                ImageView dot = mDots.get(index);

                if (index == selectedIndex) {
                    dot.setImageDrawable(mActiveDot);
                } else {
                    dot.setImageDrawable(mInactiveDot);
                }
            }
        }
    }
}
