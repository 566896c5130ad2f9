package selnelix.miband2funcbutton;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.BillingStandIn;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts the app as the phone would and prints what its main screen shows. Robolectric is the
 * host: it launches MainActivity, then creates MainService from the intent that MainActivity
 * started. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The phone's store answers the app's billing bind; here its stand-in does, unpaid.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BillingStandIn.BIND, new ComponentName("com.android.vending", "BillingService"), new BillingStandIn());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // getNextStartedService removes and returns the intent that MainActivity passed to
        // startService, and gives null if the activity started none.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        // create() and then startCommand(flags 0, startId 1) follow the order the system uses for
        // a started service, and the service gets the activity's own intent.
        Robolectric.buildService(MainService.class, serviceIntent).create().startCommand(0, 1);
        // Runs the tasks posted to the main looper so the views show what the service has
        // reported.
        idleMainLooper();

        System.out.println("Connection: " + text(activity, R.id.connection_state));
        System.out.println("Timer:      " + text(activity, R.id.timer_state));
        System.out.println("Address:    " + text(activity, R.id.address));
        int[] spinners = {R.id.func_spinner, R.id.func_spinner2, R.id.func_spinner3, R.id.func_spinner4, R.id.calls_action};
        for (int id : spinners) {
            Spinner spinner = (Spinner) activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + spinner.getSelectedItem());
        }
        int[] switches = {R.id.toasts_show, R.id.use_new_method, R.id.service, R.id.headset_autorun_connect,
                R.id.headset_autorun_disconnect, R.id.call_autorun_connect, R.id.startup_connect,
                R.id.startup_app_connect, R.id.bluetooth_on_connect, R.id.auth_fix, R.id.run_custom_player};
        for (int id : switches) {
            SwitchCompat view = (SwitchCompat) activity.findViewById(id);
            System.out.println((view.isChecked() ? "[on]  " : "[off] ") + view.getText());
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
