/*
 * Shows backup files across storage locations as tabs of a ViewPager and carries out the operation
 * requested by the starting intent. onCreate reads the operation, backup mode, initial folder,
 * selected files and folder-selection location from intent extras, and then setupView wires the
 * pager and tabs. For RestoreSelect, setupView also adds an OK/Cancel bar that returns the chosen
 * files. Location fragments are created on demand into mLocations by
 * initializeBackupLocationAtPosition, which is called from the adapter's getItem and from
 * switchBackupLocationTab; instantiateItem replaces entries with fragments the FragmentManager
 * restored. Subclasses read the operation, the mode and the current fragment through the protected
 * getters.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupFileListFragmentBase;
import com.mirazo.SMSBackupRestore.fragments.DriveFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.DropboxFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.LocalFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.OneDriveFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.WebDavFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Displays a list of backup files and perform any user-requested action
 */
public abstract class FileListActivityBase extends ProtectedActivity implements LocalFileListFragment.IBackupLocationsSwitcher {


    /**
     * Intent extra keys shared with callers; SELECTED_FILES_EXTRA_NAME and
     * INITIAL_FOLDER_EXTRA_NAME carry Serializable values that onCreate casts back.
     */
    public static final String SELECTED_FILES_EXTRA_NAME = "selected_files";
    public static final String BACKUP_MODE_EXTRA_NAME = "BackupMode";
    public static final String INITIAL_FOLDER_EXTRA_NAME = "InitialFolder";
    public static final String FOLDER_SELECTION_BACKUP_LOCATION = "FolderSelectionBackupLocation";

    // backup location fragments
    public static final int LOCAL_FRAGMENT_POSITION = 0;
    public static final int DRIVE_FRAGMENT_POSITION = 1;
    public static final int DROPBOX_FRAGMENT_POSITION = 2;
    public static final int ONE_DRIVE_FRAGMENT_POSITION = 3;
    public static final int WEB_DAV_FRAGMENT_POSITION = 4;

    // number of file location tabs shown
    private static final int MAX_FILE_LOCATIONS = 4;

    /**
     * Null when the caller passed no BackupMode extra; it is forwarded unchanged to every fragment
     * and returned with RestoreSelect results.
     */
    private String mBackupMode;
    private BackupFolder mInitialFolder;
    private BackupFileListResult mSelectedFiles;
    private String mFolderSelectionBackupLocation;

    /**
     * A FileOperation constant, FileOperation.None when the extra is absent; it decides the page
     * count, the button bar and how fragments are created.
     */
    private int mFileOperation;

    /**
     * Stays null until setupView finds the tab layout, and getCurrentFragment returns null while
     * it is null.
     */
    private TabLayout mTabLayout;

    //references for file location fragments
    private final BackupFileListFragmentBase[] mLocations = new BackupFileListFragmentBase[MAX_FILE_LOCATIONS];

    /**
     * Switches to the backup location tab at the position passed,
     * creating the fragment for that location if needed.
     *
     * @param tabPosition              tab position for backup-location
     * @param shouldStartConfiguration whether the backup location switched to should start its configuration
     */
    @Override
    public void switchBackupLocationTab(@BackupLocationTabs int tabPosition, boolean shouldStartConfiguration) {

        // A position without a tab is skipped because getTabAt returns null for it. The fragment
        // is created before the flag is set, so setShouldStartConfiguration always has a target.
        TabLayout tabLayout = this.findViewById(R.id.file_list_activity_tabLayout);
        if (tabLayout != null) {
            final TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
            if (tab != null) {
                if (mLocations[tabPosition] == null) {
                    initializeBackupLocationAtPosition(tabPosition);
                }
                mLocations[tabPosition].setShouldStartConfiguration(shouldStartConfiguration);
                tab.select();
            }
        }
    }

    protected String getBackupMode() {
        return mBackupMode;
    }

    protected BackupFileListFragmentBase getCurrentFragment() {

        if (mTabLayout != null) {
            // Returns the fragment stored for the selected tab, which is still null if that
            // position was never created.
            return mLocations[mTabLayout.getSelectedTabPosition()];
        }
        return null;
    }

    protected int getFileOperation() {
        return mFileOperation;
    }

    @IntDef({LOCAL_FRAGMENT_POSITION, DRIVE_FRAGMENT_POSITION, DROPBOX_FRAGMENT_POSITION, ONE_DRIVE_FRAGMENT_POSITION, WEB_DAV_FRAGMENT_POSITION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BackupLocationTabs {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setGoBackOnUp(true);

        // apply the selected theme
        if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme")) {
            this.setTheme(R.style.BackupRestoreAppThemeDark_NoActionBarShadow);
        } else {
            this.setTheme(R.style.BackupRestoreAppThemeLight_NoActionBarShadow);
        }
        Intent inputIntent = this.getIntent();
        // setContentView comes after setTheme so the inflated layout uses the chosen theme.
        this.setContentView(R.layout.file_list_activity);

        // get the current file operation and operating mode and the selected files (if any)
        mFileOperation = inputIntent.getIntExtra("FileOperation", FileOperation.None);
        // A missing extra leaves the matching field null and is passed on to the fragments as it
        // is.
        mBackupMode = inputIntent.getStringExtra(BACKUP_MODE_EXTRA_NAME);
        mInitialFolder = (BackupFolder) inputIntent.getSerializableExtra(INITIAL_FOLDER_EXTRA_NAME);
        mSelectedFiles = (BackupFileListResult) inputIntent.getSerializableExtra(SELECTED_FILES_EXTRA_NAME);
        mFolderSelectionBackupLocation = inputIntent.getStringExtra(FOLDER_SELECTION_BACKUP_LOCATION);

        // An empty or absent location falls back to "Local", so folder selection always has a
        // location to match.
        if (TextUtils.isEmpty(mFolderSelectionBackupLocation)) {
            mFolderSelectionBackupLocation = "Local";
        }

        this.setupView();
    }

    // create the fragment for the backup location at a specific position, if it doesn't exist yet
    private void initializeBackupLocationAtPosition(int position) {

        // folder selection
        if (mFileOperation == FileOperation.SelectFolder) {
            // if selecting folder, retrieve only the folder screen corresponding
            // to the backup location specified
            switch (mFolderSelectionBackupLocation) {
                // In folder selection the fragment type follows the requested location rather than
                // the position, and the fragment is stored at the position asked for, which is 0
                // because the adapter then has a single page. No selected files are passed, and an
                // unknown location string leaves the slot null.
                case "Local":
                    if (mLocations[position] == null) {
                        mLocations[position] = LocalFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, null);
                    }
                    break;
                case "GoogleDrive":
                    if (mLocations[position] == null) {
                        mLocations[position] = DriveFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, null);
                    }
                    break;
                case "Dropbox":
                    if (mLocations[position] == null) {
                        mLocations[position] = DropboxFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, null);
                    }
                    break;
                case "OneDrive":
                    if (mLocations[position] == null) {
                        mLocations[position] = OneDriveFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, null);
                    }
                    break;
                case "WebDAV":
                    if (mLocations[position] == null) {
                        mLocations[position] = WebDavFileListFragment.Companion.newInstance(getFileOperation(), mInitialFolder, mBackupMode, null);
                    }
                    break;
            }
        } else {

            // Otherwise the position decides the fragment type, and each fragment receives the
            // selected files; the null checks make repeated calls reuse the existing fragment.
            switch (position) {
                case LOCAL_FRAGMENT_POSITION:
                    if (mLocations[LOCAL_FRAGMENT_POSITION] == null) {
                        mLocations[LOCAL_FRAGMENT_POSITION] = LocalFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                    }
                    break;
                case DRIVE_FRAGMENT_POSITION:
                    if (mLocations[DRIVE_FRAGMENT_POSITION] == null) {
                        mLocations[DRIVE_FRAGMENT_POSITION] = DriveFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                    }
                    break;
                case DROPBOX_FRAGMENT_POSITION:
                    if (mLocations[DROPBOX_FRAGMENT_POSITION] == null) {
                        mLocations[DROPBOX_FRAGMENT_POSITION] = DropboxFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                    }
                    break;
                case ONE_DRIVE_FRAGMENT_POSITION:
                    if (mLocations[ONE_DRIVE_FRAGMENT_POSITION] == null) {
                        mLocations[ONE_DRIVE_FRAGMENT_POSITION] = OneDriveFileListFragment.newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                    }
                    break;
                case WEB_DAV_FRAGMENT_POSITION:
                    if (mLocations[WEB_DAV_FRAGMENT_POSITION] == null) {
                        mLocations[WEB_DAV_FRAGMENT_POSITION] = WebDavFileListFragment.Companion.newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                    }
                    break;
            }
        }
    }

    private void setupView() {

        // this operation lets the user pick files and returns them as the result
        if (mFileOperation == FileOperation.RestoreSelect) {

            // The button bar appears only for FileOperation.RestoreSelect, which returns the
            // picked files to the caller.
            ViewGroup bottomButtonLayout = this.findViewById(R.id.file_list_activity_button_layout);
            // The bar is made visible only for RestoreSelect; no other operation touches its
            // visibility.
            bottomButtonLayout.setVisibility(View.VISIBLE);

            this.findViewById(R.id.file_list_activity_cancel_button).setOnClickListener(
                    view -> finish());

            this.findViewById(R.id.file_list_activity_ok_button).setOnClickListener(
                    view -> {
                        // With no current fragment, no result is set and the activity finishes
                        // with the default RESULT_CANCELED.
                        BackupFileListFragmentBase fragment = getCurrentFragment();
                        if (fragment != null) {
                            List<BackupFile> selectedFiles = fragment.getSelectedFiles();

                            // At least one file is required; the files and the backup mode are
                            // returned with RESULT_OK, and the activity finishes below.
                            if (selectedFiles.size() > 0) {
                                BackupFileListResult resultList = new BackupFileListResult();

                                resultList.Files.addAll(selectedFiles);
                                Intent resultIntent = new Intent()
                                        .putExtra("files_to_restore", resultList)
                                        .putExtra(BACKUP_MODE_EXTRA_NAME, getBackupMode());

                                setResult(Activity.RESULT_OK, resultIntent);
                            } else {
                                AlertDialogHelper.DisplayMessage(
                                        FileListActivityBase.this,
                                        this.getString(R.string.select_at_least_one_file));
                                // stay open so the user can select a file
                                return;
                            }
                        }
                        this.finish();

                    });
        }

        // prepare the pager for the fragments
        FragmentPagerAdapter pagerAdapter =
                new BackupFileLocationsPagerAdapter(this.getSupportFragmentManager());

        // Each view is null-checked, so a layout without the pager or tab layout simply shows no
        // pages or tabs.
        final ViewPager viewPager = findViewById(R.id.file_list_activity_viewPager);
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            // attach the tabs to the ViewPager
            mTabLayout = findViewById(R.id.file_list_activity_tabLayout);
            if (mTabLayout != null) {
                mTabLayout.setupWithViewPager(viewPager);

                // With a single page, as for FileOperation.Email and FileOperation.SelectFolder,
                // the tab strip is hidden and the primary-location preference is ignored.
                if (pagerAdapter.getCount() == 1) {
                    mTabLayout.setVisibility(View.GONE);
                } else {
                    // switch to the primary backup location, if one is set
                    String primaryLocation = PreferenceHelper.getStringPreference(this, "primary_backup_location");
                    // The preference is applied only when it is non-empty and the tabs are
                    // visible; by then setupWithViewPager has created the tabs, so getTabAt can
                    // find them.
                    if (!TextUtils.isEmpty(primaryLocation)) {
                        // Local is the default, so "Local" or any unrecognised value selects tab
                        // 0; for example "Dropbox" maps to 2, and switchBackupLocationTab then
                        // creates that fragment and selects tab 2.
                        @BackupLocationTabs int locationIndex = LOCAL_FRAGMENT_POSITION;
                        switch (primaryLocation) {

                            case "GoogleDrive":
                                locationIndex = DRIVE_FRAGMENT_POSITION;
                                break;
                            case "Dropbox":
                                locationIndex = DROPBOX_FRAGMENT_POSITION;
                                break;
                            case "OneDrive":
                                locationIndex = ONE_DRIVE_FRAGMENT_POSITION;
                                break;
                            case "WebDAV":
                                locationIndex = WEB_DAV_FRAGMENT_POSITION;
                                break;
                        }
                        this.switchBackupLocationTab(locationIndex, false);
                    }
                }
            }
        }
    }

    /**
     * A custom pager adapter to handle different fragments based on the
     * selected backup location
     */
    public class BackupFileLocationsPagerAdapter extends FragmentPagerAdapter {

        BackupFileLocationsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            int operation = getFileOperation();
            // FileOperation.Email and FileOperation.SelectFolder show a single page, and any
            // other operation shows MAX_FILE_LOCATIONS pages. For example, 4 pages means
            // positions 0 to 3.
            return (operation == FileOperation.Email || operation == FileOperation.SelectFolder) ? 1 : MAX_FILE_LOCATIONS;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 4 are logged and get no fragment.
            if (position < LOCAL_FRAGMENT_POSITION || position > WEB_DAV_FRAGMENT_POSITION) {
                LogHelper.logError(getApplicationContext(), "Invalid fragment item position");
                return null;
            }

            // Creates the fragment on first request and returns the one already stored on later
            // requests.
            initializeBackupLocationAtPosition(position);
            return mLocations[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragments restored by the fragment manager do not pass through getItem, so the
            // instance actually shown is kept for each position.
            Object item = super.instantiateItem(container, position);
            // Items that are not backup-list fragments leave their slot unchanged.
            if (item instanceof BackupFileListFragmentBase) {
                mLocations[position] = (BackupFileListFragmentBase) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each position maps to its location's string resource; any other position has no
            // title.
            switch (position) {
                case LOCAL_FRAGMENT_POSITION:
                    return FileListActivityBase.this.getString(R.string.local);
                case DRIVE_FRAGMENT_POSITION:
                    return FileListActivityBase.this.getString(R.string.google_drive);
                case DROPBOX_FRAGMENT_POSITION:
                    return FileListActivityBase.this.getString(R.string.dropbox);
                case ONE_DRIVE_FRAGMENT_POSITION:
                    return FileListActivityBase.this.getString(R.string.one_drive);
                case WEB_DAV_FRAGMENT_POSITION:
                    return FileListActivityBase.this.getString(R.string.web_dav);
                default:
                    return null;
            }
        }
    }
}
