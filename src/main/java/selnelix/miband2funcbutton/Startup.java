/*
 * Starts MainService on any broadcast it receives, marking the intent with startup=true so
 * onStartCommand may connect when the startupConnect setting is on.
 */
package selnelix.miband2funcbutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Startup extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent startMainService = new Intent(context, MainService.class);
        startMainService.putExtra("startup", true);
        context.startService(startMainService);
    }
}
