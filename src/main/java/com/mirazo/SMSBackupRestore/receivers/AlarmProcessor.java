/*
 * Schedules and handles AlarmManager alarms for recurring backups and for one-shot reminder
 * notifications. Static methods work out alarm times from stored preferences and register them
 * through createAlarm and setAlarm. onReceive then dispatches on the intent action: after a boot
 * it re-registers every alarm, when the backup alarm fires it starts a backup and schedules the
 * next one, and reminder alarms mark their shown flags and may post a notification. State is
 * shared only through preferences, chiefly "Last Schedule Date", "next_scheduled_backup_date" and
 * the reminder shown flags. Every PendingIntent uses request code 0, so alarms are told apart only
 * by their action.
 */
package com.mirazo.SMSBackupRestore.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.MainActivity;
import com.mirazo.SMSBackupRestore.activities.ScheduleSettingsActivity;
import com.mirazo.SMSBackupRestore.services.BackupRestoreService;
import com.mirazo.SMSBackupRestore.services.PendingUploadService;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.NotificationHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SdkHelper;
import com.mirazo.SMSBackupRestore.utilities.WakeLocker;
import com.mirazo.SMSBackupRestore.utilities.backup.BackupProcessor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AlarmProcessor extends BroadcastReceiver {
    /**
     * Values stored in the "Repeat Type" preference; updateAlarm compares against them. Any value
     * it does not match, including REPEAT_TYPE_NONE, gives an increment of 0.
     */
    public static final int REPEAT_TYPE_NONE = -1;
    public static final int REPEAT_TYPE_HOURLY = 0;
    public static final int REPEAT_TYPE_DAILY = 1;
    public static final int REPEAT_TYPE_MINUTE = 2;
    public static final int REPEAT_TYPE_WEEKLY = 3;
    /**
     * Sent through LocalBroadcastManager at the end of each updateAlarm that schedules an alarm,
     * so in-process listeners can refresh the next backup time.
     */
    public static final String SCHEDULED_BACKUP_CHANGED_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.scheduled_backup_changed";
    /**
     * These public reminder actions double as the action of the MainActivity intent built in
     * processBackupReminder.
     */
    public static final String BACKUP_REMINDER_2_DAYS_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.backups_2_days";
    public static final String BACKUP_REMINDER_1_WEEK_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.backups_1_week";
    public static final String BACKUP_REMINDER_1_MONTH_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.backups_1_month";
    /**
     * cancelAlarm and updateAlarm both use this action with request code 0, so they refer to the
     * same PendingIntent.
     */
    private static final String ALARM_ACTION_NAME = "com.mirazo.BackupRestore.Backup";
    private static final String SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.schedule_backups_1_week";
    private static final String SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME =
            "com.mirazo.SMSBackupRestore.reminders.action.schedule_backups_1_month";
    /**
     * Action sent by the Locale plugin; onReceive reads the backup type from its extras.
     */
    private static final String LOCALE_FIRE_ACTION_NAME = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";

    /**
     * Registers the one-month reminder first, then the one-week, then the two-day, all measured
     * from first_run_date. Each later alarm is registered only if the one before it is still in
     * the future. Example: first run 10 days ago gives a month alarm at +30 days, which is in the
     * future, so the week alarm is set at +7 days. That time is already past, so the two-day alarm
     * is skipped. A past time set with setExact fires at once, and the fired month or week
     * reminder then marks the shorter ones as shown.
     */
    public static void addBackupReminder(Context context) {
        // No point showing the reminder if there is already a backup date
        if (PreferenceHelper.getLongPreference(context, "last_backup_date") > 0) {
            return;
        }
        boolean backupReminder2DaysShown = PreferenceHelper.getBooleanPreference(context,
                "backup_reminder_2_days_shown");
        boolean backupReminder1WeekShown = PreferenceHelper.getBooleanPreference(context,
                "backup_reminder_1_week_shown");
        boolean backupReminder1MonthShown = PreferenceHelper.getBooleanPreference(context,
                "backup_reminder_1_month_shown");
        if (backupReminder2DaysShown && backupReminder1WeekShown && backupReminder1MonthShown) {
            return;
        }

        long firstRunDate = PreferenceHelper.getLongPreference(context, "first_run_date");
        // Storing now on the first call means every later call measures from the same start point.
        if (firstRunDate <= 0) {
            // No date, lets set it to today then
            firstRunDate = System.currentTimeMillis();
            PreferenceHelper.setLongPreference(context, "first_run_date", firstRunDate);
        }

        GregorianCalendar date = new GregorianCalendar();
        boolean canRegisterNextMonth = true;
        boolean canRegisterNextWeek = true;

        if (!backupReminder1MonthShown) {
            // Add a reminder at one month
            createAlarm(context, firstRunDate, date, Calendar.MONTH, 1,
                    BACKUP_REMINDER_1_MONTH_ACTION_NAME, "Backup Reminder");
            // createAlarm leaves the alarm time in date. If the month point has already passed,
            // neither the week nor the two-day alarm is registered.
            canRegisterNextWeek = (date.getTimeInMillis() >= System.currentTimeMillis());
            canRegisterNextMonth = canRegisterNextWeek;
        }

        if (!backupReminder1WeekShown && canRegisterNextWeek) {
            // Add a reminder at one week
            createAlarm(context, firstRunDate, date, Calendar.WEEK_OF_MONTH, 1,
                    BACKUP_REMINDER_1_WEEK_ACTION_NAME, "Backup Reminder");
            // Despite its name, canRegisterNextMonth here only gates the two-day alarm, using the
            // week alarm's time.
            canRegisterNextMonth = (date.getTimeInMillis() >= System.currentTimeMillis());
        }

        if (!backupReminder2DaysShown && canRegisterNextMonth) {
            // Add a reminder at two days
            createAlarm(context, firstRunDate, date, Calendar.DAY_OF_MONTH, 2,
                    BACKUP_REMINDER_2_DAYS_ACTION_NAME, "Backup Reminder");
        }
    }

    /**
     * Same cascading pattern as addBackupReminder, but measured from last_backup_date. The week
     * alarm is set only when the month alarm time is still in the future.
     */
    public static void addScheduledBackupReminder(Context context) {
        // Remind only if scheduled backups are not being used
        if (PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups")) {
            return;
        }

        long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
        // With no backup on record there is nothing to measure from, so no schedule reminder is
        // set.
        if (lastBackupDate <= 0) return;

        boolean scheduleReminder1WeekShown = PreferenceHelper.getBooleanPreference(context,
                "schedule_reminder_1_week_shown");
        boolean scheduleReminder1MonthShown = PreferenceHelper.getBooleanPreference(context,
                "schedule_reminder_1_month_shown");
        if (scheduleReminder1WeekShown && scheduleReminder1MonthShown) return;

        GregorianCalendar date = new GregorianCalendar();
        boolean canRegisterNextMonth = true;
        if (!scheduleReminder1MonthShown) {
            // Add a reminder at one month
            createAlarm(context, lastBackupDate, date, Calendar.MONTH, 1,
                    SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME, "Schedule Reminder");
            canRegisterNextMonth = (date.getTimeInMillis() >= System.currentTimeMillis());
        }

        if (!scheduleReminder1WeekShown && canRegisterNextMonth) {
            // Add a reminder at one week
            createAlarm(context, lastBackupDate, date, Calendar.WEEK_OF_MONTH, 1,
                    SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME, "Schedule Reminder");
        }
    }

    public static void cancelAlarm(Context context) {
        // Cancel the current alarm
        Intent intent = createAlarmProcessorIntent(context);
        intent.setAction(ALARM_ACTION_NAME);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(sender);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Returns early on a null intent before any intent method is called.
        if (intent == null) {
            LogHelper.logDebug("AlarmProcessor.onReceive called with null intent.");
            return;
        }
        LogHelper.logDebug("AlarmProcessor.onReceive called with intentAction: " + intent.getAction());
        try {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    // Boot work runs on AsyncTask's background executor. The backup alarm is
                    // re-registered before the reminders and before performActionsOnBoot.
                    case Intent.ACTION_BOOT_COMPLETED:
                        // This intent is only called when the device is rebooted
                        // Launch a separate background Asynctask to update alarm and trigger upload
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                updateAlarm(context);
                                addScheduledBackupReminder(context);
                                addBackupReminder(context);
                                performActionsOnBoot(context);
                            }
                        });
                        break;
                    case LOCALE_FIRE_ACTION_NAME: {
                        // This is called when the scheduler is triggered by the Locale plugin
                        int backupType;
                        // A direct int extra takes priority. Otherwise the type comes from the
                        // plugin's bundle, and 0 is used when the bundle is absent.
                        if (intent.hasExtra("com.mirazo.SMSBackupRestoreBase.backup_type")) {
                            backupType = intent.getIntExtra("com.mirazo.SMSBackupRestoreBase.backup_type", 0);
                            LogHelper.logDebug("Received Locale BackupType extra in Int: " + backupType);
                        } else {
                            Bundle backupSettings = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
                            if (backupSettings == null) {
                                backupType = 0;
                            } else {
                                backupType = backupSettings.getInt("com.mirazo.SMSBackupRestoreBase.backup_type", 0);
                                LogHelper.logDebug("Received Locale BackupType extra in Bundle: " + backupType);
                            }
                        }
                        // The false flag separates Locale-triggered runs from alarm-triggered
                        // runs, which pass true.
                        BackupRestoreService.startScheduledBackup(context, backupType, false);
                        break;
                    }
                    case Intent.ACTION_TIMEZONE_CHANGED:
                        // When the timezone changes, we need to adjust all alarms according to
                        // the new timezone, if they are active
                        LogHelper.logInfo("Time Zone Changed, Updating the Backup Alarms");
                        // Runs on the main thread, unlike the other rescheduling branches.
                        updateAlarm(context);
                        break;
                    case ALARM_ACTION_NAME:
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // If an operation is already running this run is skipped, but the
                                // alarm is still recorded and rescheduled, so the schedule keeps
                                // moving forward.
                                if (BackupRestoreService.isOperationInProgress()) {
                                    LogHelper.logWarn(context,
                                            "Skipping scheduled backup as there is a backup/restore operation in progress.");
                                } else {
                                    WakeLocker.acquireLock(context);
                                    BackupRestoreService.startScheduledBackup(context, 0, true);
                                }
                                // Let's record last schedule date before updating the alarm
                                PreferenceHelper.setLongPreference(context, "Last Schedule Date",
                                        System.currentTimeMillis());
                                updateAlarm(context);
                            }
                        });
                        break;
                    case SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME:
                    case SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME:
                        LogHelper.logInfo("Alarm triggered for reminding to set scheduled backups");
                        processScheduleBackupReminder(context, intent);
                        break;
                    case BACKUP_REMINDER_1_MONTH_ACTION_NAME:
                    case BACKUP_REMINDER_1_WEEK_ACTION_NAME:
                    case BACKUP_REMINDER_2_DAYS_ACTION_NAME:
                        LogHelper.logInfo("Alarm triggered for reminding to set backups");
                        processBackupReminder(context, intent);
                        break;
                    default:
                        break;
                }
            } else {
                LogHelper.logError(context, "AlarmProcessor.onReceive called with null intent action.");
            }
        } catch (NullPointerException ex) {
            LogHelper.logError(context, "AlarmProcessor.onReceive called with null intent.", ex);
        }
    }

    // Schedules the next backup alarm from the saved schedule settings
    public static void updateAlarm(Context context) {
        // Returns without cancelling anything, so turning schedules off relies on a separate
        // cancelAlarm call.
        if (!PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups")) {
            // Do nothing
            return;
        }

        // Pending intent for repeat alarm
        Intent intent = createAlarmProcessorIntent(context);
        intent.setAction(ALARM_ACTION_NAME);
        // Same action and request code as cancelAlarm, so setAlarm's cancel replaces any earlier
        // backup alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        GregorianCalendar calendar = new GregorianCalendar();
        long currentDateInMs = calendar.getTimeInMillis();

        int repeatType = PreferenceHelper.getIntPreference(context, "Repeat Type");
        long lastBackupDate = PreferenceHelper.getLongPreference(context, "Last Schedule Date");

        // A zero value means the backup alarm has not fired since the schedule began. In that case
        // the time is built from the saved next date, or from now, instead of from an interval.
        if (lastBackupDate == 0) {
            long nextBackupDate = PreferenceHelper.getLongPreference(context, "next_scheduled_backup_date");
            if (nextBackupDate > 0) {
                // Use the existing next backup date time to set alarm
                LogHelper.logDebug("Using saved schedule date to set alarm");
                calendar.setTimeInMillis(nextBackupDate);
            } else {
                LogHelper.logDebug("Using current time to schedule next alarm");
            }

            if (repeatType == AlarmProcessor.REPEAT_TYPE_DAILY || repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {
                String timeOfBackup = PreferenceHelper.getStringPreference(context, "Time of Backup");
                // An empty "Time of Backup" means hour 0, which is midnight. The value is parsed
                // as an hour of day.
                if (timeOfBackup.length() == 0) {
                    timeOfBackup = "0";
                }

                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeOfBackup));
                calendar.set(Calendar.MINUTE, PreferenceHelper.getIntPreference(context, "schedule_minute"));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {
                    calendar.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getIntPreference(context,
                            "schedule_day_of_week"));
                    // Setting DAY_OF_WEEK moves the date within the calendar's current week. If
                    // that lands in the past, it moves a week ahead.
                    if (calendar.getTimeInMillis() < currentDateInMs) {
                        calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    }
                } else {
                    // Example: now 10:00 with a backup time of 09:30 gives today 09:30, which is
                    // past, so the alarm moves to tomorrow 09:30. A saved date more than a day
                    // ahead is pulled back by exactly one day.
                    if (calendar.getTimeInMillis() < currentDateInMs) {
                        // Set the alarm for the next day, if time of backup has already passed
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (calendar.getTimeInMillis() - currentDateInMs > DateUtils.DAY_IN_MILLIS) {
                        // Set the alarm for the previous day, if next backup is more than one day away
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                    }
                }
            } else if (repeatType == AlarmProcessor.REPEAT_TYPE_HOURLY) {
                // An hourly schedule with no saved date starts at the next whole hour: 10:25
                // becomes 11:25 and then 11:00. Seconds and milliseconds are not cleared. With a
                // saved date, that date is used unchanged.
                if (nextBackupDate == 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    calendar.set(Calendar.MINUTE, 0);
                }
            }
        } else {
            long increment;
            // "Repeat Every" is stored as a string; an empty value counts as 1. A non-numeric
            // value makes parseInt throw.
            String repeatValue = PreferenceHelper.getStringPreference(context, "Repeat Every");
            if (repeatValue.length() == 0) {
                repeatValue = "1";
            }
            int repeat = Integer.parseInt(repeatValue);
            switch (repeatType) {
                case AlarmProcessor.REPEAT_TYPE_HOURLY:
                    // repeat is widened to long by the multiplication, so large counts do not
                    // overflow int. Example: repeat 3 gives 3 hours in milliseconds.
                    increment = repeat * DateUtils.HOUR_IN_MILLIS;
                    break;
                case AlarmProcessor.REPEAT_TYPE_DAILY:
                    increment = repeat * DateUtils.DAY_IN_MILLIS;
                    break;
                case AlarmProcessor.REPEAT_TYPE_MINUTE:
                    increment = repeat * DateUtils.MINUTE_IN_MILLIS;
                    break;
                case AlarmProcessor.REPEAT_TYPE_WEEKLY:
                    // The weekly interval is always one week; "Repeat Every" is ignored.
                    increment = DateUtils.WEEK_IN_MILLIS;
                    break;
                default:
                    increment = 0;
                    break;
            }

            // Get the last executed alarm time, and add increment to the get the next baseline scheduled backup time
            calendar.setTimeInMillis(lastBackupDate + increment);
            long nextSuggestedTime = calendar.getTimeInMillis();

            // A baseline already in the past is kept unchanged, so the alarm fires at once.
            if (nextSuggestedTime > currentDateInMs) {
                // Next backup is in the future, align it to the configured time of backup

                if (repeatType == AlarmProcessor.REPEAT_TYPE_DAILY || repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {
                    String timeOfBackup = PreferenceHelper.getStringPreference(context, "Time of Backup");
                    if (timeOfBackup.length() == 0) {
                        timeOfBackup = "0";
                    }

                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeOfBackup));
                    calendar.set(Calendar.MINUTE, PreferenceHelper.getIntPreference(context, "schedule_minute"));
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (repeatType == AlarmProcessor.REPEAT_TYPE_WEEKLY) {
                        calendar.set(Calendar.DAY_OF_WEEK, PreferenceHelper.getIntPreference(context,
                                "schedule_day_of_week"));

                        // The threshold is one week plus one hour past now. Changing DAY_OF_WEEK
                        // on a baseline that is already a week ahead can push it nearly two weeks
                        // out, so it is moved back one week.
                        if (calendar.getTimeInMillis() > currentDateInMs + DateUtils.WEEK_IN_MILLIS + DateUtils.HOUR_IN_MILLIS) {
                            // The schedule is going to be more than one week away,
                            // pull back one week, otherwise it can cause a gap of two weeks
                            long scheduleBackupDate = calendar.getTimeInMillis();
                            calendar.add(Calendar.WEEK_OF_MONTH, -1);
                            LogHelper.logWarn(context, "updateAlarm pulling back a week otherwise next backup " +
                                    "will be more than a week away. Old - " + LogHelper.getDateTimeForLogging(scheduleBackupDate) +
                                    ", New - " + LogHelper.getDateTimeForLogging(calendar.getTimeInMillis()));
                        }
                    } else {
                        // Daily: after snapping to the backup time of day, a time that falls
                        // before now moves forward one day.
                        if (calendar.getTimeInMillis() < currentDateInMs) {
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                        }
                    }
                } else if (repeatType == AlarmProcessor.REPEAT_TYPE_HOURLY) {
                    // Hourly keeps the baseline hour and drops its minutes: 11:25 becomes 11:00.
                    calendar.set(Calendar.MINUTE, 0);
                }
            }

            // The check passes when lastBackupDate lies after proposed minus one minute and at or
            // before proposed plus one minute. Example: last 12:00:30 and proposed 12:00:00
            // passes, so the alarm moves to 12:00:00 plus increment. With an increment of 0 it
            // stays the same.
            long proposedDateTime = calendar.getTimeInMillis();
            // If the proposed time is within a minute of the last scheduled backup,
            // skip to the next interval instead
            if (lastBackupDate > proposedDateTime - DateUtils.MINUTE_IN_MILLIS &&
                    lastBackupDate <= proposedDateTime + DateUtils.MINUTE_IN_MILLIS) {
                // Gap is less than a minute
                calendar.setTimeInMillis(proposedDateTime + increment);
                LogHelper.logWarn(context, "updateAlarm skipping to next interval as its within 1 minute of the previous scheduled backup. " +
                        "Old - " + LogHelper.getDateTimeForLogging(proposedDateTime) +
                        ", New - " + LogHelper.getDateTimeForLogging(calendar.getTimeInMillis()));
            }
        }

        // setAlarm cancels any earlier alarm with this PendingIntent before setting the new one.
        setAlarm(context, pendingIntent, calendar, "Backup");

        // Saving the time lets the first-schedule branch reuse it while "Last Schedule Date" is
        // still 0, and it gives other code the upcoming backup time.
        PreferenceHelper.setLongPreference(context, "next_scheduled_backup_date",
                calendar.getTimeInMillis());

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(AlarmProcessor.SCHEDULED_BACKUP_CHANGED_ACTION_NAME));
    }

    /**
     * Called on the background thread in the boot branch, after all alarms have been registered
     * again.
     */
    protected void performActionsOnBoot(Context context) {
        PendingUploadService.checkConditionsAndStartUpload(context);
    }

    /**
     * Changes the caller's calendar to date plus amount of field. Callers read cal afterwards to
     * check whether the alarm time is still in the future.
     */
    private static void createAlarm(Context context, long date, GregorianCalendar cal, int field, int amount,
                                    String alarmName, String alarmDescription) {
        cal.setTimeInMillis(date);
        cal.add(field, amount);

        Intent intent = createAlarmProcessorIntent(context);
        intent.setAction(alarmName);
        // Request code 0 is shared by every alarm here, and the action alone keeps each reminder's
        // PendingIntent separate.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        setAlarm(context, sender, cal, alarmDescription);
    }

    private static Intent createAlarmProcessorIntent(Context context) {
        return new Intent(context, AlarmProcessor.class);
    }

    /**
     * Returns null when a backup already exists, or when no enabled type has records pending.
     * Counting from time 0 covers every record. Any action besides the two-day and week reminders
     * gets the one-month text.
     */
    @Nullable
    private static String getBackupReminderMessage(Context context, String actionName) {
        if (PreferenceHelper.getLongPreference(context, "last_backup_date") > 0) {
            return null;
        }

        // Only types enabled by their preference are counted; a disabled type counts as 0.
        int callLogsPendingBackup = PreferenceHelper.getBooleanPreference(context,
                "backup_call_logs") ? BackupProcessor.getRecordsPendingBackup(context,
                "calls", 0L) : 0;
        int messagesPendingBackup = PreferenceHelper.getBooleanPreference(context,
                "backup_text_messages") ? BackupProcessor.getRecordsPendingBackup(context,
                "sms", 0L) : 0;
        if (callLogsPendingBackup == 0 && messagesPendingBackup == 0) {
            // No calls and sms. Nothing to remind the user about
            return null;
        }

        String message;
        if (BACKUP_REMINDER_2_DAYS_ACTION_NAME.equals(actionName)) {
            message = context.getString(R.string.backup_reminder_2_days);
        } else if (BACKUP_REMINDER_1_WEEK_ACTION_NAME.equals(actionName)) {
            message = context.getString(R.string.backup_reminder_1_week);
        } else {
            message = context.getString(R.string.backup_reminder_1_month);
        }

        return message;
    }

    /**
     * A longer reminder also marks every shorter one as shown, so addBackupReminder will not
     * register them again. Flags are set before the message check, so a reminder counts as shown
     * even when no notification is posted.
     */
    private void processBackupReminder(Context context, Intent intent) {
        String actionName = intent.getAction();

        if (BACKUP_REMINDER_2_DAYS_ACTION_NAME.equals(actionName)) {
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_2_days_shown", true);
        } else if (BACKUP_REMINDER_1_WEEK_ACTION_NAME.equals(actionName)) {
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_1_week_shown", true);
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_2_days_shown", true);
        } else if (BACKUP_REMINDER_1_MONTH_ACTION_NAME.equals(actionName)) {
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_1_month_shown", true);
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_1_week_shown", true);
            PreferenceHelper.setBooleanPreference(context, "backup_reminder_2_days_shown", true);
        } else {
            LogHelper.logDebug("Invalid action " + actionName);
            return;
        }

        String message = getBackupReminderMessage(context, actionName);
        // The message is null when a backup now exists or nothing is pending, and then no
        // notification is shown.
        if (TextUtils.isEmpty(message)) return;

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // The reminder's action is passed to MainActivity so the launch can be traced to this
        // reminder.
        mainActivityIntent.setAction(actionName);
        NotificationHelper.showReminderNotification(context, mainActivityIntent,
                context.getString(R.string.create_first_backup), message, 6);
    }

    /**
     * Shown flags are set first. The conditions are then checked again at fire time, because
     * schedules may have been turned on, or backups made, since the alarm was registered.
     */
    private void processScheduleBackupReminder(Context context, Intent intent) {
        String actionName = intent.getAction();

        if (SCHEDULE_BACKUP_REMINDER_1_WEEK_ACTION_NAME.equals(actionName)) {
            PreferenceHelper.setBooleanPreference(context, "schedule_reminder_1_week_shown", true);
        }
        if (SCHEDULE_BACKUP_REMINDER_1_MONTH_ACTION_NAME.equals(actionName)) {
            PreferenceHelper.setBooleanPreference(context, "schedule_reminder_1_month_shown", true);
        }

        // Remind only if scheduled backups are not being used
        if (PreferenceHelper.getBooleanPreference(context, "Use Scheduled Backups")) {
            return;
        }

        long lastBackupDate = PreferenceHelper.getLongPreference(context, "last_backup_date");
        if (lastBackupDate <= 0) {
            return;
        }

        // Counts only records newer than the last backup, and only for enabled types.
        int newCallLogs = PreferenceHelper.getBooleanPreference(context, "backup_call_logs") ?
                BackupProcessor.getRecordsPendingBackup(context,
                        "calls", lastBackupDate) : 0;
        int newMessages = PreferenceHelper.getBooleanPreference(context, "backup_text_messages") ?
                BackupProcessor.getRecordsPendingBackup(context, "sms",
                        lastBackupDate) : 0;
        if (newCallLogs == 0 && newMessages == 0) {
            // No point in reminding, there are no new records.
            return;
        }

        // Format the message
        Resources resources = context.getResources();
        int totalRecords = newCallLogs + newMessages;
        // The plural form is chosen by the combined total. The first argument joins calls and
        // messages when both are non-zero and otherwise names the one non-zero type. The second
        // argument is the last backup time relative to now, at day resolution and without the
        // year.
        String message = resources.getQuantityString(R.plurals.schedule_backup_reminder, totalRecords,
                newCallLogs > 0 && newMessages > 0 ? context.getString(R.string.one_and_two,
                        resources.getQuantityString(R.plurals.number_of_calls, newCallLogs, newCallLogs),
                        resources.getQuantityString(R.plurals.number_of_messages, newMessages, newMessages)) :
                        newCallLogs > 0 ?
                                resources.getQuantityString(R.plurals.number_of_calls, newCallLogs, newCallLogs) :
                                resources.getQuantityString(R.plurals.number_of_messages, newMessages, newMessages),
                DateUtils.getRelativeTimeSpanString(lastBackupDate, System.currentTimeMillis(),
                        DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_NO_YEAR));
        NotificationHelper.showReminderNotification(context, new Intent(context, ScheduleSettingsActivity.class),
                context.getString(R.string.schedule_your_backups), message, 2);
    }

    /**
     * Every alarm uses RTC_WAKEUP, so times are wall-clock and wake the device.
     */
    @SuppressLint("NewApi")
    private static void setAlarm(Context context, PendingIntent pendingIntent,
                                 GregorianCalendar calendar, String scheduleName) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        // Cancelling first makes sure only one alarm per PendingIntent remains.
        alarmManager.cancel(pendingIntent);

        LogHelper.logDebug("Setting next " + scheduleName + " for " + LogHelper.getDateTimeForLogging(calendar.getTimeInMillis()));

        // On Marshmallow and later, with "execute_schedule_exact" on, setExactAndAllowWhileIdle is
        // used so the alarm can fire during Doze. Otherwise it uses setExact.
        if (SdkHelper.hasMarshmallow() && PreferenceHelper.getBooleanPreference(context, "execute_schedule_exact")) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Source-only retention: the annotation is discarded at compile time and carries no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScheduleRepeatType {
    }
}
