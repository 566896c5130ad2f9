package selnelix.miband2funcbutton;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.BandStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimerTest extends AppHarness {
    /**
     * The fields are static on MainService, so each test sets all six before clicking. Hours and
     * minutes are zeroed, so setTimer(2, 1), for example, means a 2 s timer with a 1 s interval.
     */
    void setTimer(int seconds, int intervalSeconds) {
        MainService.timerHours = MainService.timerMinutes = 0;
        MainService.timerSeconds = seconds;
        MainService.timerHoursInter = MainService.timerMinutesInter = 0;
        MainService.timerSecondsInter = intervalSeconds;
    }

    @Test
    public void timerNeedsAConnectedBandAndAValidTime() {
        start();
        click(R.id.timer_button);
        assertTrue(toasted(R.string.timer_no_connect));
        assertFalse(MainService.bandManager.timerRunning);

        // With a band connected, a zero duration and then a duration below the interval (5 s
        // against 6 s) are each refused with their own toast.
        startConnected();
        setTimer(0, 0);
        click(R.id.timer_button);
        assertTrue(toasted(R.string.timer_time_0));
        setTimer(5, 6);
        click(R.id.timer_button);
        assertTrue(toasted(R.string.timer_time_less_inter));
        assertFalse(MainService.bandManager.timerRunning);
        assertNull(MainService.timer);
    }

    @Test
    public void timerCountsDownVibratesEachIntervalAndAtItsEnd() throws InterruptedException {
        BandStandIn band = startConnected();
        setTimer(2, 1);
        click(R.id.timer_button);
        assertTrue(MainService.bandManager.timerRunning);
        // Real sleeps are used, so the counts follow wall-clock time: at 0.3 s the display shows 1
        // or 2 s left, by 1.3 s the 1 s interval has vibrated once, and by 2.3 s the end has
        // vibrated a second time.
        Thread.sleep(300);
        idle(0);
        assertTrue(text(R.id.timer_state).matches("00:00:0[12]"));
        assertEquals(0, band.vibrations);
        Thread.sleep(1000);
        assertEquals(1, band.vibrations);
        Thread.sleep(1000);
        idle(0);
        assertEquals(2, band.vibrations);
        assertFalse(MainService.bandManager.timerRunning);
        assertEquals(string(R.string.timer_state_off), text(R.id.timer_state));
    }

    @Test
    public void timerButtonCancelsARunningTimer() {
        BandStandIn band = startConnected();
        setTimer(30, 10);
        click(R.id.timer_button);
        // The second click cancels the timer; across both clicks the band sees exactly one vibrate
        // write.
        click(R.id.timer_button);
        assertFalse(MainService.bandManager.timerRunning);
        assertEquals(1, band.vibrations);
        assertEquals(string(R.string.timer_state_off), text(R.id.timer_state));
    }

    @Test
    public void alarmTicksWhileTheTimerRunsAndStopsAfter() {
        BandStandIn band = startConnected();
        // 5490 s is 1 h 31 min 30 s, hence the 01:31:29 or 01:31:30 that the first tick shows. The
        // in-process timer is cancelled below so that only the alarm path runs, and the first
        // alarm is due at least 1 s after the click.
        setTimer(5490, 30);
        long started = System.currentTimeMillis();
        click(R.id.timer_button);
        MainService.timer.cancel();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= started + 1000);
        assertEquals(TimerBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // getNextScheduledAlarm removed that alarm from the shadow's list, so the one that appears
        // next comes from the receiver.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        new TimerBroadcastReceiver().onReceive(app, new Intent());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(text(R.id.timer_state).matches("01:31:(29|30)"));
        assertEquals(0, band.vibrations);

        // Moving the start 30 s back makes one 30 s interval look elapsed, so this tick vibrates.
        MainService.bandManager.timerStartTime -= 30000;
        new TimerBroadcastReceiver().onReceive(app, new Intent());
        assertEquals(1, band.vibrations);

        MainService.bandManager.timerEndTime = System.currentTimeMillis();
        new TimerBroadcastReceiver().onReceive(app, new Intent());
        assertFalse(MainService.bandManager.timerRunning);
        assertEquals(2, band.vibrations);
        idle(0);
        assertEquals(string(R.string.timer_state_off), text(R.id.timer_state));

        // A tick that arrives after the timer has stopped schedules nothing and cancels the
        // pending intent.
        new TimerBroadcastReceiver().onReceive(app, new Intent());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }
}
