/*
 * Declares one callback, invoke, that passes a single String to its implementer.
 */
package com.mirazo.SMSBackupRestore;

public interface IStringCallBack {
    void invoke(String value);
}
