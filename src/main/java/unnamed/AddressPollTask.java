/*
 * Asks for the band's address by broadcast on each timer run while it still equals the default
 * address and Bluetooth is on, and cancels itself once a real address is set.
 */
package unnamed;

import android.content.Intent;

import java.util.TimerTask;

import selnelix.miband2funcbutton.MainService;

public class AddressPollTask extends TimerTask {
    @Override
    public void run() {
        if (MainService.address.equals(Defaults.defaultAddress)) {
            if (MainService.bandManager.bluetoothAdapter.isEnabled()) {
                MainService.bandManager.context.sendBroadcast(new Intent("selnelix.miband2funcbutton.GetAddress"));
            }
        }
        else
        {
            cancel();
        }
    }
}
