/*
 * Connects the band when a call rings, if MainService.callAutorunConnect is set, and disconnects
 * it once that call returns to idle. The state is static, so all instances share one call.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import selnelix.miband2funcbutton.MainService;
import selnelix.miband2funcbutton.R;

public class CallStateListener extends PhoneStateListener {
	static long lastChangeTime;
	static int lastCallState;
	static boolean inCall;

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// An idle within 200 ms of the previous state change is ignored, and only a call
				// that triggered a connect leads to a disconnect.
				long startTime = System.currentTimeMillis() - lastChangeTime;

				if (inCall && startTime > 200) {
					if (MainService.bandManager.connectionState == MainService.bandManager.stateConnected) {
						MainService.bandManager.disconnect();

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								MessageUtil.show(MainService.bandManager.context, R.string.disconnected, Toast.LENGTH_SHORT);
							}
						});
					}

					inCall = false;
				}

				lastCallState = state;

				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (MainService.callAutorunConnect) {
					if (MainService.bandManager.connectionState != MainService.bandManager.stateConnected) {
						MainService.bandManager.connect();

						inCall = true;
						lastCallState = state;
					}
				}

				break;
		}

		// Every callback, including unhandled states, restarts the 200 ms window.
		lastChangeTime = System.currentTimeMillis();
	}
}
