package com.mirazo.SMSBackupRestore.utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The three steps run strictly in order; if doInBackground throws or the job is cancelled,
 * onPostExecute is skipped.
 */
inline fun <R> CoroutineScope.executeAsyncTask(
    crossinline onPreExecute: () -> Unit,
    crossinline doInBackground: () -> R,
    crossinline onPostExecute: (R) -> Unit
): Job = launch {
    onPreExecute() // runs in the scope's context
    val result = withContext(Dispatchers.IO) {
        doInBackground() // runs on the IO dispatcher
    }
    onPostExecute(result) // runs in the scope's context
}
