/*
 * A serializable set of flags choosing which kinds of data a delete covers: SMS, MMS, RCS messages
 * and call logs.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

public class DeleteOptions implements Serializable {
    private static final long serialVersionUID = 706010094841578085L;

    public boolean Sms;
    public boolean Mms;
    public boolean Rcs;
    public boolean CallLogs;
}
