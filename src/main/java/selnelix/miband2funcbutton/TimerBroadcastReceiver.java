package selnelix.miband2funcbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AlarmScheduler;

public class TimerBroadcastReceiver extends BroadcastReceiver {
    static Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;

        if (MainActivity.timerHandle != null && MainActivity.timerRunning) {
            long now = System.currentTimeMillis();
            // Re-arm the alarm so the receiver ticks again in one second
            AlarmScheduler.schedule(appContext, TimerBroadcastReceiver.class, now + 1000L);

            if (now >= MainActivity.endTimeMillis) {
                MainActivity.stopTimer();
                MainActivity.playSound(MainActivity.finishSoundId);
                return;
            }

            if (MainActivity.countdownView != null) {
                // Integer division drops the partial second, so 90500 ms left shows as 90 s,
                // "01:30".
                int remainingSec = (int) ((MainActivity.endTimeMillis - now) / 1000L);
                int m = remainingSec / 60;
                int s = remainingSec - m * 60;
                MainActivity.countdownView.setText(String.format("%02d:%02d", m, s));
            }

            // Only one interval sound plays per tick, so if ticks arrive late, missed intervals
            // catch up one per second rather than all at once.
            if (now >= MainActivity.startTimeMillis +
                    MainActivity.intervalCount * MainActivity.intervalMillis) {
                MainActivity.intervalCount++;
                MainActivity.playSound(MainActivity.intervalSoundId);
            }
        } else {
            // With no running timer, the alarm and its pending intent are both cancelled, so the
            // ticking stops.
            AlarmScheduler.cancelAlarm(appContext, TimerBroadcastReceiver.class);
            AlarmScheduler.cancelPending(appContext, TimerBroadcastReceiver.class);
        }
    }
}
