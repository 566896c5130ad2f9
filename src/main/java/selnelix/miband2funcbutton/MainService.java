/*
 * Runs as a started service that loads saved settings into static fields, creates the band
 * connection and button-action handler, and registers receivers that turn headset, phone-state,
 * Bluetooth-adapter and app-defined broadcasts into connect, disconnect, timer, foreground and
 * address-lookup calls. onCreate fixes the order: receivers and the billing binding first, then
 * settings, then managers, then the optional foreground notification, and last a broadcast saying
 * initialization is done. Because receivers exist before the managers, several of them check
 * bandManager for null. onStartCommand connects only on a start carrying the startup extra, and
 * onDestroy releases receivers, the billing binding and the address-poll timer.
 */
package selnelix.miband2funcbutton;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import unnamed.ButtonActions;
import unnamed.FullVersionUnlock;
import unnamed.Defaults;
import unnamed.AddressPollTask;
import unnamed.BandConnection;
import unnamed.CallStateListener;
import unnamed.MessageUtil;

/**
 * Foreground service that keeps the settings, the band connection and the UI hooks in static
 * fields, so other classes read them without a binding. Receivers are registered once, guarded by
 * their static fields, and unregistered when the service is destroyed.
 */
public class MainService extends Service {
    public static int dataRequestDelay;
    /**
     * One action index per band button slot, read in loadSettings, where values above 9 are cut
     * down to 9.
     */
    public static int buttonFunc1, buttonFunc2, buttonFunc3, buttonFunc4;
    public static int vibration1, vibration2, vibration3, vibration4;
    public static int callsAction;
    public static boolean showToasts;
    public static boolean runCustomPlayer, authFix, useService;
    static boolean headsetAutorunConnect, headsetAutorunDisconnect;
    static boolean bluetoothOnConnect;
    public static boolean callAutorunConnect;
    static boolean startupConnect, startupAppConnect;
    public static int savedVersion;
    public static int actionDelay, delayLiftWrist, vibrationDelay;
    public static int timerHours, timerMinutes, timerSeconds, timerHoursInter, timerMinutesInter, timerSecondsInter;
    public static int timerVibrationEnd, timerVibrationDelay;
    /**
     * The store that loadSettings reads every setting from and that fetchAddress writes a newly
     * found address into.
     */
    public static SharedPreferences preferences;
    public static boolean useNewMethod, vibrationFrequencyHigh;
    public static String address;
    public static String customPlayerPackage;
    public static BandConnection bandManager;
    public static ButtonActions actionHandler;
    public static Timer timer;
    public static int timerInterval;
    /**
     * Created lazily by startAddressPoll and cancelled and cleared in onDestroy.
     */
    static Timer addressPollTimer;
    /**
     * Each field holds what registerReceiver returned: the current sticky Intent for the filter,
     * or null. It never holds the receiver itself. onDestroy clears them with the receivers.
     */
    static Intent headsetReceiver, phoneStateReceiver, connectReceiver, disconnectReceiver, foregroundReceiver, stopForegroundReceiver, timerToggleReceiver, getAddressReceiver, bluetoothStateReceiver;
    /**
     * Created on the first phone-state broadcast and not cleared by onDestroy, so the shown code
     * assigns it at most once per process.
     */
    static CallStateListener phoneStateListener;
    /**
     * fetchAddress checks this for null before writing a found address into it.
     */
    static EditText addressEditText;
    public static TextView timerStateTextView;
    static TextView customPlayerNameTextView;
    public static Button buyFullButton;
    /**
     * Passed to startForeground, which needs a non-zero id; the same id lets a later
     * startForeground call replace the shown notification.
     */
    public static int notificationId = 1;
    /**
     * Set at the start of onCreate; the static buildNotification reads it, so it cannot run before
     * a service instance exists.
     */
    static Context appContext;
    /** Every receiver that this service registered, released in onDestroy. */
    final List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * The text chooses among connected, connecting and disconnected, but the icon and action label
     * only tell connected from anything else, so a connecting band shows the launcher icon and a
     * Connect action. Tapping opens MainActivity, while the action broadcasts to
     * NotificationReceiver, which toggles the connection. Needs appContext and bandManager to be
     * set.
     */
    public static Notification buildNotification() {
        Intent notificationIntent = new Intent(appContext, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and updates its extras
        // instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext);
        notificationBuilder.setContentTitle("Mi Band 2 Func Button");

        notificationBuilder.setContentIntent(contentIntent);
        Intent intent = new Intent(appContext, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (bandManager.connectionState == bandManager.stateConnected) {
            notificationBuilder.setContentText(appContext.getResources().getString(R.string.connected3));
        } else if (bandManager.connectionState == bandManager.stateConnecting) {
            notificationBuilder.setContentText(appContext.getResources().getString(R.string.connecting2));
        } else notificationBuilder.setContentText(appContext.getResources().getString(R.string.disconnected3));
        if (bandManager.connectionState == bandManager.stateConnected) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_connected);
            notificationBuilder.addAction(R.drawable.connect, appContext.getResources().getString(R.string.disconnect), pendingIntent);
        }
        else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.addAction(R.drawable.connect, appContext.getResources().getString(R.string.connect), pendingIntent);
        }
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        return notificationBuilder.build();
    }

    /**
     * Each setting falls back to its Defaults value when its key has never been stored.
     */
    void loadSettings() {
        preferences = getSharedPreferences("a", Context.MODE_PRIVATE);
        useNewMethod = preferences.getBoolean("use_new_method", Defaults.useNewMethod);
        // True only when the stored value is exactly 2; for example 1 or 3 both give false.
        vibrationFrequencyHigh = preferences.getInt("vibration_frequency", Defaults.vibrationFrequency) == 2;
        address = preferences.getString("address", Defaults.defaultAddress);
        // dataRequestDelay holds the "ping" preference, the index of the delay between data requests.
        dataRequestDelay = preferences.getInt("ping", Defaults.dataRequestDelay);
        // Only the upper bound is enforced: a stored 12 becomes 9, while lower values, negative
        // ones included, are kept as stored. The next three buttons follow the same rule.
        buttonFunc1 = preferences.getInt("func", Defaults.buttonFunc1);
        if (buttonFunc1 > 9)
            buttonFunc1 = 9;
        buttonFunc2 = preferences.getInt("func2", Defaults.buttonFunc2);
        if (buttonFunc2 > 9)
            buttonFunc2 = 9;
        buttonFunc3 = preferences.getInt("func3", Defaults.buttonFunc3);
        if (buttonFunc3 > 9)
            buttonFunc3 = 9;
        buttonFunc4 = preferences.getInt("func4", Defaults.buttonFunc4);
        if (buttonFunc4 > 9)
            buttonFunc4 = 9;
        vibration1 = preferences.getInt("vibration", Defaults.vibration1);
        vibration2 = preferences.getInt("vibration2", Defaults.vibration2);
        vibration3 = preferences.getInt("vibration3", Defaults.vibration3);
        vibration4 = preferences.getInt("vibration4", Defaults.vibration4);
        callsAction = preferences.getInt("calls_action", Defaults.callsAction);
        authFix = preferences.getBoolean("auth_fix", Defaults.authFix);
        runCustomPlayer = preferences.getBoolean("run_custom_player", Defaults.runCustomPlayer);
        useService = preferences.getBoolean("use_service", Defaults.useService);
        showToasts = preferences.getBoolean("toasts_show", Defaults.showToasts);
        headsetAutorunConnect = preferences.getBoolean("headset_autorun_connect", Defaults.headsetAutorunConnect);
        headsetAutorunDisconnect = preferences.getBoolean("headset_autorun_disconnect", Defaults.headsetAutorunDisconnect);
        bluetoothOnConnect = preferences.getBoolean("bluetooth_on_connect", Defaults.bluetoothOnConnect);
        callAutorunConnect = preferences.getBoolean("call_autorun_connect", Defaults.callAutorunConnect);
        startupConnect = preferences.getBoolean("startup_connect", Defaults.startupConnect);
        startupAppConnect = preferences.getBoolean("startup_app_connect", Defaults.startupAppConnect);
        vibrationDelay = preferences.getInt("vibration_delay", Defaults.vibrationDelay);
        actionDelay = preferences.getInt("delay", Defaults.actionDelay);
        delayLiftWrist = preferences.getInt("delay_lift_wrist", Defaults.delayLiftWrist);
        timerHours = preferences.getInt("timer_hours", Defaults.timerHours);
        timerMinutes = preferences.getInt("timer_minutes", Defaults.timerMinutes);
        timerSeconds = preferences.getInt("timer_seconds", Defaults.timerSeconds);
        timerHoursInter = preferences.getInt("timer_hours_inter", Defaults.timerHoursInter);
        timerMinutesInter = preferences.getInt("timer_minutes_inter", Defaults.timerMinutesInter);
        timerSecondsInter = preferences.getInt("timer_seconds_inter", Defaults.timerSecondsInter);
        timerVibrationEnd = preferences.getInt("timer_vibration_end", Defaults.timerVibrationEnd);
        timerVibrationDelay = preferences.getInt("timer_vibration_delay", Defaults.timerVibrationDelay);
        customPlayerPackage = preferences.getString("custom_player_package", Defaults.customPlayerPackage);
        savedVersion = preferences.getInt("version", Defaults.batteryLevel);
    }

    /**
     * Replaces both managers with fresh objects tied to this service and then resets the
     * connection state. It must run before buildNotification or any receiver that reads
     * bandManager without a null check, such as the headset or timer-toggle receiver.
     */
    void initManagers() {
        bandManager = new BandConnection(this);
        actionHandler = new ButtonActions(this);
        bandManager.resetState();
    }

    /***
     * Service receivers and billing binding
     */
    void registerHeadsetReceiver() {
            if (headsetReceiver == null) {
                headsetReceiver = registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        // ACTION_HEADSET_PLUG is sticky, so registering delivers the last plug
                        // state at once; returning here keeps that replay from connecting or
                        // disconnecting the band.
                        if (isInitialStickyBroadcast()) {
                            return;
                        }
                        if (i.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                            // The "state" extra is 0 when unplugged and 1 when plugged; a missing
                            // extra gives -1, which matches neither branch and is ignored.
                            int state = i.getIntExtra("state", -1);
                            if (state == 0) {
                                if (headsetAutorunDisconnect) {
                                    // Disconnects only a band that is not already disconnected, so
                                    // unplugging while idle shows no message.
                                    if (bandManager.connectionState != bandManager.stateDisconnected) {
                                        bandManager.disconnect();
                                        // The message is posted to the main looper and so runs
                                        // after onReceive has returned.
                                        Handler uiHandler = new Handler(Looper.getMainLooper());
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageUtil.show(bandManager.context, R.string.disconnected, Toast.LENGTH_SHORT);
                                            }
                                        });
                                    }
                                }
                            } else if (state == 1) {
                                if (headsetAutorunConnect) {
                                    // Any state other than connected, connecting included, gets a
                                    // connect call.
                                    if (bandManager.connectionState != bandManager.stateConnected) {
                                        bandManager.connect();
                                    }
                                }
                            }
                        }
                    }
                }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            }
    }

    /**
     * The broadcast is used only as a trigger: the first delivery creates the CallStateListener
     * and registers it with TelephonyManager for call-state changes, and later deliveries find the
     * field set and do nothing.
     */
    void registerPhoneStateReceiver() {
        if (phoneStateReceiver == null) {
            phoneStateReceiver = registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (phoneStateListener == null) {
                        try {
                            // The field is assigned before listen, so if listen throws, the
                            // exception is printed and no later broadcast retries.
                            phoneStateListener = new CallStateListener();
                            TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }
    }

    /**
     * Turning on connects only when bluetoothOnConnect is set and the band is fully disconnected;
     * turning off disconnects any band not already disconnected, whatever the settings.
     * Intermediate adapter states match neither branch.
     */
    void registerBluetoothReceiver() {
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = registerReceiver (new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (state == BluetoothAdapter.STATE_ON && bluetoothOnConnect) {
                            // bandManager can still be null here because onCreate registers this
                            // receiver before initManagers runs.
                            if (bandManager != null) {
                                if (bandManager.connectionState == bandManager.stateDisconnected)
                                    bandManager.connect();
                            }
                        } else if (state == BluetoothAdapter.STATE_OFF) {
                            if (bandManager != null) {
                                if (bandManager.connectionState != bandManager.stateDisconnected)
                                    bandManager.disconnect();
                            }
                        }
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    /**
     * Registers the app-defined control actions. Connect is sent to any band not connected,
     * connecting included, while disconnect applies only to a connected band, so it does not stop
     * a connection in progress; both need the adapter on.
     */
    void registerControlReceivers() {
        if (connectReceiver == null) {
            connectReceiver = registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (bandManager != null) {
                        if (bandManager.connectionState != bandManager.stateConnected && bandManager.bluetoothAdapter.isEnabled())
                            bandManager.connect();
                    }
                }
            }, new IntentFilter("mb2fb_connect"));
        }
        if (disconnectReceiver == null) {
            disconnectReceiver = registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (bandManager != null) {
                        if (bandManager.connectionState == bandManager.stateConnected && bandManager.bluetoothAdapter.isEnabled())
                            bandManager.disconnect();
                    }
                }
            }, new IntentFilter("mb2fb_disconnect"));
        }
        if (foregroundReceiver == null) {
            foregroundReceiver = registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    startForegroundNotification();
                }
            }, new IntentFilter("selnelix.miband2funcbutton.SetForeground"));
        }
        if (stopForegroundReceiver == null) {
            stopForegroundReceiver = registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    stopForeground(true);
                }
            }, new IntentFilter("selnelix.miband2funcbutton.StopForeground"));
        }
        if (timerToggleReceiver == null) {
            timerToggleReceiver = registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    // The timer is toggled only on a connected band; otherwise a short message is
                    // posted to the main thread.
                    if (bandManager.connectionState == bandManager.stateConnected) {
                        bandManager.toggleTimer();
                    } else {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MessageUtil.show(getApplicationContext(), R.string.timer_no_connect, Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }
            }, new IntentFilter("selnelix.miband2funcbutton.TimerToggle"));
        }
        if (getAddressReceiver == null) {
            getAddressReceiver = registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    fetchAddress();
                }
            }, new IntentFilter("selnelix.miband2funcbutton.GetAddress"));
        }
    }

    /**
     * Binds by explicit package to the store's in-app billing service;
     * FullVersionUnlock.serviceConnection receives the binder, and onDestroy unbinds the same
     * connection. BIND_AUTO_CREATE starts the remote service if it is not running.
     */
    void bindBillingService() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, FullVersionUnlock.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /***
     * Various Service Routines
     */
    void fetchAddress() {
        // Works only while the address still equals Defaults.defaultAddress, so a known address is
        // never replaced here. If findDeviceAddress also returns the default, nothing is saved and
        // no message appears; a later GetAddress broadcast or service start can try again.
        if (address.equals(Defaults.defaultAddress)) {
            address = bandManager.findDeviceAddress();
            if (!address.equals(Defaults.defaultAddress)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("address", address);
                // commit writes synchronously, so the address is on disk before the message is
                // posted.
                editor.commit();
                if (addressEditText != null)
                    addressEditText.setText(address);
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtil.show(getApplicationContext(), R.string.address_found, Toast.LENGTH_SHORT);
                    }
                });
            }
        }
    }

    /**
     * It does not connect by itself: with the adapter off it starts the address poll and returns
     * false; with it on it looks up a missing address and returns true, leaving the connect to the
     * caller.
     */
    boolean connectIfEnabled() {
        boolean enabled;
        if (!bandManager.bluetoothAdapter.isEnabled()) {
            startAddressPoll();
            enabled = false;
        } else {
            enabled = true;
            fetchAddress();
        }
        return enabled;
    }

    void startForegroundNotification() {
        startForeground(notificationId, buildNotification());
    }

    /**
     * Schedules an AddressPollTask at once and then every 1000 ms. Each call adds another task to
     * the same timer, and all of them run until onDestroy cancels it.
     */
    void startAddressPoll() {
        if (addressPollTimer == null)
            addressPollTimer = new Timer();
        addressPollTimer.scheduleAtFixedRate(new AddressPollTask(), 0, 1000);
    }

    /**
     * Every two-argument registration through this service is recorded here so onDestroy can
     * unregister it; the returned sticky Intent, or null, is what the static fields store.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        registerHeadsetReceiver();
        registerPhoneStateReceiver();
        registerBluetoothReceiver();
        registerControlReceivers();
        bindBillingService();
        loadSettings();
        initManagers();
        if (useService) startForegroundNotification();
        // Sent last, so a listener reacting to it finds settings and managers ready.
        sendBroadcast(new Intent("selnelix.miband2funcbutton.OnServiceInitialized"));
    }

    @Override
    public void onDestroy() {
        // Unregisters each receiver recorded by the registerReceiver override.
        for (BroadcastReceiver receiver : receivers)
            unregisterReceiver(receiver);
        // Clearing the fields lets the next onCreate register fresh receivers, since each register
        // method checks its field for null.
        headsetReceiver = phoneStateReceiver = connectReceiver = disconnectReceiver = foregroundReceiver = null;
        stopForegroundReceiver = timerToggleReceiver = getAddressReceiver = bluetoothStateReceiver = null;
        unbindService(FullVersionUnlock.serviceConnection);
        if (addressPollTimer != null) {
            // Cancelling stops every task that startAddressPoll scheduled; clearing the field lets
            // the next poll create a new Timer, as a cancelled Timer rejects new tasks.
            addressPollTimer.cancel();
            addressPollTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acts only on a band that is not connected. connectIfEnabled runs on each such start, and
        // a connect follows only when the adapter is on, the intent carries startup=true and
        // startupConnect is set.
        if (bandManager != null) {
            if (bandManager.connectionState != bandManager.stateConnected) {
                if (connectIfEnabled()) {
                    // The intent is null when the system restarts this sticky service, so such a
                    // restart never makes the startup connect.
                    if (intent != null) {
                        if (intent.getBooleanExtra("startup", false) && startupConnect) {
                            bandManager.connect();
                        }
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY;
    }
}
