/*
 * Integer codes naming file operations, passed between components under the intent extra key
 * ExtraName.
 */
package com.mirazo.SMSBackupRestore.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FileOperation {

    // Key for Intent Extra
    public final static String ExtraName = "FileOperation";

    // File Operation
    public static final int None = 0;

    public static final int Email = 1;

    public static final int Restore = 2;

    public static final int View = 3;

    public static final int Backup = 4;

    public static final int DeleteBackups = 6;

    public static final int RemoveConversation = 8;

    public static final int SelectFolder = 9;

    public static final int AskViewRestore = 10;

    public static final int RestoreSelect = 11;

    public static final int Transfer = 12;

    public static final int Upload = 13;

    public static final int Print = 14;

    /**
     * A source-only annotation for marking int values that hold one of these codes; it has no
     * effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Operation {
    }
}
