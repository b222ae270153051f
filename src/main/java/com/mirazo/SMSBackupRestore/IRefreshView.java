/*
 * Declares one no-argument callback, refreshView, that implementers run when asked.
 */
package com.mirazo.SMSBackupRestore;

public interface IRefreshView {
    void refreshView();
}
