/*
 * Toggles the band connection from the notification action: disconnects a connected band and asks
 * any other state to connect, doing nothing while no band connection exists or Bluetooth is off.
 */
package selnelix.miband2funcbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MainService.bandManager != null) {
            if (MainService.bandManager.bluetoothAdapter.isEnabled()) {
                if (MainService.bandManager.connectionState == MainService.bandManager.stateConnected)
                    MainService.bandManager.disconnect();
                else MainService.bandManager.connect();
            }
        }
    }
}
