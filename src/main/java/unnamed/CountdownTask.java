/*
 * Runs on each timer tick while the band timer is on. It cancels itself once the timer stops and
 * ends the timer when its end time passes. Otherwise it posts the remaining time as hh:mm:ss to
 * the shared text view on the main thread, and vibrates the band when the next interval boundary
 * is reached.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

import selnelix.miband2funcbutton.MainService;

public class CountdownTask extends TimerTask {
    @Override
    public void run() {
        if (!MainService.bandManager.timerRunning) {
            cancel();
            return;
        }

        final long currentTime = System.currentTimeMillis();

        if (currentTime >= MainService.bandManager.timerEndTime) {
            MainService.bandManager.cancelTimer();
            return;
        }

        // Example: 3725000 ms left gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown
        // as 01:02:05.
        final int countdownSeconds = (int)((MainService.bandManager.timerEndTime - currentTime)/1000);
        final int hours = countdownSeconds/3600;
        final int mins = (countdownSeconds - hours * 60 * 60)/60;
        final int secs = countdownSeconds - hours * 60 * 60 - mins * 60;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MainService.timerStateTextView != null) {
                    MainService.timerStateTextView.setText(String.format("%02d:%02d:%02d", hours, mins, secs));
                }
            }
        });

        // timerRound counts the boundaries already signalled. Only one is handled per tick, so a
        // late tick catches up over later runs.
        if (currentTime >= (MainService.bandManager.timerStartTime + MainService.bandManager.timerRound * MainService.timerInterval)) {
            MainService.bandManager.timerRound++;
            MainService.bandManager.performVibratePattern(MainService.timerVibrationDelay);
        }
    }
}
