/*
 * Drives the connection logic end to end through the main screen, named broadcasts, the
 * notification action and system events. It uses a simulated band whose link, answers and data can
 * each be switched off. Each test starts from the harness's cleared static state. It then checks
 * the service's connection state, the number of GATT clients opened on the band's device, toasts
 * and screen text. Idling the main looper advances the app's clock, so delays such as the data
 * request interval and the connection check are reached by idling a set number of milliseconds.
 */
package selnelix.miband2funcbutton;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

import unnamed.BandStandIn;
import unnamed.FullVersionUnlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectionTest extends AppHarness {
    /**
     * Each connect attempt opens a new GATT client on the band's device, so the shadow's list of
     * them counts attempts, reconnects included.
     */
    int connects(BandStandIn band) {
        return shadowOf(band.device).getBluetoothGatts().size();
    }

    boolean connected() {
        // Connected means the band manager reports its connected state, not merely that a GATT
        // client exists.
        return MainService.bandManager.connectionState == MainService.bandManager.stateConnected;
    }

    @Test
    public void connectButtonConnectsAndRequestsDataAtThePingDelay() {
        // A stored ping of 5 sets the data request interval that the checks below pin down.
        prefs().edit().putInt("ping", 5).commit();
        BandStandIn band = startConnected();
        assertEquals(string(R.string.connected_battery) + " 55%", toast());
        assertEquals(string(R.string.connected2), text(R.id.connection_state));
        assertTrue(band.dataNotifying);
        assertEquals(1, band.dataRequests);
        // At 1420 ms after connecting no second request has gone out, and by 1430 ms one has. With
        // ping 5 the interval therefore lies in that 10 ms window.
        idle(50 + 1370);
        assertEquals(1, band.dataRequests);
        idle(10);
        assertEquals(2, band.dataRequests);
        assertTrue(text(R.id.ping).endsWith(" " + string(R.string.ms)));
    }

    @Test
    public void connectNeedsBluetoothOnAndAnAddress() {
        start();
        BandStandIn band = new BandStandIn(ADDRESS, 55);
        click(R.id.connect);
        // Without a saved address the band's device gets no GATT client and the screen stays
        // disconnected.
        assertEquals(0, connects(band));
        assertEquals(string(R.string.disconnected2), text(R.id.connection_state));

        // With Bluetooth off, Connect asks the system to enable it instead of connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.connect);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationActionAndBroadcastsToggleTheConnection() {
        BandStandIn band = startConnected();
        // The notification's receiver toggles: the first call disconnects the connected band and
        // the second connects again.
        new NotificationReceiver().onReceive(app, new Intent());
        idle(0);
        assertFalse(connected());
        new NotificationReceiver().onReceive(app, new Intent());
        idle(0);
        assertTrue(connected());
        // The same disconnect and connect are reachable by named broadcasts, one action each way.
        broadcast(new Intent("mb2fb_disconnect"));
        assertFalse(connected());
        broadcast(new Intent("mb2fb_connect"));
        assertTrue(connected());
        // Three attempts in all: the first Connect press and the two reconnects, while the
        // disconnects open none.
        assertEquals(3, connects(band));
    }

    @Test
    public void disconnectButtonDisconnectsAndStopsReconnecting() {
        BandStandIn band = startConnected();
        click(R.id.disconnect);
        assertTrue(toasted(R.string.disconnected));
        assertEquals(string(R.string.disconnected2), text(R.id.connection_state));
        assertEquals("--", text(R.id.ping));
        // Thirty seconds pass, three times the ten used by the connection-check tests, and only
        // the first attempt exists: a manual disconnect stops reconnecting.
        idle(30000);
        assertEquals(1, connects(band));
        assertFalse(connected());
    }

    /** Saves the band's address, starts the app and presses Connect; the band does not answer yet. */
    BandStandIn connectSilentBand() {
        prefs().edit().putString("address", ADDRESS).commit();
        start();
        BandStandIn band = new BandStandIn(ADDRESS, 55);
        // With linkUp false the band does not answer, so the connection stays in the connecting
        // state.
        band.linkUp = false;
        click(R.id.connect);
        return band;
    }

    @Test
    public void connectionCheckReconnectsABandThatDoesNotAnswer() {
        BandStandIn band = connectSilentBand();
        assertEquals(string(R.string.connecting), text(R.id.connection_state));
        // The band answers from now on, but only a new attempt can find that out.
        band.linkUp = true;
        // Within ten seconds the connection check gives up on the silent attempt and shows the
        // timeout toast. It then opens a second client, which connects.
        idle(10000);
        assertTrue(toasted(R.string.connect_timeout));
        assertEquals(2, connects(band));
        assertTrue(connected());
    }

    @Test
    public void connectionCheckReconnectsABandThatSendsNoData() {
        prefs().edit().putBoolean("auth_fix", true).commit();
        BandStandIn band = startConnected();
        // From here the band sends no data, so the link looks alive but quiet to the check.
        band.sendsData = false;
        idle(10000);
        // no data since the battery answer: the companion app would be opened, but its package
        // is hidden, so the app says that it is missing
        assertEquals(2, connects(band));
        assertTrue(toasted(R.string.no_mifit));
    }

    @Test
    public void droppedLinkReconnects() {
        BandStandIn band = startConnected();
        // dropLink ends the link from the band's side. With linkUp back on, the reconnect that
        // follows the drop succeeds without any extra idling.
        band.dropLink();
        band.linkUp = true;
        idle(0);
        // A dropped link is reported with the same timeout toast as an unanswered connect.
        assertTrue(toasted(R.string.connect_timeout));
        assertEquals(2, connects(band));
        assertTrue(connected());
    }

    @Test
    public void setAddressSavesOnlyAValidAddress() {
        start();
        // Lower-case hex and a plain word are both refused, so the address check is
        // case-sensitive.
        String[] refused = {"00:11:22:aa:bb:cc", "band"};
        for (String address : refused) {
            ((android.widget.EditText) activity.findViewById(R.id.address)).setText(address);
            click(R.id.set_address);
            assertTrue(toasted(R.string.invalid_address));
            // A refused address leaves the preferences without any address entry.
            assertFalse(prefs().contains("address"));
        }
        ((android.widget.EditText) activity.findViewById(R.id.address)).setText(ADDRESS);
        // A valid address is both saved and copied into the service's static field.
        click(R.id.set_address);
        assertTrue(toasted(R.string.address_updated));
        assertEquals(ADDRESS, prefs().getString("address", null));
        assertEquals(ADDRESS, MainService.address);
    }

    void bond(String name) {
        // Bonds exactly one device, at the band's address and with the given name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
    }

    @Test
    public void serviceFindsTheBondedBandsAddress() {
        // A bonded device with no name is not taken, so the screen keeps the default address.
        bond(null);
        start();
        assertEquals(unnamed.Defaults.defaultAddress, text(R.id.address));
        bond("Band");
        // The GetAddress broadcast makes the service look again. The named bonded device's address
        // is then shown, saved and announced with a toast.
        broadcast(new Intent("selnelix.miband2funcbutton.GetAddress"));
        assertEquals(ADDRESS, text(R.id.address));
        assertEquals(ADDRESS, prefs().getString("address", null));
        assertTrue(toasted(R.string.address_found));
    }

    @Test
    public void addressIsPolledWhileBluetoothIsOff() throws InterruptedException {
        // Bluetooth starts off, so the address cannot be read at start and is polled instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bond("Band");
        start();
        assertEquals(unnamed.Defaults.defaultAddress, text(R.id.address));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Real time passes before idling, so a poll running off the main looper has had its chance
        // to fire. Its result then reaches the screen through the looper.
        Thread.sleep(1500);
        idle(0);
        assertEquals(ADDRESS, text(R.id.address));
    }

    @Test
    public void headsetAndBluetoothConnectAndDisconnectBehindTheirSwitches() {
        prefs().edit().putBoolean("headset_autorun_connect", true).putBoolean("headset_autorun_disconnect", true)
                .putBoolean("bluetooth_on_connect", true).commit();
        // The headset is already plugged in at start through a sticky broadcast. Start plus
        // Connect still yields only one attempt, as the count checks.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        BandStandIn band = startConnected();
        assertEquals(1, connects(band));
        // Unplugging disconnects because headset_autorun_disconnect is on, and plugging in
        // reconnects because headset_autorun_connect is on.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(connected());
        assertTrue(toasted(R.string.disconnected));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(connected());

        // Bluetooth turning off drops the connection, and turning it on reconnects because
        // bluetooth_on_connect is on.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(connected());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(connected());
    }

    @Test
    public void aDestroyedServiceLetsGoAndTheNextOneListensAgain() throws InterruptedException {
        prefs().edit().putBoolean("headset_autorun_connect", true).commit();
        // The sticky unplugged state keeps the first service from connecting. Bluetooth off starts
        // the address poll that destroy must stop.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        // Destroying the service must unbind the billing connection, drop the receivers checked
        // below and stop the address poll.
        service.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(FullVersionUnlock.serviceConnection));
        // Matching by name prefix also catches nested and anonymous receiver classes, whose binary
        // names start with the outer class name.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
            assertFalse(registered.broadcastReceiver.getClass().getName().startsWith(MainService.class.getName()));
        // the address is no longer polled
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Real time passes with Bluetooth on; a live poll would have sent a GetAddress broadcast
        // by now.
        Thread.sleep(1500);
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            assertFalse("selnelix.miband2funcbutton.GetAddress".equals(sent.getAction()));

        prefs().edit().putString("address", ADDRESS).commit();
        // A fresh service that is only created, never started, must still listen for the headset,
        // since the plug-in below connects through it.
        Robolectric.buildService(MainService.class).create();
        BandStandIn band = new BandStandIn(ADDRESS, 55);
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(connected());
    }

    @Test
    public void aFailedServiceDiscoveryDisconnects() {
        BandStandIn band = connectSilentBand();
        // The GATT callback is called by hand with a failure status, as if service discovery on
        // the silent band had failed.
        shadowOf(band.gatt).getGattCallback().onServicesDiscovered(band.gatt, BluetoothGatt.GATT_FAILURE);
        idle(0);
        assertEquals(string(R.string.disconnected2), text(R.id.connection_state));
        // A failed discovery must both show disconnected and close the GATT client.
        assertTrue(shadowOf(band.gatt).isClosed());
    }

    @Test
    public void incomingCallConnectsAndItsEndDisconnects() throws InterruptedException {
        prefs().edit().putString("address", ADDRESS).putBoolean("call_autorun_connect", true).commit();
        start();
        BandStandIn band = new BandStandIn(ADDRESS, 55);
        // With call_autorun_connect on, ringing connects and the return to idle disconnects, with
        // the same toast as a Disconnect press.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertTrue(connected());
        Thread.sleep(250);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(0);
        assertFalse(connected());
        assertTrue(toasted(R.string.disconnected));
    }

    @Test
    public void bootAndAppStartConnectBehindTheirSwitches() {
        prefs().edit().putString("address", ADDRESS).putBoolean("startup_connect", true).commit();
        BandStandIn band = new BandStandIn(ADDRESS, 55);
        // The boot receiver only starts the service, marked with the startup extra; the test then
        // runs that intent itself.
        new Startup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("startup", false));
        // The service connects on start because startup_connect is on.
        Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
        idle(0);
        assertTrue(connected());

        // Static service state is cleared between the two halves, while the preferences and the
        // band's device are kept.
        cleanSlate();
        // This time only opening the app connects, through startup_app_connect.
        prefs().edit().putBoolean("startup_connect", false).putBoolean("startup_app_connect", true).commit();
        start();
        assertTrue(connected());
        // Two attempts on the same device: one from boot and one from opening the app.
        assertEquals(2, connects(band));
    }

    @Test
    public void foregroundNotificationFollowsTheConnection() {
        BandStandIn band = startConnected();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While connected, the foreground notification shows connected text, the connected icon
        // and a Disconnect action.
        Notification shown = shadowOf(manager).getNotification(MainService.notificationId);
        assertEquals(string(R.string.connected3), shadowOf(shown).getContentText());
        assertEquals(R.mipmap.ic_connected, shown.getSmallIcon().getResId());
        assertEquals(string(R.string.disconnect), shown.actions[0].title);

        // After Disconnect, the same notification id shows disconnected text, the launcher icon
        // and a Connect action.
        click(R.id.disconnect);
        shown = shadowOf(manager).getNotification(MainService.notificationId);
        assertEquals(string(R.string.disconnected3), shadowOf(shown).getContentText());
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals(string(R.string.connect), shown.actions[0].title);

        ((android.widget.CompoundButton) activity.findViewById(R.id.service)).setChecked(false);
        // Turning the service switch off takes the service out of the foreground and removes the
        // notification; turning it on puts the notification back.
        idle(0);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(MainService.notificationId));
        ((android.widget.CompoundButton) activity.findViewById(R.id.service)).setChecked(true);
        idle(0);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }
}
