/*
 * Settings screen for a background service. Each setting lives in a static field on MainService,
 * and each control change is written straight to MainService.preferences under a fixed key. On
 * creation the activity registers a receiver for the "OnServiceInitialized" broadcast. If
 * MainService.appContext is still null, it starts the service and leaves view setup to that
 * receiver. Otherwise it calls initViews at once. initViews binds every control to its MainService
 * field and hands the status views to MainService.bandManager. Timer and foreground changes go out
 * as broadcasts, and updateViewVisibility hides one group of controls while useNewMethod is on.
 */
package selnelix.miband2funcbutton;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import unnamed.Defaults;
import unnamed.FullVersionUnlock;
import unnamed.MessageUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * Holds what registerReceiver returned in registerServiceReceiver: the latest sticky broadcast
     * matching the filter, or null when there is none. A non-null value here makes later calls
     * skip registration, and being static it outlives this activity instance.
     */
    static Intent initReceiverIntent;
    /** The service-initialized receiver that this activity registered, released in onDestroy. */
    BroadcastReceiver serviceReceiver;
    /**
     * Application context set in onCreate. Listeners use it for MessageUtil toasts and the package
     * manager, so they keep no reference to this activity for those calls.
     */
    public static Context appContext;
    /**
     * Request code for the system Bluetooth-enable prompt. onActivityResult takes no action for
     * this code, so after enabling Bluetooth the user presses the button again.
     */
    int enableBluetoothRequest = 9;
    /**
     * Request code for the purchase flow started from the buy button; onActivityResult matches on
     * it before handing the result to FullVersionUnlock.
     */
    int buyRequestCode = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(Color.WHITE);
        }

        // The receiver is registered before the service is started, so a broadcast sent as the
        // service finishes initializing already has a listener here.
        registerServiceReceiver();

        // A null MainService.appContext is taken to mean the service has not initialized.
        // initViews reads bandManager and preferences from MainService, so in that case it waits
        // for the service's broadcast instead of running now.
        if (MainService.appContext == null) {
            Intent intent = new Intent(this, MainService.class);
            startService(intent);
        } else {
            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The item1 entry opens a fixed web address through ACTION_VIEW in whatever app handles
        // it; every other item falls through to the default handling.
        switch (item.getItemId()) {
            case R.id.item1:
                Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/mbm/privacy/"));
                startActivity(privacy);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    /**
     * Binds each control to its MainService field. For most switches the listener is attached
     * before setChecked, and setChecked fires it only when the saved state differs from the
     * layout's initial state. It then just writes the same value back. Spinners skip their first
     * callback, and pickers get their range before their value. It may run more than once, from
     * onCreate or from the service-initialized receiver.
     */
    void initViews() {
        // The address field is kept in a static on MainService, so the set_address listener and
        // bandManager both refer to the same widget.
        MainService.addressEditText = (EditText) findViewById(R.id.address);
        if (MainService.addressEditText != null)
            MainService.addressEditText.setText(MainService.address);

        // These setters give bandManager the status views of this layout. Passing its own
        // connectionState back to setConnectionState comes after the connection state view has
        // been handed over.
        MainService.bandManager.setAddressView(MainService.addressEditText);
        MainService.bandManager.setPingView((TextView) findViewById(R.id.ping));
        MainService.bandManager.setConnectionStateView((TextView) findViewById(R.id.connection_state));
        MainService.bandManager.setConnectionState(MainService.bandManager.connectionState);

        MainService.timerStateTextView = (TextView) findViewById(R.id.timer_state);
        MainService.bandManager.setTimerStateView(MainService.timerStateTextView);

        MainService.customPlayerNameTextView = (TextView) findViewById(R.id.custom_player_name);
        // A label is looked up only for a player other than Defaults.customPlayerPackage. If the
        // package is missing or has an empty label, the layout's default text stays.
        if (MainService.customPlayerNameTextView != null && !MainService.customPlayerPackage.equals(Defaults.customPlayerPackage)) {
            PackageManager packageManager = appContext.getPackageManager();
            try {
                // GET_META_DATA also loads the package's meta-data, though only the label is used.
                // NameNotFoundException is swallowed below, leaving the layout text.
                ApplicationInfo info = packageManager.getApplicationInfo(MainService.customPlayerPackage, PackageManager.GET_META_DATA);
                if (info != null) {
                    String label = (String)packageManager.getApplicationLabel(info);
                    if (label != null && !label.isEmpty()) MainService.customPlayerNameTextView.setText(label);
                }
            } catch (PackageManager.NameNotFoundException e) {}
        }

        // The R.id.buy_full button is hidden when vibrationFrequencyHigh is set, and in that case
        // gets no listener.
        MainService.buyFullButton = (Button) findViewById(R.id.buy_full);
        if (MainService.buyFullButton != null) {
            if (MainService.vibrationFrequencyHigh)
                MainService.buyFullButton.setVisibility(View.INVISIBLE);
            else
                MainService.buyFullButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getBuyIntent can return null, and then a click does nothing. When it is
                        // not null, the flow's result arrives in onActivityResult under
                        // buyRequestCode. A failed send is only printed.
                        PendingIntent pendingIntent = FullVersionUnlock.getBuyIntent();
                        if (pendingIntent != null) try {
                            startIntentSenderForResult(pendingIntent.getIntentSender(), buyRequestCode, new Intent(), 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
        }

        Button button = (Button) findViewById(R.id.set_address);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checkBluetoothAddress accepts only six colon-separated pairs of upper-case
                    // hex digits. So "AA:BB:CC:DD:EE:FF" passes while the same text in lower case
                    // is rejected with the invalid-address toast.
                    String address = MainService.addressEditText.getText().toString();
                    if (!BluetoothAdapter.checkBluetoothAddress(address))
                        MessageUtil.show(appContext, R.string.invalid_address, Toast.LENGTH_SHORT);
                    else {
                        // Only the stored address changes here; no connection is started. commit
                        // writes synchronously on the UI thread, and its boolean result is not
                        // checked, as with every setting below.
                        MainService.address = address;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putString("address", MainService.address);
                        editor.commit();

                        MessageUtil.show(appContext, R.string.address_updated, Toast.LENGTH_SHORT);
                    }
                }
            });

        button = (Button) findViewById(R.id.connect);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With Bluetooth off, no connection is tried; instead the system is asked to
                    // turn Bluetooth on.
                    if (MainService.bandManager.bluetoothAdapter.isEnabled())
                        MainService.bandManager.connect();
                    else {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, enableBluetoothRequest);
                    }
                }
            });

        button = (Button) findViewById(R.id.disconnect);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stopAutoReconnect is called before disconnect here. The use_new_method
                    // switch calls disconnect alone. With Bluetooth off, the enable prompt is
                    // shown instead and nothing is disconnected.
                    if (MainService.bandManager.bluetoothAdapter.isEnabled()) {
                        MainService.bandManager.stopAutoReconnect();
                        MainService.bandManager.disconnect();
                        MessageUtil.show(appContext, R.string.disconnected, Toast.LENGTH_SHORT);
                    }
                    else {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, enableBluetoothRequest);
                    }
                }
            });

        button = (Button) findViewById(R.id.choose_app);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens ChooseAppActivity on top of this screen; any choice it makes is not
                    // read back here, since the custom player label is only set in initViews.
                    Intent activityIntent = new Intent(MainActivity.this, ChooseAppActivity.class);
                    startActivity(activityIntent);
                }
            });

        button = (Button) findViewById(R.id.timer_button);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action carries no extras; the timer start/stop logic sits with whichever
                    // receiver handles this action, and the timer_state view reflects it through
                    // bandManager.
                    sendBroadcast(new Intent("selnelix.miband2funcbutton.TimerToggle"));
                }
            });

        SwitchCompat switchView = (SwitchCompat) findViewById(R.id.toasts_show);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainService.showToasts = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("toasts_show", MainService.showToasts);
                    editor.commit();
                }
            });
            // Because the listener is already attached, this setChecked stores showToasts again
            // when the layout's default differs, which changes nothing but the write.
            switchView.setChecked(MainService.showToasts);
        }

        switchView = (SwitchCompat) findViewById(R.id.use_new_method);
        if (switchView != null){
            // Unlike the other switches, the listener is cleared and setChecked applied before
            // attaching it. Applying the saved value therefore never runs the disconnect and
            // visibility code below.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(MainService.useNewMethod);
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MainService.useNewMethod = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("use_new_method", MainService.useNewMethod);
                    editor.commit();

                    // A live connection is dropped when the method changes. No reconnect is
                    // started, so the user connects again with the new setting.
                    if (MainService.bandManager.connectionState == MainService.bandManager.stateConnected) {
                        MainService.bandManager.disconnect();
                        MessageUtil.show(appContext, R.string.disconnected, Toast.LENGTH_SHORT);
                    }

                    // Changing the method shows or hides the controls that apply only when
                    // useNewMethod is off.
                    updateViewVisibility();
                }
            });
        }

        switchView = (SwitchCompat) findViewById(R.id.service);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The choice is sent to the service as one of two broadcast actions. Because
                    // setChecked below runs after the listener is attached, a saved value that
                    // differs from the layout default also sends the matching broadcast.
                    MainService.useService = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("use_service", MainService.useService);
                    editor.commit();

                    if (MainService.useService)
                        MainActivity.this.sendBroadcast(new Intent("selnelix.miband2funcbutton.SetForeground"));
                    else
                        MainActivity.this.sendBroadcast(new Intent("selnelix.miband2funcbutton.StopForeground"));
                }
            });
            // Same order as the other switches: listener first, so a differing saved value is
            // re-saved and, for this switch, re-broadcast.
            switchView.setChecked(MainService.useService);
        }

        switchView = (SwitchCompat) findViewById(R.id.headset_autorun_connect);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved under "headset_autorun_connect"; the switch only stores the flag, and
                    // the code that acts on it is elsewhere.
                    MainService.headsetAutorunConnect = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("headset_autorun_connect", MainService.headsetAutorunConnect);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.headsetAutorunConnect);
        }

        switchView = (SwitchCompat) findViewById(R.id.headset_autorun_disconnect);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved under "headset_autorun_disconnect", mirroring the connect switch
                    // above.
                    MainService.headsetAutorunDisconnect = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("headset_autorun_disconnect", MainService.headsetAutorunDisconnect);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.headsetAutorunDisconnect);
        }

        switchView = (SwitchCompat) findViewById(R.id.call_autorun_connect);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved under "call_autorun_connect"; only the flag is stored here.
                    MainService.callAutorunConnect = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("call_autorun_connect", MainService.callAutorunConnect);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.callAutorunConnect);
        }


        switchView = (SwitchCompat) findViewById(R.id.startup_connect);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved under "startup_connect". It is separate from startup_app_connect,
                    // which registerServiceReceiver checks when the service reports it has
                    // initialized.
                    MainService.startupConnect = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("startup_connect", MainService.startupConnect);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.startupConnect);
        }
        switchView = (SwitchCompat) findViewById(R.id.startup_app_connect);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Read in registerServiceReceiver's onReceive. When the service announces
                    // initialization and the band is not connected, this flag makes the activity
                    // call connect.
                    MainService.startupAppConnect = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("startup_app_connect", MainService.startupAppConnect);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.startupAppConnect);
        }
        switchView = (SwitchCompat) findViewById(R.id.bluetooth_on_connect);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved under "bluetooth_on_connect"; only the flag is stored here.
                    MainService.bluetoothOnConnect = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("bluetooth_on_connect", MainService.bluetoothOnConnect);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.bluetoothOnConnect);
        }
        switchView = (SwitchCompat) findViewById(R.id.auth_fix);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved under "auth_fix"; like the others, listener first, then the saved
                    // state.
                    MainService.authFix = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("auth_fix", MainService.authFix);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.authFix);
        }

        switchView = (SwitchCompat) findViewById(R.id.run_custom_player);
        if (switchView != null){
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved under "run_custom_player"; the player package shown above comes from
                    // MainService.customPlayerPackage.
                    MainService.runCustomPlayer = isChecked;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putBoolean("run_custom_player", MainService.runCustomPlayer);
                    editor.commit();
                }
            });
            switchView.setChecked(MainService.runCustomPlayer);
        }

        Spinner spinner = (Spinner) findViewById(R.id.calls_action);
        if (spinner != null) {
            // Each entry in calls_action_array maps to its index, and the index itself is what is
            // stored under "calls_action".
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.calls_action_array));
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // the first callback only reports the initially applied selection
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.callsAction = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("calls_action", MainService.callsAction);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            // This sets the saved index before the first layout, so the first callback reports it
            // and init swallows it. For example, with a saved value of 2 the first call with 2 is
            // skipped, and a later user pick of 1 stores 1.
            spinner.setSelection(MainService.callsAction);
        }

        // One adapter over funcs_array is shared by all four function spinners, so their entries
        // and indexes match one to one.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.funcs_array));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinner = (Spinner) findViewById(R.id.func_spinner);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        // The selected index is stored as is under "func"; the other three
                        // spinners use "func2" to "func4" and fields buttonFunc2 to buttonFunc4.
                        MainService.buttonFunc1 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("func", MainService.buttonFunc1);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            // The saved index must be within funcs_array's length, since setSelection receives it
            // unchanged.
            spinner.setSelection(MainService.buttonFunc1);
        }

        spinner = (Spinner) findViewById(R.id.func_spinner2);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.buttonFunc2 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("func2", MainService.buttonFunc2);
                        editor.commit();
                    } else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.buttonFunc2);
        }

        spinner = (Spinner) findViewById(R.id.func_spinner3);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.buttonFunc3 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("func3", MainService.buttonFunc3);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.buttonFunc3);
        }

        spinner = (Spinner) findViewById(R.id.func_spinner4);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.buttonFunc4 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("func4", MainService.buttonFunc4);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.buttonFunc4);
        }

        spinner = (Spinner) findViewById(R.id.delay_spinner);
        if (spinner != null) {
            adapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.delay_array));
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        // The index is scaled by 500 before it is stored, and divided by 500 when
                        // read back below. Index 3 gives 1500, and 1500 / 500 gives index 3 again.
                        MainService.actionDelay = position * 500;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("delay", MainService.actionDelay);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            // Integer division truncates, so a stored value that is not a multiple of 500, such as
            // 1200, selects index 2.
            spinner.setSelection(MainService.actionDelay / 500);
        }

        spinner = (Spinner) findViewById(R.id.delay_lift_wrist);
        if (spinner != null) {
            adapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.delay_lift_wrist_array));
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        // Scaled by 1000 and divided back on load: index 4 stores 4000, and 4000 /
                        // 1000 selects index 4.
                        MainService.delayLiftWrist = position * 1000;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("delay_lift_wrist", MainService.delayLiftWrist);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.delayLiftWrist / 1000);
        }

        // This adapter over vibrations_array is still in `adapter` when the two timer vibration
        // spinners further down are set up, so all six spinners share its entries.
        adapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.vibrations_array));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinner = (Spinner) findViewById(R.id.vibration_spinner);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        // Stored as the raw index under "vibration"; the next three spinners use
                        // "vibration2" to "vibration4".
                        MainService.vibration1 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("vibration", MainService.vibration1);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.vibration1);
        }

        spinner = (Spinner) findViewById(R.id.vibration_spinner2);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.vibration2 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("vibration2", MainService.vibration2);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.vibration2);
        }

        spinner = (Spinner) findViewById(R.id.vibration_spinner3);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.vibration3 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("vibration3", MainService.vibration3);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.vibration3);
        }

        spinner = (Spinner) findViewById(R.id.vibration_spinner4);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.vibration4 = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("vibration4", MainService.vibration4);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.vibration4);
        }

        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Pads to two digits, so 7 shows as "07" and 24 as "24"; the picker's stored value
                // stays the plain int.
                return String.format("%02d", i);
            }
        };

        // setValue() does not notify the listener, so every callback is a user change
        NumberPicker picker = (NumberPicker) findViewById(R.id.timer_hours);
        if (picker != null) {
            // Range is set before setValue, because NumberPicker clamps a value to its current
            // bounds; with the default bounds a saved 5 would collapse to 0. Hours run 0 to 24,
            // minutes and seconds 0 to 59.
            picker.setMinValue(0);
            picker.setMaxValue(24);
            picker.setValue(MainService.timerHours);
            picker.setFormatter(formatter);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    MainService.timerHours = newVal;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putInt("timer_hours", MainService.timerHours);
                    editor.commit();
                }
            });
        }

        // Minutes, like seconds below, allow 0 to 59; a saved value outside that range is clamped
        // by setValue.
        picker = (NumberPicker) findViewById(R.id.timer_minutes);
        if (picker != null) {
            picker.setMinValue(0);
            picker.setMaxValue(59);
            picker.setValue(MainService.timerMinutes);
            picker.setFormatter(formatter);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    MainService.timerMinutes = newVal;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putInt("timer_minutes", MainService.timerMinutes);
                    editor.commit();
                }
            });
        }

        picker = (NumberPicker) findViewById(R.id.timer_seconds);
        if (picker != null) {
            picker.setMinValue(0);
            picker.setMaxValue(59);
            picker.setValue(MainService.timerSeconds);
            picker.setFormatter(formatter);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    MainService.timerSeconds = newVal;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putInt("timer_seconds", MainService.timerSeconds);
                    editor.commit();
                }
            });
        }

        // The three "inter" pickers repeat the hours/minutes/seconds setup with their own fields
        // and keys "timer_hours_inter", "timer_minutes_inter" and "timer_seconds_inter".
        picker = (NumberPicker) findViewById(R.id.timer_hours_inter);
        if (picker != null) {
            picker.setMinValue(0);
            picker.setMaxValue(24);
            picker.setValue(MainService.timerHoursInter);
            picker.setFormatter(formatter);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    MainService.timerHoursInter = newVal;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putInt("timer_hours_inter", MainService.timerHoursInter);
                    editor.commit();
                }
            });
        }

        picker = (NumberPicker) findViewById(R.id.timer_minutes_inter);
        if (picker != null) {
            picker.setMinValue(0);
            picker.setMaxValue(59);
            picker.setValue(MainService.timerMinutesInter);
            picker.setFormatter(formatter);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    MainService.timerMinutesInter = newVal;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putInt("timer_minutes_inter", MainService.timerMinutesInter);
                    editor.commit();
                }
            });
        }

        picker = (NumberPicker) findViewById(R.id.timer_seconds_inter);
        if (picker != null) {
            picker.setMinValue(0);
            picker.setMaxValue(59);
            picker.setValue(MainService.timerSecondsInter);
            picker.setFormatter(formatter);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    MainService.timerSecondsInter = newVal;
                    SharedPreferences.Editor editor = MainService.preferences.edit();
                    editor.putInt("timer_seconds_inter", MainService.timerSecondsInter);
                    editor.commit();
                }
            });
        }

        // `adapter` here is the vibrations_array one created earlier, since the delay adapters in
        // between were only local reassignments that ended before it. This spinner and the next
        // list the vibration entries, storing the raw index.
        spinner = (Spinner) findViewById(R.id.timer_vibration_end_spinner);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.timerVibrationEnd = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("timer_vibration_end", MainService.timerVibrationEnd);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.timerVibrationEnd);
        }

        spinner = (Spinner) findViewById(R.id.timer_vibration_delay_spinner);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        MainService.timerVibrationDelay = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("timer_vibration_delay", MainService.timerVibrationDelay);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            spinner.setSelection(MainService.timerVibrationDelay);
        }

        spinner = (Spinner) findViewById(R.id.vibration_delay);
        if (spinner != null) {
            adapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.vibration_delay_array));
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        // Index 0 maps to 100, so the value is (index + 1) × 100: index 2 stores
                        // 300.
                        MainService.vibrationDelay = (position + 1) * 100;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("vibration_delay", MainService.vibrationDelay);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            // The reverse mapping turns 300 into 300 / 100 - 1 = 2. It assumes a stored value of
            // at least 100.
            spinner.setSelection(MainService.vibrationDelay / 100 - 1);
        }

        // ping_array gets its own adapter, and the index is stored unscaled.
        adapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.ping_array));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinner = (Spinner) findViewById(R.id.ping_spinner);
        if (spinner != null) {
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean init;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (init) {
                        // The ping spinner index is kept in MainService.dataRequestDelay but saved
                        // under the key "ping".
                        MainService.dataRequestDelay = position;
                        SharedPreferences.Editor editor = MainService.preferences.edit();
                        editor.putInt("ping", MainService.dataRequestDelay);
                        editor.commit();
                    }
                    else init = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
            });
            // Restores the raw index kept in dataRequestDelay; no scaling applies, unlike the
            // delay spinners.
            spinner.setSelection(MainService.dataRequestDelay);
        }

        TextView hint = (TextView) findViewById(R.id.mac_hint);
        if (hint != null){
            SpannableString ss = new SpannableString(getResources().getString(R.string.set_address_hint));
            UnderlineSpan us = new UnderlineSpan();
            // The underline span covers the whole string, from 0 to its length, so the hint reads
            // as a link; flags 0 is passed as the span mode.
            ss.setSpan(us, 0, ss.length(), 0);

            hint.setText(ss);
            hint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog hintDialog = new Dialog(MainActivity.this);
                    // requestFeature must come before setContentView on the dialog's window, or
                    // Android throws; the dialog therefore has no title bar.
                    hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    // Only a default language of exactly "ru" gets the mac_hint_ru layout; every
                    // other locale gets mac_hint.
                    if (Locale.getDefault().getLanguage().equals("ru")) hintDialog.setContentView(getLayoutInflater().inflate(R.layout.mac_hint_ru, null));
                    else hintDialog.setContentView(getLayoutInflater().inflate(R.layout.mac_hint, null));
                    hintDialog.show();
                }
            });
        }

        hint = (TextView) findViewById(R.id.tasker_hint);
        if (hint != null){
            // Built the same way as the address hint, but with a single layout regardless of
            // locale.
            SpannableString ss = new SpannableString(getResources().getString(R.string.tasker_hint));
            UnderlineSpan us = new UnderlineSpan();
            ss.setSpan(us, 0, ss.length(), 0);

            hint.setText(ss);
            hint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog hintDialog = new Dialog(MainActivity.this);
                    hintDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    hintDialog.setContentView(getLayoutInflater().inflate(R.layout.tasker_hint, null));
                    hintDialog.show();
                }
            });
        }

        // Run last, so the hidden group matches the saved useNewMethod before the screen is first
        // drawn; the use_new_method switch runs it again on change.
        updateViewVisibility();
    }

    /**
     * Every listed view is GONE while useNewMethod is true and VISIBLE otherwise. GONE also frees
     * its layout space. A view missing from the layout is skipped through the null check, and a
     * new method-dependent control needs its own block here.
     */
    void updateViewVisibility() {
        View view = findViewById(R.id.ping);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.ping_header);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.delay_lift_wrist);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.delay_lift_wrist_header);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.ping_spinner);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.ping_spinner_header);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.view8);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.view9);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.view5);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.func_spinner4);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.func_spinner4_header);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.view19);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.vibration_spinner4);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }

        view = findViewById(R.id.vibration_spinner4_header);
        if (view != null) {
            if (MainService.useNewMethod) view.setVisibility(View.GONE);
            else view.setVisibility(View.VISIBLE);
        }
    }

    void registerServiceReceiver() {
        // Registration is skipped when the static field already holds a value, and then
        // serviceReceiver stays null for this instance. onDestroy therefore unregisters only a
        // receiver this instance registered.
        if (MainActivity.initReceiverIntent == null) {
            MainActivity.initReceiverIntent = registerReceiver(serviceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The service is initialized by now, so the MainService fields initViews reads
                    // are set.
                    initViews();

                    // Connects only when startupAppConnect is on, bandManager exists and its state
                    // is not stateConnected; otherwise the broadcast just builds the views.
                    if (MainService.startupAppConnect && MainService.bandManager != null && MainService.bandManager.connectionState != MainService.bandManager.stateConnected)
                        MainService.bandManager.connect();
                }
            }, new IntentFilter("selnelix.miband2funcbutton.OnServiceInitialized"));
        }
    }

    @Override
    protected void onDestroy() {
        // serviceReceiver is set only when this instance did the registering, so the null check
        // keeps unregisterReceiver from being called for a receiver it never added.
        if (serviceReceiver != null)
            unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of the default finish. The activity
        // stays alive, along with the views it handed to MainService and bandManager.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data for buyRequestCode is acted on; results for the
        // Bluetooth-enable prompt and cancelled purchases are ignored.
        if (data != null && resultCode == Activity.RESULT_OK && requestCode == buyRequestCode)
            FullVersionUnlock.handlePurchaseResult(data);
    }
}
