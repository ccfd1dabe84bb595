package com.peltara.acron.scheduler.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltara.acron.scheduler.Acron;

/**
 * Receives the scheduler's EXECUTE_TASK intents (extra TASK_ID) and boot completion.
 */
public class TaskAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Acron.init();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Acron.getTaskScheduler().onBootComplete();
        } else if (AlarmHelper.ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            Acron.getTaskScheduler().executeTaskById(intent.getLongExtra("TASK_ID", -1L));
        }
    }
}
