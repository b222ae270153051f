/*
 * Adapts the shared backup-file-list screen to WebDAV by supplying the WebDavHelper singleton as
 * the file provider, initialized on first use. When settings are invalid, a configuration activity
 * is launched through a launcher registered at construction. An OK result from that activity
 * switches back to the file list and refreshes it. Failures are routed through onErrorOccurred,
 * which turns WebDavException status codes into localized CustomException messages, may show the
 * configuration layout, and retries folder selection under "/webdav" on a 404.
 */
package com.mirazo.SMSBackupRestore.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.mirazo.SMSBackupRestore.R
import com.mirazo.SMSBackupRestore.exceptions.CustomException
import com.mirazo.SMSBackupRestore.exceptions.WebDavException
import com.mirazo.SMSBackupRestore.models.BackupFileListResult
import com.mirazo.SMSBackupRestore.models.BackupFolder
import com.mirazo.SMSBackupRestore.models.FileOperation
import com.mirazo.SMSBackupRestore.utilities.IFileListProvider
import com.mirazo.SMSBackupRestore.utilities.LogHelper
import com.mirazo.SMSBackupRestore.utilities.ProductHelper
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.WebDavHelper

class WebDavFileListFragment : BackupFileListFragmentBase() {
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created; a cancelled or failed configuration leaves the current layout
     * unchanged.
     */
    private val mConfigureActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                showFileListLayout()
                refreshView()
            }
        }

    override fun getFileListProvider(): IFileListProvider {
        // WebDavHelper is a shared object, so it is initialized once with this fragment's context
        // and then reused; requireContext throws if the fragment is not attached.
        val helper = WebDavHelper
        if (!helper.isInitialized) {
            helper.initialize(requireContext())
        }

        return helper
    }

    override fun getProviderName(context: Context): String {
        return context.getString(R.string.web_dav)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.file_list_fragment, container, false)
    }

    override fun onErrorOccurred(ex: Exception) {
        // Rebound so each status branch can replace the original exception with a wrapped
        // CustomException before it reaches the base class.
        var ex = ex
        if (ex is WebDavException) {
            val activity = activity
            val e = ex
            // Mapping: 401 reports bad credentials, 403/404/405 report no folder access, and any
            // other code gets only the generic prefix; e.message already carries the code and
            // phrase from WebDavException.
            when (e.statusCode) {
                401 -> {
                    // The configuration layout is never shown when fileOperation is
                    // FileOperation.SelectFolder, or once the activity is gone or finishing.
                    if (fileOperation != FileOperation.SelectFolder &&
                        activity != null && !activity.isFinishing
                    ) {
                        showConfigurationLayout()
                    }

                    // The format string takes one argument, so the hint and raw error are joined
                    // into it, e.g. prefix, newline, credentials hint, blank line, "... (401
                    // Unauthorized)".
                    ex =
                        CustomException(
                            String.format(
                                getString(R.string.error_fetching_file_list),
                                "\n" + getString(R.string.invalid_username_or_password)
                                        + "\n\n" + e.message
                            )
                        )
                }

                403, 404, 405 -> {
                    // When fileOperation is FileOperation.SelectFolder, a 404 with no folder chosen
                    // is retried under "/webdav".
                    if (e.statusCode == 404 && fileOperation == FileOperation.SelectFolder) {
                        val folder = currentBackupFolder
                        val folderId = folder?.id
                        // A null folder and an empty id both count as "no folder chosen"; a 404 on
                        // an explicit folder falls through to the access-denied message below.
                        if (folderId == null || folderId.isEmpty()) {
                            // If no folder set, then retry with /webdav to support WebDav servers under /webdav sub directory
                            Handler(Looper.getMainLooper()).postDelayed({
                                LogHelper.logDebug("Retrying folder selection with /webdav...")
                                setCurrentFolder("/webdav")
                            }, 500)

                            // The base still gets its error callback, but with null instead of the
                            // WebDAV exception, and the return skips the wrapping below.
                            super.onErrorOccurred(null)

                            return
                        }
                    }

                    if (fileOperation != FileOperation.SelectFolder
                        && activity != null && !activity.isFinishing
                    ) {
                        showConfigurationLayout()
                    }

                    ex =
                        CustomException(
                            String.format(
                                getString(R.string.error_fetching_file_list),
                                "\n" + getString(R.string.no_access_to_folder)
                                        + "\n\n" + e.message
                            )
                        )
                }

                else -> ex =
                    CustomException(
                        String.format(
                            getString(R.string.error_fetching_file_list),
                            "\n" + e.message
                        )
                    )
            }
        }

        super.onErrorOccurred(ex)
    }

    override fun getWaitMessage(): String {
        // Fills the provider name into the scanning message, e.g. "Scanning files on WebDAV" if
        // the string has that shape.
        return String.format(
            getString(R.string.scanning_files_on_cloud),
            getString(R.string.web_dav)
        )
    }

    override fun providerNeedsConfiguration(context: Context): Boolean {
        // Configuration is never requested when fileOperation is FileOperation.SelectFolder,
        // whatever the saved settings are.
        return fileOperation != FileOperation.SelectFolder && !WebDavHelper.areSettingsValid(
            context
        )
    }

    override fun startProviderConfiguration(activity: Activity) {
        // The result comes back to the callback on mConfigureActivityLauncher.
        mConfigureActivityLauncher.launch(ProductHelper.getWebDavActivityIntent(activity))
    }

    override fun showSearchMenu(): Boolean {
        // WebDAV listings get no search menu.
        return false
    }

    companion object {
        /**
         * Fragments need a no-argument constructor for recreation, so parameters go through
         * createArguments instead of a constructor.
         */
        fun newInstance(
            fileOperation: Int,
            backupFolder: BackupFolder?,
            backupMode: String?,
            selectedFiles: BackupFileListResult?
        ): WebDavFileListFragment {
            val fragment = WebDavFileListFragment()
            fragment.createArguments(fileOperation, backupFolder, backupMode, selectedFiles)

            return fragment
        }
    }
}
