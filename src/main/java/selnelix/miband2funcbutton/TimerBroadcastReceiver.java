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

        if (MainService.timer != null && MainService.bandManager.timerRunning) {
            long now = System.currentTimeMillis();
            // Re-arm the alarm so the receiver ticks again in one second
            AlarmScheduler.schedule(appContext, TimerBroadcastReceiver.class, now + 1000L);

            if (now >= MainService.bandManager.timerEndTime) {
                MainService.bandManager.stopTimer();
                MainService.bandManager.performVibratePattern(MainService.timerVibrationEnd);
                return;
            }

            if (MainService.timerStateTextView != null) {
                // Integer division drops the partial second, so 90500 ms left shows as 90 s,
                // "00:01:30", in the hours:minutes:seconds form that CountdownTask writes too.
                int remainingSec = (int) ((MainService.bandManager.timerEndTime - now) / 1000L);
                int m = remainingSec / 60;
                int s = remainingSec - m * 60;
                MainService.timerStateTextView.setText(String.format("%02d:%02d:%02d", m / 60, m % 60, s));
            }

            // Only one interval vibration runs per tick, so if ticks arrive late, missed intervals
            // catch up one per second rather than all at once.
            if (now >= MainService.bandManager.timerStartTime +
                    MainService.bandManager.timerRound * MainService.timerInterval) {
                MainService.bandManager.timerRound++;
                MainService.bandManager.performVibratePattern(MainService.timerVibrationDelay);
            }
        } else {
            // With no running timer, the alarm and its pending intent are both cancelled, so the
            // ticking stops.
            AlarmScheduler.cancelAlarm(appContext, TimerBroadcastReceiver.class);
            AlarmScheduler.cancelPending(appContext, TimerBroadcastReceiver.class);
        }
    }
}
