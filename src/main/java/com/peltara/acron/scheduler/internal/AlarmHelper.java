package com.peltara.acron.scheduler.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Delivers the scheduler's execute intents to this app's receiver, now or at a set time.
 */
public class AlarmHelper {
    public static final String ACTION_EXECUTE_TASK = "com.peltara.acron.scheduler.internal.action.EXECUTE_TASK";

    public void sendIntent(Context context, Intent intent) {
        context.sendBroadcast(intent.setClass(context, TaskAlarmReceiver.class));
    }

    public void setAlarm(Context context, long taskId, long triggerAtMillis) {
        alarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent(context, taskId));
    }

    public void cancelAlarm(Context context, long taskId) {
        alarmManager(context).cancel(pendingIntent(context, taskId));
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent pendingIntent(Context context, long taskId) {
        Intent intent = new Intent(ACTION_EXECUTE_TASK).setClass(context, TaskAlarmReceiver.class)
                .putExtra("TASK_ID", taskId);
        return PendingIntent.getBroadcast(context, (int) taskId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
