/*
 * Exception for WebDAV failures whose message appends the HTTP status code and phrase, e.g.
 * "Upload failed (401 Unauthorized)".
 */
package com.mirazo.SMSBackupRestore.exceptions

import java.io.IOException
import java.util.Locale

class WebDavException(message: String, var statusCode: Int, val responsePhrase: String) : IOException(message) {
    override val message: String
        get() {
            return String.format(
                Locale.US, "%s (%d %s)",
                super.message, statusCode, responsePhrase
            )
        }
}
