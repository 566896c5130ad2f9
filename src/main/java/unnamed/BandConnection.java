/*
 * Maintains a BLE link to a band with a function button, turns the band's notifications into
 * counted presses, and runs the chosen actions, vibrations and a countdown timer. connect() opens
 * GATT on the main thread. The callback then walks a fixed chain: service discovery, battery read,
 * ping write, notification descriptor writes, and finally data requests. Their replies feed
 * onDataReceived, or, with MainService.useNewMethod, notify events feed onPress. Press state and
 * the released flag are shared between binder-thread callbacks and main-looper Runnables. A
 * 10-second poll task reconnects stalled links, and disconnect() halts everything until the next
 * connect().
 */
package unnamed;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import selnelix.miband2funcbutton.MainService;
import selnelix.miband2funcbutton.R;
import selnelix.miband2funcbutton.TimerBroadcastReceiver;

public class BandConnection {
	BluetoothManager bluetoothManager;
	public BluetoothAdapter bluetoothAdapter;
	BluetoothDevice device;

	TextView stateView;
	TextView timerStateView;
	TextView latencyView;
	EditText addressInput;

	BluetoothGatt gatt;

	public int connectionState;
	public Context context;

	/**
	 * Set by the first onServicesDiscovered of a connection so that repeated discovery callbacks
	 * are ignored; connect() clears it before each new GATT client.
	 */
	boolean servicesDiscovered;
	/**
	 * False from the battery read until the first valid 16-byte data reply; the poll task treats a
	 * connected link that still has no data as stalled.
	 */
	boolean dataReceived;
	/**
	 * True after disconnect(). Every callback and posted task checks it, so late events from a
	 * closed link do nothing; resetState() clears it on the next connect().
	 */
	boolean released;

	/**
	 * In the data-request mode this mirrors the band's cumulative press counter; in the notify
	 * mode it is a local tally of presses in the current window, cleared by handlePressFinal.
	 */
	int pressCount;

	BluetoothGattCharacteristic batteryCharacteristic;
	BluetoothGattCharacteristic pingCharacteristic;
	BluetoothGattCharacteristic dataCharacteristic;
	BluetoothGattCharacteristic altDataCharacteristic;
	BluetoothGattCharacteristic vibrateCharacteristic;

	UUID notificationDescriptorUuid = UUID.fromString("00000000-0000-4000-8000-000000000001");
	UUID serviceUuid = UUID.fromString("00000000-0000-4000-8000-000000000002");
	UUID batteryUuid = UUID.fromString("00000000-0000-4000-8000-000000000003");
	UUID pingUuid = UUID.fromString("00000000-0000-4000-8000-000000000004");
	UUID dataUuid = UUID.fromString("00000000-0000-4000-8000-000000000005");
	UUID notifyUuid = UUID.fromString("00000000-0000-4000-8000-000000000006");
	UUID service2Uuid = UUID.fromString("00000000-0000-4000-8000-000000000007");
	UUID vibrateUuid = UUID.fromString("00000000-0000-4000-8000-000000000008");

	PowerManager.WakeLock wakeLock;

	public int stateDisconnected = 0;
	public int stateConnected = 1;
	public int stateConnecting = 2;

	/**
	 * Stamped at the battery read and at each data reply; onDataReceived shows the gap as latency
	 * and the poll task uses it to detect silence.
	 */
	Calendar lastEventTime;

	Handler checkHandler;
	Runnable pollTask;

	Handler pressFinalHandler;
	Runnable pressFinalTask;

	Handler immediatePressHandler;
	Runnable immediatePressTask;

	Handler dataRequestHandler;
	Runnable dataRequestTask;

	/**
	 * -1 means no baseline yet: the first value after a connect is only recorded, so counts
	 * already nonzero on the band fire no action.
	 */
	int lastReportedCount = -1;
	int lastCounter = -1;

	boolean inCooldown;

	int delta;

	Handler cooldownHandler;
	Runnable cooldownTask;

	Handler pressEndHandler;
	Runnable pressEndTask;
	/**
	 * True while a press-end window is open in data mode; later replies inside it only test the
	 * early-fire threshold instead of restarting the window.
	 */
	boolean shortPressPending;

	Handler quickPressHandler;
	Runnable quickPressTask;
	boolean doublePressPending;

	/**
	 * Set by toggleTimer: the round starts at 1, start and end bound the whole countdown, and the
	 * next time lies one interval after the start.
	 */
	public int timerRound;
	public long timerStartTime;
	public long timerEndTime;
	long timerNextTime;

	public boolean timerRunning;
	int timerDurationMs;

	BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (!released) {
				synchronized (BandConnection.this) {
					int delay = 0;

					byte[] data = characteristic.getValue();

					if (characteristic.getUuid().equals(dataUuid)) {
						// Only 16-byte replies whose first byte is 16 count; anything else is
						// dropped and no new request follows, so polling stops until the poll task
						// resets the link.
						if (data.length == 16 && data[0] == 16) {
							dataReceived = true;

							if (!MainService.useNewMethod) {
								onDataReceived(data);

								if (MainService.dataRequestDelay == 0) {
									sendDataRequest(gatt);
								}
								else {
									// Settings 1 to 8 map to 125, 375, 625 and 875 ms, then 500 ms
									// steps up to 2875; e.g. setting 5 waits 1375 ms. Any other
									// nonzero value leaves delay at 0 but still posts the task.
									if (MainService.dataRequestDelay == 1) {
										delay = 125;
									}
									else if (MainService.dataRequestDelay == 2) {
										delay = 375;
									}
									else if (MainService.dataRequestDelay == 3) {
										delay = 625;
									}
									else if (MainService.dataRequestDelay == 4) {
										delay = 875;
									}
									else if (MainService.dataRequestDelay == 5) {
										delay = 1375;
									}
									else if (MainService.dataRequestDelay == 6) {
										delay = 1875;
									}
									else if (MainService.dataRequestDelay == 7) {
										delay = 2375;
									}
									else if (MainService.dataRequestDelay == 8) {
										delay = 2875;
									}

									// One Runnable is reused and its earlier post removed, so at
									// most one delayed request is queued; it reads the gatt field
									// at run time.
									if (dataRequestTask == null) {
										dataRequestTask = new Runnable() {
											@Override
											public void run() {
												sendDataRequest(BandConnection.this.gatt);
											}
										};
									}

									if (dataRequestHandler != null) {
										dataRequestHandler.removeCallbacks(dataRequestTask);
									}

									dataRequestHandler = new Handler(Looper.getMainLooper());
									dataRequestHandler.postDelayed(dataRequestTask, delay);
								}
							}
						}
					}
					else if (characteristic.getUuid().equals(notifyUuid)) {
						if (MainService.useNewMethod) {
							// In the notify mode a first byte of 4 counts as one button press;
							// other event codes are ignored.
							if (data[0] == 4) {
								onPress();
							}
						}
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (!released) {
				synchronized (characteristic) {
					if (characteristic.getUuid().equals(batteryUuid)) {
						int battery = characteristic.getValue()[1] & 0xFF;

						final String msg = context.getResources().getString(R.string.connected_battery) + " " + battery + "%";

						setConnectionState(stateConnected);

						// Clearing dataReceived and stamping the time starts a fresh stall check
						// for this connection.
						dataReceived = false;
						lastEventTime = Calendar.getInstance();
						lastEventTime.setTimeInMillis(System.currentTimeMillis());

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								MessageUtil.show(context, msg, Toast.LENGTH_SHORT);
							}
						});

						sendPing(gatt);
					}
				}

				super.onCharacteristicRead(gatt, characteristic, status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (!released) {
				synchronized (characteristic) {
					if (characteristic.getUuid().equals(pingUuid)) {
						if (altDataCharacteristic != null && MainService.useNewMethod) {
							enableNotifications(gatt, altDataCharacteristic);
						}
						else {
							enableNotifications(gatt, dataCharacteristic);
						}
					}
				}
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			if (!released) {
				if ((newState == BluetoothProfile.STATE_CONNECTED) && (status == BluetoothGatt.GATT_SUCCESS)) {
					gatt.discoverServices();
				}
				else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (connectionState == stateConnected) {
								MessageUtil.show(context, R.string.connect_timeout, Toast.LENGTH_SHORT);

								connect();
								if (latencyView != null) {
									latencyView.setText("--");
								}
							}
						}
					});
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (!released) {
				if (descriptor.getCharacteristic().getUuid().equals(notifyUuid)) {
					enableNotifications(gatt, dataCharacteristic);
				}
				else if (descriptor.getCharacteristic().getUuid().equals(dataUuid)) {
					sendDataRequest(gatt);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			if (!servicesDiscovered) {
				servicesDiscovered = true;
			}
			else {
				return;
			}

			if (!released) {
				BluetoothGattService mService = gatt.getService(serviceUuid);

				batteryCharacteristic = status == BluetoothGatt.GATT_SUCCESS && mService != null ? mService.getCharacteristic(batteryUuid) : null;
				if (batteryCharacteristic == null) {
					disconnect();
				}
				else {
					pingCharacteristic = mService.getCharacteristic(pingUuid);
					if (pingCharacteristic == null) {
						disconnect();
					}
					else {
						dataCharacteristic = mService.getCharacteristic(dataUuid);
						if (dataCharacteristic == null) {
							disconnect();
						}
						else {
							altDataCharacteristic = mService.getCharacteristic(notifyUuid);

							BluetoothGattService mService2 = gatt.getService(service2Uuid);

							vibrateCharacteristic = mService2 != null ? mService2.getCharacteristic(vibrateUuid) : null;
							if (vibrateCharacteristic == null) {
								disconnect();
							}
							else {
								gatt.readCharacteristic(batteryCharacteristic);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The partial wake lock keeps the CPU running while a press is handled with the screen off;
	 * the object starts in the disconnected state.
	 */
	public BandConnection(Context context) {
		bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FuncButtonWakeLock");

		this.context = context;

		setConnectionState(stateDisconnected);
	}

	/**
	 * connect() calls this first; disconnect() calls it before setting released, so released ends
	 * true there.
	 */
	public void resetState() {
		pressCount = 0;
		lastReportedCount = -1;
		lastCounter = -1;
		released = false;
		inCooldown = false;
	}

	/**
	 * Does nothing while the address is the default one, with no adapter, or with Bluetooth off.
	 * The GATT work runs on the main looper: the old client is closed so only one stays open, the
	 * discovery flag is cleared, and the poll task is rearmed.
	 */
	public void connect() {
		if (!MainService.address.equals(Defaults.defaultAddress)) {
			if (bluetoothAdapter != null) {
				if (bluetoothAdapter.isEnabled()) {
					resetState();

					device = bluetoothAdapter.getRemoteDevice(MainService.address);

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (gatt != null) {
								gatt.close();
							}

							servicesDiscovered = false;
							// autoConnect false makes a direct attempt; a failure surfaces through
							// onConnectionStateChange or the poll task.
							gatt = device.connectGatt(context, false, gattCallback);
							setConnectionState(stateConnecting);

							scheduleConnectionCheck();
						}
					});
				}
			}
		}
	}

	/**
	 * The field changes at once, while the posted UI update reads it when it runs, so after
	 * several quick changes the view and notification show the latest.
	 */
	public void setConnectionState(int state) {
		this.connectionState = state;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String state;

				if (connectionState == stateConnected) {
					state = context.getResources().getString(R.string.connected2);
				}
				else if (connectionState == stateConnecting) {
					state = context.getResources().getString(R.string.connecting);
				}
				else {
					state = context.getResources().getString(R.string.disconnected2);
				}

				if (stateView != null) {
					stateView.setText(state);
				}

				if (MainService.useService) {
					NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(MainService.notificationId, MainService.buildNotification());
				}
			}
		});
	}

	/**
	 * Writes only while a client exists and the state is connected, so vibrations requested during
	 * a reconnect are dropped.
	 */
	void sendVibrate(int durationMs, int pauseMs, int count) {
		if (gatt != null) {
			if (connectionState == stateConnected) {
				vibrateCharacteristic.setValue(new byte[] {});

				gatt.writeCharacteristic(vibrateCharacteristic);
			}
		}
	}

	void sendPing(BluetoothGatt gatt) {
		if (pingCharacteristic != null) {
			if (gatt != null) {
				pingCharacteristic.setValue(new byte[] {});

				gatt.writeCharacteristic(pingCharacteristic);
			}
		}
	}

	/**
	 * Enables local delivery and writes the client configuration descriptor; completion arrives in
	 * onDescriptorWrite, which drives the next step.
	 */
	void enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(notificationDescriptorUuid);
		gatt.setCharacteristicNotification(characteristic, true);

		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	public void setAddressView(EditText addressInput) {
		this.addressInput = addressInput;
	}

	public void setPingView(TextView latencyView) {
		this.latencyView = latencyView;
	}

	/**
	 * Called for each valid reply in the old mode. Holds the wake lock while a press may be
	 * pending, shows latency, fires action 4 when the second counter changes, and turns
	 * press-counter changes into delayed or quick calls of handlePressEnd.
	 */
	void onDataReceived(byte[] data) {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		long currentTimeMillis = System.currentTimeMillis();
		long delay = currentTimeMillis - lastEventTime.getTimeInMillis();
		lastEventTime.setTimeInMillis(currentTimeMillis);

		// Both counters are two-byte values, low byte first: bytes 12 and 13 give the press count,
		// e.g. 0x05 and 0x01 give 261; bytes 14 and 15 give the second counter.
		int buttonPressCount = (data[13] << 8) | (data[12] & 0xFF);
		int counter = (data[15] << 8) | (data[14] & 0xFF);

		final String msg = String.valueOf(delay) + " " + context.getResources().getString(R.string.ms);
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					if (latencyView != null) {
						latencyView.setText(msg);
					}
				}
			}
		});

		if (!released) {
			// A change after the baseline fires action 4; with MainService.delayLiftWrist set it
			// also starts a cooldown that cancels a pending press end, and handlePressEnd runs no
			// action until the cooldown ends.
			if (counter != lastCounter) {
				if (lastCounter != -1) {
					performVibratePattern(MainService.vibration4);
					MainService.actionHandler.performAction(MainService.buttonFunc4, 4);

					if (MainService.delayLiftWrist > 0) {
						if (!inCooldown) {
							inCooldown = true;

							if (cooldownTask == null) {
								cooldownTask = new Runnable() {
									@Override
									public void run() {
										inCooldown = false;
									}
								};
							}

							if (cooldownHandler != null) {
								cooldownHandler.removeCallbacks(cooldownTask);
							}

							if (pressEndHandler != null) {
								pressEndHandler.removeCallbacks(pressEndTask);
							}
							shortPressPending = false;

							cooldownHandler = new Handler(Looper.getMainLooper());
							cooldownHandler.postDelayed(cooldownTask, MainService.delayLiftWrist);
						}
					}
				}

				lastCounter = counter;
			}

			// With an action delay, the first change opens a window of that many ms, after which
			// handlePressEnd acts on the total. Inside the window, reaching the highest configured
			// count fires after 100 ms instead; e.g. with no triple action, delta 2 fires early as
			// a double.
			if (MainService.actionDelay > 0) {
				pressCount = buttonPressCount;
				// On the first reply lastReportedCount is -1, so delta is nonzero and a window
				// opens; handlePressEnd then only records the baseline.
				delta = pressCount - lastReportedCount;

				if (delta != 0) {
					if (!shortPressPending) {
						shortPressPending = true;

						if (pressEndTask == null) {
							pressEndTask = new Runnable() {
								@Override
								public void run() {
									if (!released) {
										shortPressPending = false;
										handlePressEnd();
									}
								}
							};
						}

						if (pressEndHandler != null) {
							pressEndHandler.removeCallbacks(pressEndTask);
						}

						pressEndHandler = new Handler(Looper.getMainLooper());
						pressEndHandler.postDelayed(pressEndTask, MainService.actionDelay);
					}
					else if (delta >= 3 && MainService.buttonFunc3 != 0 || delta >= 2 && MainService.buttonFunc3 == 0 || delta >= 1 && MainService.buttonFunc3 == 0 && MainService.buttonFunc2 == 0 && MainService.callsAction > 0) {
						// The open press-end task is left queued; when it runs the presses are
						// already reported, so it finds zero new presses unless more arrived.
						shortPressPending = false;

						if (quickPressTask == null) {
							quickPressTask = new Runnable() {
								@Override
								public void run() {
									if (!released) {
										handlePressEnd();
									}
								}
							};
						}

						if (quickPressHandler != null) {
							quickPressHandler.removeCallbacks(quickPressTask);
						}

						quickPressHandler = new Handler(Looper.getMainLooper());
						quickPressHandler.postDelayed(quickPressTask, 100);
					}
				}
				else if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
			else {
				// Without an action delay each reply restarts a 100 ms wait for handlePressEnd, so
				// a burst of replies is reported once.
				pressCount = buttonPressCount;
				shortPressPending = false;

				if (immediatePressTask == null) {
					immediatePressTask = new Runnable() {
						@Override
						public void run() {
							if (!released) {
								handlePressEnd();
							}
						}
					};
				}

				if (immediatePressHandler != null) {
					immediatePressHandler.removeCallbacks(immediatePressTask);
				}

				immediatePressHandler = new Handler(Looper.getMainLooper());
				immediatePressHandler.postDelayed(immediatePressTask, 100);
			}
		}
	}

	/**
	 * Used by the poll task when a connected link sends no data; with MainService.authFix it shows
	 * a message and starts the resolved launch intent if any, and in every case it reconnects.
	 */
	void openMiFit() {
		if (MainService.authFix) {
			Intent mifit_intent = context.getPackageManager().getLaunchIntentForPackage("");

			if (mifit_intent != null) {
				MessageUtil.show(context, R.string.no_auth, Toast.LENGTH_LONG);

				context.startActivity(mifit_intent);
			}
			else {
				MessageUtil.show(context, R.string.no_mifit, Toast.LENGTH_LONG);
			}
		}

		resetConnection();
	}

	/**
	 * Patterns 1 to 25 form five groups of five: the group picks a pulse length of 100, 250, 500,
	 * 750 or 1000 ms and the place in the group a pulse count of 1 to 5, with
	 * MainService.vibrationDelay between pulses. E.g. 8 gives three 250 ms pulses. Other values do
	 * nothing.
	 */
	public void performVibratePattern(int pattern) {
		if (pattern == 1) {
			sendVibrate(100, 0, 1);
		}
		else if (pattern == 2) {
			sendVibrate(100, MainService.vibrationDelay, 2);
		}
		else if (pattern == 3) {
			sendVibrate(100, MainService.vibrationDelay, 3);
		}
		else if (pattern == 4) {
			sendVibrate(100, MainService.vibrationDelay, 4);
		}
		else if (pattern == 5) {
			sendVibrate(100, MainService.vibrationDelay, 5);
		}
		else if (pattern == 6) {
			sendVibrate(250, 0, 1);
		}
		else if (pattern == 7) {
			sendVibrate(250, MainService.vibrationDelay, 2);
		}
		else if (pattern == 8) {
			sendVibrate(250, MainService.vibrationDelay, 3);
		}
		else if (pattern == 9) {
			sendVibrate(250, MainService.vibrationDelay, 4);
		}
		else if (pattern == 10) {
			sendVibrate(250, MainService.vibrationDelay, 5);
		}
		else if (pattern == 11) {
			sendVibrate(500, 0, 1);
		}
		else if (pattern == 12) {
			sendVibrate(500, MainService.vibrationDelay, 2);
		}
		else if (pattern == 13) {
			sendVibrate(500, MainService.vibrationDelay, 3);
		}
		else if (pattern == 14) {
			sendVibrate(500, MainService.vibrationDelay, 4);
		}
		else if (pattern == 15) {
			sendVibrate(500, MainService.vibrationDelay, 5);
		}
		else if (pattern == 16) {
			sendVibrate(750, 0, 1);
		}
		else if (pattern == 17) {
			sendVibrate(750, MainService.vibrationDelay, 2);
		}
		else if (pattern == 18) {
			sendVibrate(750, MainService.vibrationDelay, 3);
		}
		else if (pattern == 19) {
			sendVibrate(750, MainService.vibrationDelay, 4);
		}
		else if (pattern == 20) {
			sendVibrate(750, MainService.vibrationDelay, 5);
		}
		else if (pattern == 21) {
			sendVibrate(1000, 0, 1);
		}
		else if (pattern == 22) {
			sendVibrate(1000, MainService.vibrationDelay, 2);
		}
		else if (pattern == 23) {
			sendVibrate(1000, MainService.vibrationDelay, 3);
		}
		else if (pattern == 24) {
			sendVibrate(1000, MainService.vibrationDelay, 4);
		}
		else if (pattern == 25) {
			sendVibrate(1000, MainService.vibrationDelay, 5);
		}
	}

	/**
	 * The reply arrives in onCharacteristicChanged, which may send the next request, so the link
	 * keeps polling itself.
	 */
	void sendDataRequest(BluetoothGatt gatt) {
		dataCharacteristic.setValue(new byte[] {});
		gatt.writeCharacteristic(dataCharacteristic);
	}

	public void setConnectionStateView(TextView stateView) {
		this.stateView = stateView;
	}

	void alertBand() {
		sendVibrate(100, 0, 1);
	}

	/**
	 * Only removes the pending poll run; a later connect() rearms it.
	 */
	public void stopAutoReconnect() {
		if (checkHandler != null) {
			checkHandler.removeCallbacks(pollTask);
		}
	}

	void resetConnection() {
		connect();
		if (latencyView != null) {
			latencyView.setText("--");
		}
	}

	public void setTimerStateView(TextView timerStateView) {
		this.timerStateView = timerStateView;
	}

	/**
	 * Arms one poll run ten seconds ahead; the run rearms itself first, so polling repeats until
	 * disconnect() or stopAutoReconnect(). A run disconnects if Bluetooth is off, reconnects if
	 * not connected, and resets the link if no data arrived or, in the old mode, none for ten
	 * seconds.
	 */
	void scheduleConnectionCheck() {
		if (pollTask == null) {
			pollTask = new Runnable() {
				@Override
				public void run() {
					if (!released) {
						if (!bluetoothAdapter.isEnabled()) {
							disconnect();
						}
						else {
							scheduleConnectionCheck();

							if (connectionState != stateConnected) {
								MessageUtil.show(context, R.string.connect_timeout, Toast.LENGTH_SHORT);

								resetConnection();
							}
							else {
								if (!dataReceived) {
									openMiFit();
								}
								else {
									if (!MainService.useNewMethod) {
										if (lastEventTime != null) {
											if (System.currentTimeMillis() - lastEventTime.getTimeInMillis() >= 10000) {
												openMiFit();
											}
										}
									}
								}
							}
						}
					}
				}
			};
		}

		// The reused Runnable is removed before reposting, so repeated calls never stack runs.
		if (checkHandler != null) {
			checkHandler.removeCallbacks(pollTask);
		}

		checkHandler = new Handler(Looper.getMainLooper());
		checkHandler.postDelayed(pollTask, 10000);
	}

	/**
	 * released is set after resetState() so every callback and posted task stops acting. The
	 * client is closed but the field keeps it; the poll and pending press-end tasks are cancelled
	 * and the wake lock dropped.
	 */
	public void disconnect() {
		resetState();
		setConnectionState(stateDisconnected);

		released = true;

		if (gatt != null) {
			gatt.close();
		}
		stopAutoReconnect();

		if (pressEndHandler != null) {
			pressEndHandler.removeCallbacks(pressEndTask);
		}

		if (pressFinalHandler != null) {
			pressFinalHandler.removeCallbacks(pressFinalTask);
		}

		if (latencyView != null) {
			latencyView.setText("--");
		}

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Notify-mode counterpart of onDataReceived: each event adds one press. With an action delay
	 * the first press opens a window and handlePressFinal runs when it closes, unless the count
	 * reaches the highest configured action, which fires at once and cancels the window. Without a
	 * delay each press fires singly.
	 */
	void onPress() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		pressCount++;

		if (MainService.actionDelay > 0) {
			if (!doublePressPending) {
				doublePressPending = true;

				if (pressFinalTask == null) {
					pressFinalTask = new Runnable() {
						@Override
						public void run() {
							if (!released) {
								doublePressPending = false;
								handlePressFinal();
							}
						}
					};
				}

				if (pressFinalHandler != null) {
					pressFinalHandler.removeCallbacks(pressFinalTask);
				}

				pressFinalHandler = new Handler(Looper.getMainLooper());
				pressFinalHandler.postDelayed(pressFinalTask, MainService.actionDelay);
			}
			else if (pressCount >= 3 && MainService.buttonFunc3 != 0 || pressCount >= 2 && MainService.buttonFunc3 == 0 || pressCount >= 1 && MainService.buttonFunc3 == 0 && MainService.buttonFunc2 == 0 && MainService.callsAction > 0) {
				if (pressFinalHandler != null) {
					pressFinalHandler.removeCallbacks(pressFinalTask);
				}

				doublePressPending = false;

				handlePressFinal();
			}
		}
		else {
			handlePressFinal();
		}
	}

	// Counts a use while the full version is not bought; returns false once the trial limit is reached.
	boolean consumeTrialUse() {
		// With MainService.vibrationFrequencyHigh set nothing is counted. Otherwise each use bumps
		// the saved count and commits it synchronously; at the limit, or with a negative count, it
		// shows a notice, vibrates pattern 8 and, in the old mode, marks the presses reported so
		// they are not counted again.
		if (!MainService.vibrationFrequencyHigh) {
			if (MainService.savedVersion >= 0 && MainService.savedVersion < Defaults.trialLimit) {
				MainService.savedVersion += 1;

				SharedPreferences.Editor editor = MainService.preferences.edit();
				editor.putInt("version", MainService.savedVersion);
				editor.commit();
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MessageUtil.show(context, R.string.trial, 0);
					}
				});
				performVibratePattern(8);
				if (!MainService.useNewMethod) {
					lastReportedCount = pressCount;
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps presses since the last report to an action: 3 or more run action 3, 2 run action 2, 1
	 * runs action 1; e.g. 264 after 261 runs action 3. Without a baseline or during cooldown
	 * nothing runs, yet the presses are still marked reported and so dropped.
	 */
	synchronized void handlePressEnd() {
		if (lastReportedCount != -1) {
			if (!inCooldown) {
				int count = pressCount - lastReportedCount;

				if (count > 0) {
					if (consumeTrialUse()) {
						if (count >= 3) {
							performVibratePattern(MainService.vibration3);
							MainService.actionHandler.performAction(MainService.buttonFunc3, 3);
						}
						else if (count == 2) {
							performVibratePattern(MainService.vibration2);
							MainService.actionHandler.performAction(MainService.buttonFunc2, 2);
						}
						else {
							performVibratePattern(MainService.vibration1);
							MainService.actionHandler.performAction(MainService.buttonFunc1, 1);
						}
					}
				}
			}
		}

		lastReportedCount = pressCount;

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Same mapping applied to the local tally, which is then cleared for the next window; a zero
	 * tally only releases the wake lock.
	 */
	synchronized void handlePressFinal() {
		if (pressCount > 0) {
			if (consumeTrialUse()) {
				if (pressCount >= 3) {
					performVibratePattern(MainService.vibration3);
					MainService.actionHandler.performAction(MainService.buttonFunc3, 3);
				}
				else if (pressCount == 2) {
					performVibratePattern(MainService.vibration2);
					MainService.actionHandler.performAction(MainService.buttonFunc2, 2);
				}
				else {
					performVibratePattern(MainService.vibration1);
					MainService.actionHandler.performAction(MainService.buttonFunc1, 1);
				}
			}

			pressCount = 0;
		}

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Searches GATT-connected, GATT-server-connected and bonded devices in that order and returns
	 * the first with a non-empty name that passes the prefix check and has a valid address, also
	 * storing it in MainService.address. Duplicates across lists do no harm since the first match
	 * returns.
	 */
	public String findDeviceAddress() {
		List<String> foundDevices = new ArrayList<>();
		List<BluetoothDevice> devicesList;

		devicesList = new ArrayList<>(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
		devicesList.addAll(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER));
		devicesList.addAll(bluetoothAdapter.getBondedDevices());

		for (BluetoothDevice device : devicesList) {
			if (device != null) {
				if (device.getName() != null) {
					if (!device.getName().isEmpty()) {
						if (device.getName().toLowerCase().startsWith("")) {
							if (BluetoothAdapter.checkBluetoothAddress(device.getAddress())) {
								return MainService.address = device.getAddress();
							}
						}
					}
				}
			}
		}

		return Defaults.defaultAddress;
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so the shared timer is nulled and
	 * toggleTimer creates a fresh one.
	 */
	public void stopTimer() {
		timerRunning = false;

		if (MainService.timer != null) {
			MainService.timer.cancel();
			MainService.timer.purge();
			MainService.timer = null;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (timerStateView != null) {
					timerStateView.setText(context.getResources().getString(R.string.timer_state_off));
				}
			}
		});
	}

	/**
	 * Vibrates the end pattern only if a countdown was running.
	 */
	void cancelTimer() {
		if (timerRunning) {
			performVibratePattern(MainService.timerVibrationEnd);
		}

		stopTimer();
	}

	/**
	 * Starts a countdown if none runs, else cancels it. Duration and interval are summed in ms,
	 * e.g. 1 h 30 min 0 s gives 5,400,000. A zero duration or an interval longer than the duration
	 * is refused. On start a CountdownTask runs now and then every second, and an alarm is set one
	 * second ahead.
	 */
	public void toggleTimer() {
		if (!timerRunning) {
			timerDurationMs = MainService.timerHours * 60 * 60 * 1000 + MainService.timerMinutes * 60 * 1000 + MainService.timerSeconds * 1000;
			MainService.timerInterval = MainService.timerHoursInter * 60 * 60 * 1000 + MainService.timerMinutesInter * 60 * 1000 + MainService.timerSecondsInter * 1000;

			if (timerDurationMs == 0) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MessageUtil.show(context, context.getResources().getString(R.string.timer_time_0), Toast.LENGTH_SHORT);
					}
				});
			}
			else if (MainService.timerInterval > timerDurationMs) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MessageUtil.show(context, context.getResources().getString(R.string.timer_time_less_inter), Toast.LENGTH_SHORT);
					}
				});
			}
			else {
				timerRunning = true;

				long currentTimeMillis = System.currentTimeMillis();

				timerRound = 1;

				timerStartTime = currentTimeMillis;
				timerEndTime = currentTimeMillis + timerDurationMs;
				timerNextTime = currentTimeMillis + MainService.timerInterval;

				if (MainService.timer == null) {
					MainService.timer = new Timer();
				}

				MainService.timer.scheduleAtFixedRate(new CountdownTask(), 0, 1000L);
				AlarmScheduler.schedule(context, TimerBroadcastReceiver.class, currentTimeMillis + 1000L);
			}
		}
		else {
			cancelTimer();
		}
	}
}
