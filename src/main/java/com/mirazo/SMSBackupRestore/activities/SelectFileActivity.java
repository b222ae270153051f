/*
 * Sets up a file-list screen's title from the current file operation and shows ads beneath the
 * list. Only Email, Restore, View, SelectFolder and RestoreSelect get a title, the drawer menu
 * item and ads; any other operation returns early with the screen left as the base class built it.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.AdsHelper;

/**
 * Activity to prompt user for selecting a file
 */
public class SelectFileActivity extends FileListActivityBase
{
    private AdsHelper mAdsHelper;

    /**
     * The switch lists only some operations and leaves the rest to default, so lint's check for
     * missing int-def cases is suppressed.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int titleResourceId;
        switch (getFileOperation())
        {
            case FileOperation.Email:
                titleResourceId = R.string.menu_send;
                break;

            case FileOperation.Restore:
                titleResourceId = R.string.restore_backup;
                break;

            case FileOperation.View:
                titleResourceId = R.string.view_backup;
                // View is the only operation here that turns the navigation drawer on.
                setDrawerEnabled(true);
                break;

            case FileOperation.SelectFolder:
                titleResourceId = R.string.select_a_folder;
                break;

            case FileOperation.RestoreSelect:
                titleResourceId = R.string.choose_backup;
                break;

            default:
                // no title or ads for other operations
                return;
        }

        setTitle(titleResourceId);
        setDrawerMenuItem(R.id.drawer_view_menu);

        // The ads container is made visible only on this path, after one of the listed operations
        // matched.
        ViewGroup adsLayout = findViewById(R.id.file_list_activity_ads_layout);
        adsLayout.setVisibility(View.VISIBLE);
        // The helper is kept in a field, and initialize runs before showAds.
        mAdsHelper = new AdsHelper();
        mAdsHelper.initialize(this);
        mAdsHelper.showAds(this, adsLayout);
    }
}
