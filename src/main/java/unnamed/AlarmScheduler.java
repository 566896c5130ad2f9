/*
 * Sets and cancels one wake-up alarm per receiver class through the system alarm service.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {
    /**
     * Request code 0 and an intent naming only the receiver give an equal PendingIntent on each
     * call. That is what lets cancelAlarm and cancelPending reach the alarm that schedule set.
     */
    static PendingIntent pendingIntent(Context context, Class<?> receiver) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void schedule(Context context, Class<?> receiver, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent(context, receiver));
    }

    public static void cancelAlarm(Context context, Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(context, receiver));
    }

    public static void cancelPending(Context context, Class<?> receiver) {
        pendingIntent(context, receiver).cancel();
    }
}
