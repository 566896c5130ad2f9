/*
 * Checks that each setting on the main screen shows its stored value and writes a change back to
 * the preferences. Where the service reads a setting, the change must also reach the service's
 * static fields. Switches flip booleans, spinners store a value mapped from their position, and
 * number pickers store their number. Stored values must come back after a restart, with defaults
 * for keys not set. Help hints, the menu, the player chooser and the back key are checked as well.
 */
package selnelix.miband2funcbutton;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Locale;

import unnamed.Defaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppHarness {
    @Test
    public void switchesShowAndSaveTheirValues() {
        // ids and keys are parallel arrays: each switch writes the key at the same index.
        int[] ids = {R.id.toasts_show, R.id.use_new_method, R.id.service, R.id.headset_autorun_connect,
                R.id.headset_autorun_disconnect, R.id.call_autorun_connect, R.id.startup_connect,
                R.id.startup_app_connect, R.id.bluetooth_on_connect, R.id.auth_fix, R.id.run_custom_player};
        String[] keys = {"toasts_show", "use_new_method", "use_service", "headset_autorun_connect",
                "headset_autorun_disconnect", "call_autorun_connect", "startup_connect",
                "startup_app_connect", "bluetooth_on_connect", "auth_fix", "run_custom_player"};
        // Every key starts true except startup_app_connect, so the clicks turn the others off and
        // that one on.
        for (String key : keys) prefs().edit().putBoolean(key, !key.equals("startup_app_connect")).commit();
        startConnected();
        for (int i = 0; i < ids.length; i++) {
            SwitchCompat view = (SwitchCompat) activity.findViewById(ids[i]);
            boolean saved = prefs().getBoolean(keys[i], false);
            assertEquals(keys[i], saved, view.isChecked());
            // A click flips the switch, which must store the opposite of the saved value.
            view.performClick();
            idle(0);
            assertEquals(keys[i], !saved, prefs().getBoolean(keys[i], saved));
        }
        // use_new_method off again: the live connection was dropped and the old-method rows show
        assertTrue(toasted(R.string.disconnected));
        assertEquals(MainService.bandManager.stateDisconnected, MainService.bandManager.connectionState);
        int[] oldMethodRows = {R.id.ping, R.id.ping_header, R.id.delay_lift_wrist, R.id.delay_lift_wrist_header,
                R.id.ping_spinner, R.id.ping_spinner_header, R.id.view5, R.id.view8, R.id.view9, R.id.view19,
                R.id.func_spinner4, R.id.func_spinner4_header, R.id.vibration_spinner4, R.id.vibration_spinner4_header};
        for (int id : oldMethodRows) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // Turning use_new_method back on hides the same rows at once, with no looper idling.
        activity.findViewById(R.id.use_new_method).performClick();
        for (int id : oldMethodRows) assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }

    @Test
    public void spinnersShowAndSaveTheirValuesWithTheirMapping() {
        // A stored delay of 1500 and vibration_delay of 300 must select positions 3 and 2, so
        // stored values are mapped back to positions.
        prefs().edit().putInt("delay", 1500).putInt("vibration_delay", 300).commit();
        start();
        idle(100);
        assertEquals(3, ((Spinner) activity.findViewById(R.id.delay_spinner)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.vibration_delay)).getSelectedItemPosition());
        // Selecting the stored positions at start writes nothing new: delay keeps 1500 and func
        // stays unset.
        assertEquals(1500, prefs().getInt("delay", 0));
        assertFalse(prefs().contains("func"));

        int[] ids = {R.id.calls_action, R.id.func_spinner, R.id.func_spinner2, R.id.func_spinner3, R.id.func_spinner4,
                R.id.vibration_spinner, R.id.vibration_spinner2, R.id.vibration_spinner3, R.id.vibration_spinner4,
                R.id.timer_vibration_end_spinner, R.id.timer_vibration_delay_spinner, R.id.ping_spinner,
                R.id.delay_spinner, R.id.delay_lift_wrist, R.id.vibration_delay};
        String[] keys = {"calls_action", "func", "func2", "func3", "func4", "vibration", "vibration2", "vibration3",
                "vibration4", "timer_vibration_end", "timer_vibration_delay", "ping", "delay", "delay_lift_wrist", "vibration_delay"};
        // Position 4 stores 4 for the action, vibration and ping spinners, but 2000, 4000 and 500
        // for the last three, whose positions map to other values.
        int[] stored = {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2000, 4000, 500};
        for (int i = 0; i < ids.length; i++) {
            ((Spinner) activity.findViewById(ids[i])).setSelection(4);
            // Each change is idled before reading it back, so a listener posted to the looper has
            // run.
            idle(100);
            assertEquals(keys[i], stored[i], prefs().getInt(keys[i], -1));
        }
        // The service's fields follow: ping position 4 gives dataRequestDelay 4, and delay
        // position 4 gives actionDelay 2000.
        assertEquals(4, MainService.dataRequestDelay);
        assertEquals(2000, MainService.actionDelay);
    }

    @Test
    public void timerPickersShowTwoDigitsAndSaveEachChange() {
        start();
        int[] ids = {R.id.timer_hours, R.id.timer_minutes, R.id.timer_seconds, R.id.timer_hours_inter, R.id.timer_minutes_inter, R.id.timer_seconds_inter};
        String[] keys = {"timer_hours", "timer_minutes", "timer_seconds", "timer_hours_inter", "timer_minutes_inter", "timer_seconds_inter"};
        for (int i = 0; i < ids.length; i++) {
            NumberPicker picker = (NumberPicker) activity.findViewById(ids[i]);
            assertEquals(0, picker.getMinValue());
            // The hours pickers, at indexes 0 and 3, run from 0 to 24; minutes and seconds run
            // from 0 to 59.
            assertEquals(i % 3 == 0 ? 24 : 59, picker.getMaxValue());
            // Calling the picker's internal setter with its notify flag true fires the change
            // listener, which a plain setValue does not.
            ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                    ClassParameter.from(int.class, 7), ClassParameter.from(boolean.class, true));
            assertEquals(keys[i], 7, prefs().getInt(keys[i], -1));
        }
        NumberPicker minutes = (NumberPicker) activity.findViewById(R.id.timer_minutes);
        // The picker's formatter pads to two digits, so 7 shows as 07.
        assertEquals("07", findEditText(minutes).getText().toString());
    }

    /**
     * Returns the first EditText child, the picker's text field, or null when there is none.
     */
    static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof EditText) return (EditText) group.getChildAt(i);
        return null;
    }

    @Test
    public void savedSettingsComeBackAfterARestartWithDefaultsForTheRest() {
        // Stored func 12 must come back as buttonFunc1 9 while func2 8 stays 8, so not every
        // stored value is used as it is.
        prefs().edit().putInt("func", 12).putInt("func2", 8).putInt("ping", 4).putInt("delay", 0)
                .putBoolean("toasts_show", false).putString("address", ADDRESS).commit();
        start();
        assertEquals(9, MainService.buttonFunc1);
        assertEquals(8, MainService.buttonFunc2);
        assertEquals(4, MainService.dataRequestDelay);
        assertEquals(0, MainService.actionDelay);
        assertFalse(MainService.showToasts);
        assertEquals(ADDRESS, MainService.address);
        // Keys that were not stored fall back to the Defaults values, and use_service defaults to
        // on.
        assertEquals(Defaults.vibrationDelay, MainService.vibrationDelay);
        assertEquals(Defaults.delayLiftWrist, MainService.delayLiftWrist);
        assertEquals(Defaults.timerMinutes, MainService.timerMinutes);
        assertEquals(Defaults.timerVibrationEnd, MainService.timerVibrationEnd);
        assertTrue(MainService.useService);
    }

    @Test
    public void hintsOpenTheirHelpAndTheMenuOpensThePrivacyPolicy() {
        start();
        // Three dialogs: the address hint, the second hint, and the address hint again under a
        // Russian locale.
        String[] layouts = new String[3];
        Locale locale = Locale.getDefault();
        try {
            int[] hints = {R.id.mac_hint, R.id.tasker_hint, R.id.mac_hint};
            for (int i = 0; i < 3; i++) {
                // The third click runs under a Russian locale, so the same hint must show its
                // translated text. The old locale is restored in finally for later tests.
                if (i == 2) Locale.setDefault(new Locale("ru"));
                click(hints[i]);
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // The dialog's first content child holds the hint text.
                layouts[i] = ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
            }
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(layouts[0].contains("FF:FF:FF:FF:FF:FF"));
        // The second hint lists broadcast names, among them the disconnect action tested with the
        // connection.
        assertTrue(layouts[1].contains("mb2_tap1") && layouts[1].contains("mb2fb_disconnect"));
        assertTrue(layouts[2].contains("Адрес"));

        // The first menu item opens the privacy policy page with ACTION_VIEW.
        shadowOf(activity).clickMenuItem(R.id.item1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://developer.example/mbm/privacy/"), browser.getData());
    }

    @Test
    public void choosingAPlayerSavesAndShowsIt() {
        ComponentName player = installPlayer();
        start();
        click(R.id.choose_app);
        // Pressing Choose only starts the chooser; Robolectric does not launch it, so the test
        // builds one itself.
        assertEquals(ChooseAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ChooseAppActivity chooser = Robolectric.buildActivity(ChooseAppActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // The position is found by package name, since the list may hold other launchable apps
        // besides the player.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (((unnamed.AppInfo) list.getItemAtPosition(i)).packageName.equals(player.getPackageName())) position = i;
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("Player", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
        // Tapping the row saves the package, sets the service field and updates the main screen's
        // label, which exists because the main activity is alive.
        shadowOf(list).performItemClick(position);
        assertEquals(player.getPackageName(), prefs().getString("custom_player_package", null));
        assertEquals(player.getPackageName(), MainService.customPlayerPackage);
        assertEquals("Player", text(R.id.custom_player_name));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void backMovesTheAppToTheBackground() {
        start();
        activity.onBackPressed();
        // Back must not finish the activity, so the app stays alive in the background.
        assertFalse(activity.isFinishing());
    }
}
