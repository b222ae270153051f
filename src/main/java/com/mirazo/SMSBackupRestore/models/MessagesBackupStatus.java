/*
 * Message backup progress: the last SMS, MMS and RCS ids and message date recorded, plus a
 * per-conversation map of Long values.
 */
package com.mirazo.SMSBackupRestore.models;

import java.util.HashMap;
import java.util.Map;

public class MessagesBackupStatus extends BackupStatus {
    public long LastSmsId;
    public long LastMmsId;
    public long LastRcsChatId;
    public long LastRcsFileId;
    public long LastMessageDate;
    public Map<String, Long> Conversations;

    public MessagesBackupStatus(long startTime, String versionName) {
        super(startTime, versionName);
        // Every id and the date start at -1, and the map starts empty rather than null.
        LastSmsId = -1;
        LastMmsId = -1;
        LastRcsChatId = -1;
        LastRcsFileId = -1;
        LastMessageDate = -1;
        Conversations = new HashMap<>();
    }
}
