/*
 * Forwarder sits between the gatt and the app's callback. It counts writes to the data
 * characteristic, each of which queues one packet 50 ms later, and writes to the vibrate
 * characteristic, then passes each one on. Queued packets and press notifications are dropped once
 * the link is down or the gatt has been replaced or closed.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

import selnelix.miband2funcbutton.MainService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the fitness band, a device that is not rebuilt here. It plays the band on the
 * BluetoothGatt that BandConnection.connect() gets from connectGatt under Robolectric: it offers
 * the services, characteristics and notification descriptor that BandConnection looks up by its
 * own UUID fields, answers the battery read and every write, and sends what the band would: a
 * 16-byte data packet (press count in bytes 12-13, lift counter in bytes 14-15) some time after
 * each data request, and a packet starting with 4 for each press while the press notifications
 * are enabled.
 */
public class BandStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final int ANSWER_MS = 50;

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    public int batteryLevel;
    public int presses, lifts, dataRequests, vibrations;
    public boolean linkUp = true, sendsData = true;
    public boolean dataNotifying, pressNotifying;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic data, notify;
    final Handler handler = new Handler(Looper.getMainLooper());

    public BandStandIn(String address, int batteryLevel) {
        this.batteryLevel = batteryLevel;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        BandConnection uuids = MainService.bandManager;
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService main = new BluetoothGattService(uuids.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(main, uuids.batteryUuid, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(new byte[] {16, (byte) batteryLevel});
        characteristic(main, uuids.pingUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        data = characteristic(main, uuids.dataUuid, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notify = characteristic(main, uuids.notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService second = new BluetoothGattService(uuids.service2Uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(second, uuids.vibrateUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        shadowOf(gatt).addDiscoverableService(main);
        shadowOf(gatt).addDiscoverableService(second);
        shadowOf(gatt).setGattCallback(new Forwarder());
        if (linkUp) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                }
            });
        }
    }

    BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(MainService.bandManager.notificationDescriptorUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    boolean live(BluetoothGatt current) {
        return linkUp && current == gatt && !shadowOf(current).isClosed();
    }

    /** Presses the band's button n times: counted in the data packets, and notified one by one. */
    public void press(int n) {
        presses += n;
        if (pressNotifying) {
            final BluetoothGatt current = gatt;
            for (int i = 0; i < n; i++) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (live(current)) {
                            notify.setValue(new byte[] {4});
                            app.onCharacteristicChanged(current, notify);
                        }
                    }
                });
            }
        }
    }

    public void liftWrist() {
        lifts++;
    }

    /** Loses the Bluetooth link: the app is told, and nothing more is sent. */
    public void dropLink() {
        linkUp = false;
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    void sendData(final BluetoothGatt current) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (live(current) && sendsData) {
                    byte[] packet = new byte[16];
                    packet[0] = 16;
                    packet[12] = (byte) presses;
                    packet[13] = (byte) (presses >> 8);
                    packet[14] = (byte) lifts;
                    packet[15] = (byte) (lifts >> 8);
                    data.setValue(packet);
                    app.onCharacteristicChanged(current, data);
                }
            }
        }, ANSWER_MS);
    }

    class Forwarder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == data) {
                dataRequests++;
                sendData(g);
            } else if (c.getUuid().equals(MainService.bandManager.vibrateUuid)) {
                vibrations++;
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            dataNotifying |= d.getCharacteristic() == data;
            pressNotifying |= d.getCharacteristic() == notify;
            app.onDescriptorWrite(g, d, status);
        }
    }
}
