package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

import selnelix.miband2funcbutton.MainService;

public class CountdownTask extends TimerTask {
    @Override
    public void run() {
        if (!MainService.bandManager.countdownRunning) {
            cancel();
            return;
        }

        final long currentTime = System.currentTimeMillis();

        if (currentTime >= MainService.bandManager.countdownEndMillis) {
            MainService.bandManager.finishCountdown();
            return;
        }

        final int countdownSeconds = (int)((MainService.bandManager.countdownEndMillis - currentTime)/1000);
        final int hours = countdownSeconds/3600;
        final int mins = (countdownSeconds - hours * 60 * 60)/60;
        final int secs = countdownSeconds - hours * 60 * 60 - mins * 60;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (MainService.statusTextView != null) {
                    MainService.statusTextView.setText(String.format("%02d:%02d:%02d", hours, mins, secs));
                }
            }
        });

        if (currentTime >= (MainService.bandManager.countdownStartMillis + MainService.bandManager.vibrationCount * MainService.vibrationLevel)) {
            MainService.bandManager.vibrationCount++;
            MainService.bandManager.vibrate(MainService.timerVibrationDelay);
        }
    }
}
