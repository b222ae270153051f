package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.PreferenceKeys;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.databinding.DrawerActivityBinding;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of every screen. The content a subclass sets goes into the content frame of the
 * drawer_activity layout, whose main_app_bar toolbar is the action bar and whose navigation view
 * opens the main screens. The theme follows the dark theme setting and the language the language
 * setting. Dialog and fragment
 * transactions made after the state was saved are deferred until the screen resumes.
 */
public abstract class CustomActionBarActivity extends AppCompatActivity {

	private final SafeFragmentTransactionManager mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
	private final List<IActivityDestroyedListener> mActivityDestroyedListeners = new ArrayList<>();

	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private ViewGroup mContentFrame;
	private Toolbar mToolbar;
	private boolean mContentSet;

	private int mThemeId;
	private boolean mStillExists = true;

	private boolean mDrawerEnabled;
	private int mDrawerMenuItemId;
	private boolean mGoBackOnUp;
	private boolean mUpButtonAsClose;
	private boolean mUpButtonHidden;

	public void addActivityDestroyedListener(IActivityDestroyedListener listener) {
		mActivityDestroyedListeners.add(listener);
	}

	public void addFragmentSafely(Fragment fragment, String tag) {
		mSafeFragmentTransactionManager.addFragmentSafely(fragment, tag, getSupportFragmentManager());
	}

	public void addFragmentSafely(Fragment fragment, @IdRes int containerId, String tag) {
		addFragmentSafely(fragment, containerId, tag, false);
	}

	public void addFragmentSafely(Fragment fragment, @IdRes int containerId, String tag, boolean addToBackStack) {
		mSafeFragmentTransactionManager.addFragmentSafely(fragment, containerId, tag, getSupportFragmentManager(),
				addToBackStack);
	}

	public void dismissDialogSafely(DialogFragment dialogFragment) {
		mSafeFragmentTransactionManager.dismissDialogSafely(dialogFragment);
	}

	/**
	 * Null until the first setContentView.
	 */
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}

	/**
	 * The theme chosen in onCreate from the dark theme setting: BackupRestoreAppThemeDark or
	 * BackupRestoreAppThemeLight.
	 */
	public int getThemeId() {
		return mThemeId;
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first; the next back press leaves the screen.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDrawerButtonShown()) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} else {
					mDrawerLayout.openDrawer(GravityCompat.START);
				}

				return true;
			}

			// Going through onBackPressed lets subclasses save or confirm before leaving.
			if (mGoBackOnUp || mUpButtonAsClose) {
				onBackPressed();
				return true;
			}
		}

		// Otherwise the home item ends in onSupportNavigateUp.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Without a parent activity, up simply closes this screen.
		if (!super.onSupportNavigateUp()) {
			finish();
		}

		return true;
	}

	public void removeFragmentSafely(Fragment fragment) {
		mSafeFragmentTransactionManager.removeFragmentSafely(fragment, getSupportFragmentManager());
	}

	public void replaceFragmentSafely(Fragment fragment, @IdRes int containerId, String tag) {
		replaceFragmentSafely(fragment, containerId, tag, false);
	}

	public void replaceFragmentSafely(Fragment fragment, @IdRes int containerId, String tag, boolean addToBackStack) {
		mSafeFragmentTransactionManager.replaceFragmentSafely(fragment, containerId, tag, getSupportFragmentManager(),
				addToBackStack);
	}

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, getContentFrame(), false));
	}

	@Override
	public void setContentView(View view) {
		ViewGroup contentFrame = getContentFrame();
		contentFrame.removeAllViews();
		contentFrame.addView(view);

		if (!mContentSet) {
			mContentSet = true;
			// The subclass content is already in place when the window reports the content
			// change.
			super.setContentView(mDrawerLayout);
			setSupportActionBar(mToolbar);
			mNavigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);
		} else {
			onContentChanged();
		}

		updateNavigation();
	}

	/**
	 * The drawer can be opened by swiping or with the home button only while enabled; it is
	 * disabled by default.
	 */
	public void setDrawerEnabled(boolean enabled) {
		mDrawerEnabled = enabled;
		updateNavigation();
	}

	/**
	 * Marks the drawer entry of this screen; choosing that entry again only closes the drawer.
	 */
	public void setDrawerMenuItem(int menuItemId) {
		mDrawerMenuItemId = menuItemId;
		updateNavigation();
	}

	/**
	 * With true the home button shows a back arrow and acts as the back button, even while the
	 * drawer is enabled.
	 */
	public void setGoBackOnUp(boolean goBackOnUp) {
		mGoBackOnUp = goBackOnUp;
		updateNavigation();
	}

	/**
	 * The home button shows a close icon instead of the back arrow and acts as the back button. An
	 * enabled drawer without go-back-on-up keeps the drawer button.
	 */
	public void setUpButtonAsClose() {
		mUpButtonAsClose = true;
		updateNavigation();
	}

	public void setUpButtonHidden(boolean hidden) {
		mUpButtonHidden = hidden;
		updateNavigation();
	}

	public void showDialogSafely(DialogFragment dialogFragment, String tag) {
		mSafeFragmentTransactionManager.showDialogSafely(dialogFragment, tag, getSupportFragmentManager());
	}

	/**
	 * False from the start of onDestroy on.
	 */
	public boolean stillExists() {
		return mStillExists;
	}

	/**
	 * The language chosen in the settings (a language tag under "selected_language") overrides
	 * the phone's; without one the phone's language is kept.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		String languageTag = PreferenceHelper.getStringPreference(newBase, PreferenceKeys.SelectedLanguage);
		if (!TextUtils.isEmpty(languageTag)) {
			Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
			configuration.setLocale(Locale.forLanguageTag(languageTag));
			newBase = newBase.createConfigurationContext(configuration);
		}

		super.attachBaseContext(newBase);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// The theme has to be set before the window is created.
		if (PreferenceHelper.getBooleanPreference(this, PreferenceKeys.UseDarkTheme)) {
			mThemeId = R.style.BackupRestoreAppThemeDark;
		} else {
			mThemeId = R.style.BackupRestoreAppThemeLight;
		}
		setTheme(mThemeId);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		mStillExists = false;

		for (IActivityDestroyedListener listener : mActivityDestroyedListeners) {
			listener.performActionsOnParentActivityDestroyed();
		}
		mActivityDestroyedListeners.clear();

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs the transactions deferred since onSaveInstanceState.
		mSafeFragmentTransactionManager.onStateResumed(this);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		mSafeFragmentTransactionManager.onInstanceStateSaved();
	}

	/**
	 * Inflates drawer_activity on first use; the window gets it with the first setContentView.
	 */
	private ViewGroup getContentFrame() {
		if (mDrawerLayout == null) {
			DrawerActivityBinding binding = DrawerActivityBinding.inflate(getLayoutInflater());
			mDrawerLayout = binding.drawerLayout;
			mNavigationView = binding.drawerNavigationView;
			mContentFrame = mDrawerLayout.findViewById(R.id.content_frame);
			mToolbar = mDrawerLayout.findViewById(R.id.toolbar);
		}

		return mContentFrame;
	}

	private boolean isDrawerButtonShown() {
		return mDrawerEnabled && !mGoBackOnUp && mDrawerLayout != null;
	}

	private boolean onDrawerItemSelected(@NonNull MenuItem item) {
		mDrawerLayout.closeDrawer(GravityCompat.START);

		int itemId = item.getItemId();
		if (itemId == mDrawerMenuItemId) {
			return true;
		}

		Intent intent;
		if (itemId == R.id.drawer_home_menu) {
			intent = new Intent(this, MainActivity.class);
			// Brings the existing home screen forward instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else if (itemId == R.id.drawer_backup_menu) {
			// In archive mode backups are run from the archive backup screen.
			if (PreferenceHelper.getIntPreference(this, PreferenceKeys.BACKUP_TYPE) == 2) {
				intent = new Intent(this, ArchiveBackupActivity.class);
			} else {
				intent = new Intent(this, CreateBackupActivity.class);
			}
		} else if (itemId == R.id.drawer_restore_menu) {
			intent = new Intent(this, RestoreActivity.class);
		} else if (itemId == R.id.drawer_view_menu) {
			intent = new Intent(this, SelectFileActivity.class);
			intent.putExtra("FileOperation", FileOperation.View);
		} else if (itemId == R.id.drawer_transfer_menu) {
			intent = new Intent(this, TransferActivity.class);
		} else if (itemId == R.id.drawer_print_menu) {
			intent = new Intent(this, PrintActivity.class);
			intent.putExtra("FileOperation", FileOperation.Print);
		} else if (itemId == R.id.drawer_settings_menu) {
			intent = new Intent(this, BackupRestorePreferencesActivity.class);
		} else {
			return false;
		}

		startActivity(intent);

		// Drawer screens replace each other, so back from any of them returns to the home screen.
		if (mDrawerMenuItemId != R.id.drawer_home_menu) {
			finish();
		}

		return true;
	}

	/**
	 * Applies the drawer and home button state; before the first setContentView only the values
	 * are kept.
	 */
	private void updateNavigation() {
		if (mDrawerLayout == null || !mContentSet) {
			return;
		}

		mDrawerLayout.setDrawerLockMode(mDrawerEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED
				: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		if (mDrawerMenuItemId != 0) {
			mNavigationView.setCheckedItem(mDrawerMenuItemId);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}

		if (mUpButtonHidden) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			return;
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		if (isDrawerButtonShown()) {
			// Progress 0 draws the three-bar drawer icon.
			actionBar.setHomeAsUpIndicator(new DrawerArrowDrawable(actionBar.getThemedContext()));
		} else if (mUpButtonAsClose) {
			actionBar.setHomeAsUpIndicator(androidx.appcompat.R.drawable.abc_ic_clear_material);
		} else {
			// Progress 1 draws the back arrow.
			DrawerArrowDrawable arrow = new DrawerArrowDrawable(actionBar.getThemedContext());
			arrow.setProgress(1f);
			actionBar.setHomeAsUpIndicator(arrow);
		}
	}

	/**
	 * Lets objects that outlive a screen (tasks, for example) release what they hold of it when it
	 * is destroyed.
	 */
	public interface IActivityDestroyedListener {
		void performActionsOnParentActivityDestroyed();
	}
}
