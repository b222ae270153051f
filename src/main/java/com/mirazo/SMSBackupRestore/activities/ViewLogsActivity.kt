/*
 * Shows the app's log text, read through LogHelper.getLogsToSend, in a text view. A Send action
 * bar item opens SendSupportActivity in place of this screen.
 */
package com.mirazo.SMSBackupRestore.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.databinding.ViewLogsActivityBinding
import com.mirazo.SMSBackupRestore.utilities.LogHelper

/**
 * Activity to view the generated logs
 */
class ViewLogsActivity : CustomActionBarActivity() {

    /**
     * The log activity binding
     */
    private lateinit var binding: ViewLogsActivityBinding

    /**
     * The ID of the send menu item
     */
    private val menuId = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ViewLogsActivityBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.logTextView.text = LogHelper.getLogsToSend(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is cleared first so only the single Send item (id 10, order 1) remains before
        // the superclass adds its own items.
        menu?.let {
            it.clear()

            it.add(0, menuId, 1, R.string.send)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == menuId) {
            startActivity(Intent(this, SendSupportActivity::class.java))

            // finish() removes this screen from the back stack, so backing out of
            // SendSupportActivity does not return to the log view.
            finish()

            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
