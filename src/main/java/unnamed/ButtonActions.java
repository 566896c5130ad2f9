/*
 * Turns a band button event into a phone action. performAction first maps the tap count and the
 * global callsAction setting to ending, answering or muting an active call. Only when no call was
 * handled does it run the chosen buttonFunc: alerting the band, toggling an alarm sound,
 * vibrating, sending a broadcast, or sending media keys and volume steps. Call handling sends
 * broadcasts and, on background threads, media-button events and reflective calls to the internal
 * telephony object. The mediaPlayer field lives across calls, so a later press can stop the sound
 * an earlier one started.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import selnelix.miband2funcbutton.MainService;
import selnelix.miband2funcbutton.R;

public class ButtonActions {
    Context context;
    TelephonyManager telephonyManager;
    /**
     * Player for the alarm sound of buttonFunc 2. It is kept across calls so the next press can
     * stop it, and set to null after it is stopped or fails to prepare.
     */
    MediaPlayer mediaPlayer;

    public ButtonActions(Context context)
    {
        this.context = context;
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }


    /**
     * Sends a press and a release of the given key as two ordered ACTION_MEDIA_BUTTON broadcasts.
     * When a custom player package is set, the broadcast goes only to that package, and if
     * runCustomPlayer is on and that process is not running, its launch activity is started first.
     */
    void sendMediaKey(int code)
    {
        boolean customPlayerRunning = false;
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        // The custom player is used only when its package differs from the value in Defaults.
        if (!MainService.customPlayerPackage.equals(Defaults.customPlayerPackage)) {
            //Launch the custom player first if it isn't running yet
            if (MainService.runCustomPlayer) {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
                // Matches on process name, so a player whose process name differs from its package
                // name counts as not running.
                for (int i = 0; i < procInfos.size(); i++) {
                    if (procInfos.get(i).processName.equals(MainService.customPlayerPackage)) {
                        customPlayerRunning = true;
                        break;
                    }
                }

                if (!customPlayerRunning) {
                    PackageManager pm = context.getPackageManager();
                    Intent customIntent = pm.getLaunchIntentForPackage(MainService.customPlayerPackage);
                    if (customIntent != null) {
                        context.startActivity(customIntent);
                    }

                    // Waits two seconds after the launch so the player can start before the key
                    // events arrive; the calling thread is blocked meanwhile.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }
            }

            intent.setPackage(MainService.customPlayerPackage);
        }

        // Locking on this keeps the down and up events of concurrent calls from interleaving.
        synchronized (this) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            // The same intent is reused, and putExtra replaces the key event, so the second
            // broadcast carries only ACTION_UP.
            intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.sendOrderedBroadcast(intent, null);
            event = new KeyEvent(KeyEvent.ACTION_UP, code);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.sendOrderedBroadcast(intent, null);
        }
    }

    /**
     * Handles one button event. A tapCount of 1 to 3 picks a call action from callsAction; any
     * other count is treated as a wrist lift with no call action. For example, callsAction 4 ends
     * a call on one tap, mutes on two and answers on three. If a call action reports handled,
     * buttonFunc is skipped.
     */
    void performAction(int buttonFunc, int tapCount)
    {
        boolean callHandled = false;
        String title = null;

        if (tapCount == 1) {
            title = context.getResources().getString(R.string.single_tap);

            // Each callsAction value from 1 to 6 assigns end, answer and mute to single, double
            // and triple tap in a different order; any other value leaves calls alone.
            switch(MainService.callsAction)
            {
                case 1:
                case 4:
                    callHandled = endCall();
                    break;
                case 2:
                case 3:
                    callHandled = answerCall();
                    break;
                case 5:
                case 6:
                    callHandled = muteCall();
                    break;
            }
        }
        else if (tapCount == 2) {
            title = context.getResources().getString(R.string.double_tap);

            switch(MainService.callsAction)
            {
                case 1:
                case 6:
                    callHandled = answerCall();
                    break;
                case 2:
                case 5:
                    callHandled = endCall();
                    break;
                case 3:
                case 4:
                    callHandled = muteCall();
                    break;
            }
        }
        else if (tapCount == 3) {
            title = context.getResources().getString(R.string.triple_tap);

            switch(MainService.callsAction)
            {
                case 1:
                case 2:
                    callHandled = muteCall();
                    break;
                case 3:
                case 6:
                    callHandled = endCall();
                    break;
                case 4:
                case 5:
                    callHandled = answerCall();
                    break;
            }
        }
        else{
            title = context.getResources().getString(R.string.lift_wrist);
        }

        // Posting to the main looper lets the toast show even if this runs off the UI thread; the
        // title is copied into a final local because the anonymous Runnable needs it.
        if (MainService.showToasts) {
            final String label = title;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MessageUtil.show(context, label, Toast.LENGTH_SHORT);
                }
            });
        }

        // A non-idle call state consumes the press, so buttonFunc runs only when no call is
        // active.
        if (!callHandled) {
            if (buttonFunc == 1) {
                MainService.bandManager.alertBand();
            }
            else if (buttonFunc == 2) {
                // buttonFunc 2 toggles. A playing sound is stopped and released; otherwise the
                // default alarm sound, or the ringtone if no alarm is set, starts on the alarm
                // stream.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } else {
                    Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (alert == null) {
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }

                    if (alert != null) {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                        // Nothing plays when the alarm volume is zero.
                        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            mediaPlayer = new MediaPlayer();
                            try {
                                mediaPlayer.setDataSource(context, alert);
                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                    }
                }
            }
            else if (buttonFunc == 4) {
                // Broadcasts an action named after the tap count, for example mb2_tap2 for a
                // double tap.
                Intent pebbleIntent = new Intent("mb2_tap"+tapCount);
                context.sendBroadcast(pebbleIntent);
            }

            //Vibrate the phone
            if (buttonFunc == 3){
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
            }

            if (buttonFunc == 5) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
            else if (buttonFunc == 6) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
            else if (buttonFunc == 7) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            }
            else if (buttonFunc == 8) {
                // FLAG_SHOW_UI shows the system volume slider for each one-step change.
                AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
            else if (buttonFunc == 9) {
                AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * Returns true whenever the phone is not idle. It only switches the ringer to vibrate and
     * broadcasts mb2_mute_call.
     */
    boolean muteCall()
    {
        boolean handled = false;
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            handled = true;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

            Intent intent = new Intent("mb2_mute_call");
            context.sendBroadcast(intent);
        }
        return handled;
    }

    /**
     * Returns true as soon as the phone is not idle, before any attempt to end the call has run;
     * the attempts run on a new thread so the caller does not wait on them.
     */
    boolean endCall()
    {
        boolean handled = false;

        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            handled = true;

            Intent intent = new Intent("mb2_end_call");
            context.sendBroadcast(intent);

            // Three attempts run in order, and each failure is only printed: a headset-hook press
            // broadcast to receivers holding CALL_PRIVILEGED, the internal telephony object cast
            // to TelephonyControl, and a reflective endCall on that object's own class.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

                    try {
                        Method m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                        m.setAccessible(true);
                        TelephonyControl telephony = (TelephonyControl) m.invoke(telephonyManager);
                        telephony.silenceRinger();
                        telephony.endCall();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Looks up endCall on the object's runtime class, so this attempt does not
                    // depend on the TelephonyControl cast above.
                    try {
                        Class<?> c = Class.forName(telephonyManager.getClass().getName());
                        Method m = c.getDeclaredMethod("getITelephony");
                        m.setAccessible(true);
                        Object telephonyService = m.invoke(telephonyManager); // Get the internal telephony object
                        c = Class.forName(telephonyService.getClass().getName()); // Get its class
                        m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
                        m.invoke(telephonyService); // invoke endCall()
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        return handled;
    }

    /**
     * Like endCall, reports handled whenever the phone is not idle and does the work on a new
     * thread.
     */
    boolean answerCall()
    {
        boolean handled = false;
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            handled = true;

            Intent intent = new Intent("mb2_answer_call");
            context.sendBroadcast(intent);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // First tries an input keyevent shell command for the headset hook; only if
                    // starting it throws IOException are the privileged down and up broadcasts
                    // sent instead.
                    try {
                        Runtime.getRuntime().exec("input keyevent "+Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                    }
                    catch (IOException ioException)
                    {
                        Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                        Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        context.sendOrderedBroadcast(downIntent, "android.permission.CALL_PRIVILEGED");
                        context.sendOrderedBroadcast(upIntent, "android.permission.CALL_PRIVILEGED");

                    }

                    // This unrestricted up event is sent after either path above.
                    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    context.sendOrderedBroadcast(buttonUp, null);

                    // Finally silences the ringer and answers through the internal telephony
                    // object; any failure is only printed.
                    try {
                        Method m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                        m.setAccessible(true);
                        TelephonyControl telephony = (TelephonyControl) m.invoke(telephonyManager); // Get the internal telephony object
                        telephony.silenceRinger();
                        telephony.answerRingingCall();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        return handled;
    }
}
