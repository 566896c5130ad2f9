package selnelix.miband2funcbutton;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import unnamed.BandStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone does (the main screen, then the service from the intent that it
 * started) on a clean slate: the app keeps its state in static fields, which outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    public ServiceController<MainService> service;
    public BandStandIn band;

    @Before
    public void cleanSlate() {
        MainService.appContext = null;
        MainActivity.initReceiverIntent = null;
        MainService.phoneStateListener = null;
        MainService.headsetReceiver = null;
        if (MainService.timer != null) MainService.timer.cancel();
        MainService.timer = null;
        if (MainService.addressPollTimer != null) MainService.addressPollTimer.cancel();
        MainService.addressPollTimer = null;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopTimers() {
        cleanSlate();
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("a", 0);
    }

    /** Opens the main screen and creates the service that it starts, as the phone would. */
    public MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        idle(0);
        return activity;
    }

    /** Starts the app with the band's address saved, then presses Connect. */
    public BandStandIn startConnected() {
        prefs().edit().putString("address", ADDRESS).commit();
        start();
        band = new BandStandIn(ADDRESS, 55);
        click(R.id.connect);
        return band;
    }

    /** Installs a player app with a launcher activity, as the phone would have it. */
    public ComponentName installPlayer() {
        PackageInfo player = new PackageInfo();
        player.packageName = "org.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = "Player";
        shadowOf(app.getPackageManager()).installPackage(player);
        ComponentName main = new ComponentName(player.packageName, player.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    /** Lets the main looper run for ms of the app's time. */
    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public boolean toasted(int id) {
        return ShadowToast.showedToast(string(id));
    }

    public String text(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    public String string(int id) {
        return app.getString(id);
    }
}
