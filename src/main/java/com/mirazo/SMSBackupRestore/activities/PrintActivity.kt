package com.mirazo.SMSBackupRestore.activities

import android.os.Bundle
import com.mirazo.SMSBackupRestore.R

/**
 * The activity used to select an xml file to print
 */
class PrintActivity : FileListActivityBase() {

    /*
     * Initializes the activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup the view
        setTitle(R.string.select_a_backup)

        // Passes the print menu id, so the drawer marks this screen's entry.
        setDrawerMenuItem(R.id.drawer_print_menu)
    }

}
