package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import selnelix.miband2funcbutton.AppHarness;
import selnelix.miband2funcbutton.MainService;
import selnelix.miband2funcbutton.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PressesTest extends AppHarness {
    /** Each function sends its broadcast, so the tests see which press ran. */
    void broadcastFunctions() {
        // Function 4 sends a broadcast named after the press slot, such as mb2_tap1 for the first,
        // as eachFunctionDoesItsAction shows; toasts are turned off.
        prefs().edit().putInt("func", 4).putInt("func2", 4).putInt("func3", 4).putInt("func4", 4)
                .putInt("vibration4", 5).putBoolean("toasts_show", false).commit();
    }

    /**
     * Walks every broadcast sent so far, in order, so a repeated action appears once per run.
     */
    List<String> sent(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) actions.add(intent.getAction());
        return actions;
    }

    void press(int n) {
        band.press(n);
        // 1200 ms covers the wait before a press is acted on;
        // newMethodCountsNotifiedPressesWithinTheDelay shows that 900 ms is too short and 1100 ms
        // is enough.
        idle(1200);
    }

    @Test
    public void oldMethodRunsTheFunctionOfEachPressCountAndOfTheLiftedWrist() {
        broadcastFunctions();
        startConnected();
        idle(1200);
        assertTrue(sent("mb2_tap").isEmpty());
        press(1);
        press(2);
        // One, two and five presses run the first, second and third functions, and the band
        // vibrates once for each.
        press(5);
        assertEquals(3, band.vibrations);
        // A press within 100 ms of a lift runs the fourth function; after 5 s, the next single
        // press runs the first function again.
        band.liftWrist();
        idle(100);
        press(1);
        assertEquals(4, band.vibrations);
        idle(5000);
        press(1);
        assertEquals("[mb2_tap1, mb2_tap2, mb2_tap3, mb2_tap4, mb2_tap1]", sent("mb2_tap").toString());
        // the lifted wrist is not a press, so the trial counts only the four presses
        assertEquals(4, prefs().getInt("version", 0));
    }

    @Test
    public void newMethodCountsNotifiedPressesWithinTheDelay() {
        broadcastFunctions();
        prefs().edit().putBoolean("use_new_method", true).commit();
        startConnected();
        assertTrue(band.pressNotifying);
        band.press(2);
        // The two notified presses are counted together and are not yet acted on at 900 ms; by
        // 1100 ms they run the second function.
        idle(900);
        assertTrue(sent("mb2_tap").isEmpty());
        idle(200);
        band.press(1);
        idle(1100);
        assertEquals("[mb2_tap2, mb2_tap1]", sent("mb2_tap").toString());
    }

    @Test
    public void aPressThatTheLiftedWristCancelsLeavesLaterPressesWorking() {
        broadcastFunctions();
        startConnected();
        idle(1200);
        band.press(1);
        // A lift 200 ms after a press turns that press into the fourth function, and a press 5.2 s
        // later still runs the first.
        idle(200);
        band.liftWrist();
        idle(5200);
        press(1);
        assertEquals("[mb2_tap4, mb2_tap1]", sent("mb2_tap").toString());
    }

    @Test
    public void theWakeLockIsHeldOnlyWhileAPressIsPending() {
        startConnected();
        idle(1200);
        // The wake lock is taken when a press arrives and released by the disconnect button.
        assertFalse(MainService.bandManager.wakeLock.isHeld());
        band.press(1);
        idle(200);
        assertTrue(MainService.bandManager.wakeLock.isHeld());
        click(R.id.disconnect);
        assertFalse(MainService.bandManager.wakeLock.isHeld());
    }

    int singlePressWith(int function) {
        // Sets the static first-slot function directly and returns how many vibrate writes that
        // one press caused.
        MainService.buttonFunc1 = function;
        int before = band.vibrations;
        press(1);
        return band.vibrations - before;
    }

    List<Integer> mediaKeys() {
        List<Integer> keys = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
                keys.add(((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        return keys;
    }

    Intent lastMediaKey() {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) last = intent;
        return last;
    }

    @Test
    public void eachFunctionDoesItsAction() {
        startConnected();
        idle(1200);
        // Function 0 vibrates once and toasts single_tap; function 1 vibrates twice.
        assertEquals(1, singlePressWith(0));
        assertEquals(app.getString(R.string.single_tap), toast());
        assertEquals(2, singlePressWith(1));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Without registered media info, the shadow player cannot use the default alarm URI.
        // Function 2 starts that sound, and a second press stops it and drops the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        singlePressWith(2);
        assertTrue(MainService.actionHandler.mediaPlayer.isPlaying());
        singlePressWith(2);
        assertNull(MainService.actionHandler.mediaPlayer);

        singlePressWith(3);
        // Function 3 runs the phone's own vibrator for 1000 ms; function 4 sends a broadcast.
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        singlePressWith(4);
        assertTrue(sent("mb2_tap").contains("mb2_tap1"));

        int[] keys = {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        // Functions 5, 6 and 7 send next, previous and play/pause; the last broadcast of each is
        // the key-up, with no target package.
        for (int i = 0; i < 3; i++) {
            singlePressWith(5 + i);
            KeyEvent key = lastMediaKey().getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(keys[i], key.getKeyCode());
            assertEquals(KeyEvent.ACTION_UP, key.getAction());
            assertNull(lastMediaKey().getPackage());
        }

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        // Functions 8 and 9 raise and lower the music volume by one step.
        singlePressWith(8);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        singlePressWith(9);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void mediaKeysGoToTheChosenPlayerStartedFirst() {
        ComponentName main = installPlayer();
        prefs().edit().putString("custom_player_package", main.getPackageName()).putBoolean("run_custom_player", true).commit();
        startConnected();
        idle(1200);
        // Cleared so that the next started activity is the one this press launches: function 7
        // starts the chosen player's component and addresses the key to its package.
        shadowOf(app).clearNextStartedActivities();
        singlePressWith(7);
        assertEquals(main.getPackageName(), lastMediaKey().getPackage());
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void duringACallPressesRunTheCallAction() {
        startConnected();
        idle(1200);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone is ringing, one, two and three presses end, answer and mute the call,
        // the ringer ends in vibrate mode, and no media-next key goes out.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        press(1);
        press(2);
        press(3);
        assertEquals("[mb2_end_call, mb2_answer_call, mb2_mute_call]", sent("mb2_").toString());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(mediaKeys().contains(KeyEvent.KEYCODE_MEDIA_NEXT));

        // Once the call state is idle again, the same single press sends media next.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        press(1);
        assertTrue(mediaKeys().contains(KeyEvent.KEYCODE_MEDIA_NEXT));
    }

    @Test
    public void trialCountsUsesUntilItsLimitAndTheFullVersionIsNeverCounted() {
        broadcastFunctions();
        // Starting one short of the limit, the first press reaches the limit and runs; the next
        // only toasts trial and vibrates, sending no broadcast.
        prefs().edit().putInt("version", Defaults.trialLimit - 1).commit();
        startConnected();
        idle(1200);
        press(1);
        assertEquals(Defaults.trialLimit, prefs().getInt("version", 0));
        press(1);
        assertTrue(toasted(R.string.trial));
        assertEquals(2, band.vibrations);
        assertEquals(1, sent("mb2_tap").size());

        // With MainService.vibrationFrequencyHigh set, a press runs again without raising the
        // count.
        MainService.vibrationFrequencyHigh = true;
        press(1);
        assertEquals(Defaults.trialLimit, prefs().getInt("version", 0));
        assertEquals(2, sent("mb2_tap").size());
    }
}
