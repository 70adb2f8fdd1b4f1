/*
 * Runs as an Android service that binds to an external meter-reading driver service, sends it JSON
 * request strings and reacts to the JSON replies delivered through AIDL callbacks. onCreate starts
 * location tracking, binds through DriverConnection and posts an ItronConnector; a Success reply
 * in connectCallback calls readMeters, which builds a read command for the current radio type and
 * serial, and readCallback then stops the service, retries, or loops back into readMeters. State
 * is shared through static fields (serial, GUID, coordinates, radio type) and instance counters
 * (retries, metersRead). Log lines reach the UI as broadcasts carrying the update action and a log
 * extra.
 */
package com.meltanix.dgradio;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import app.barcode.BarcodeUtils;
import app.tasks.ItronConnector;
import app.util.AppHelper;

import com.meltanix.shared.JNI;

import itron.aidl.ItronCallback;
import itron.aidl.ItronServiceApi;

import org.json.JSONException;
import org.json.JSONObject;

import lib.app.service.util.ServiceUtils;

public class ItronService extends Service implements LocationListener, TextToSpeech.OnInitListener {
	/**
	 * Set in onCreate and cleared in onDestroy; readMeters, connectCallback and readCallback
	 * return early while it is null, so replies arriving after shutdown are ignored.
	 */
	public static ItronService instance = null;
	public static long startTime;
	/**
	 * Substituted for the GUID placeholder in every command, so it must be non-null before
	 * readMeters or onDestroy sends one, or String.replace throws.
	 */
	public static String guid;
	public static String radioMac;
	public static String radioName;
	/**
	 * When non-blank, only this meter is read: errors count retries down and a successful read
	 * stops the service. When blank, readMeters asks the native layer for the next meter in range
	 * and keeps scanning.
	 */
	public static String serialNumber;
	/**
	 * Set to 3 in onCreate and decremented only in single-meter mode, so such a read tolerates two
	 * failures: 3 becomes 2, 2 becomes 1, and the third failure stops the service.
	 */
	public int retries;
	public int metersRead;
	public static int radioType;
	/**
	 * Makes the no-meter-in-range message and speech happen once, until a meter record resets it.
	 */
	public boolean noMeterNotified;
	public static double latitude, longitude;
	public SoundPool soundPool;
	public int soundId;
	public LocationManager locationManager;
	public TextToSpeech tts = null;
	public DriverConnection connection;
	public ItronServiceApi driverApi;
	public String logFile;
	/**
	 * Retries, reconnects and follow-up reads are all posted to the main thread through this
	 * handler.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());

	static {
		System.loadLibrary("dgRadio");
		// Type 9 selects the default Cyble command in readMeters until a meter record supplies
		// another type.
		radioType = 9;
	}

	@Override
	public void onCreate() {
		JNI.init(this);
		JNI.attach(this);

		soundPool = BarcodeUtils.createSoundPool();
		// Loaded once here; readCallback plays it on every successful read.
		soundId = soundPool.load(this, R.raw.pop, 1);
		instance = this;
		tts = new TextToSpeech(this, this);
		sendBroadcast(new Intent("com.meltanix.dgradio.update"));
		ServiceUtils.showNotification(this, R.string.itron_service);
		logFile = AppHelper.getDataPath(this) + "itron.log";
		retries = 3;
		metersRead = 0;
		noMeterNotified = false;
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		// Both providers report at most every second or every metre; each fix overwrites the
		// static coordinates that readMeters hands to the native radio init.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		// Seeds the coordinates from the last known fix, preferring GPS over network, so a value
		// exists before the first update arrives.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			onLocationChanged(location);
		}

		connection = new DriverConnection();
		if (driverApi == null) {
			// The explicit component targets the driver package; binding completes asynchronously
			// in DriverConnection.onServiceConnected, so driverApi is still null right after
			// bindService.
			Intent i = new Intent("com.itron.wh.androiddriver.service.intent.action.EXECUTE");
			i.setClassName("com.itron.wh.androiddriver.service", "com.itron.wh.androiddriver.service.services.ItronDriverService");
			bindService(i, connection, BIND_AUTO_CREATE);
		} else {
			connection.logToUi("Itron already connected!");
		}
		// Posted 500 ms later on the main thread, giving the asynchronous bind time to set
		// driverApi.
		handler.postAtTime(new ItronConnector(this), SystemClock.uptimeMillis() + 500);
	}

	/**
	 * Chooses the meter to read, then sends one read command whose reply arrives in readCallback.
	 */
	public void readMeters() {
		if(instance == null || driverApi == null) {
			return;
		}

		String serial = "";

		if(!BarcodeUtils.isBlank(serialNumber)) {
			serial = serialNumber;
			UtilsJNI.itronInitSingleRadio(radioType);
		} else {
			// The native call returns either a marker string or a newline-separated record; only a
			// four-line record with the expected first line yields a serial, a radio type and a
			// message to log.
			String radioInfo = UtilsJNI.itronInitRadio(latitude, longitude);

			if (!BarcodeUtils.isBlank(radioInfo)) {
				if (radioInfo.equals("NoMeterInRange")) {
					if(!noMeterNotified) {
						logMessage(getString(R.string.NoMeterInRange));
						BarcodeUtils.speak(tts, getString(R.string.NoMeterInRange));
						noMeterNotified = true;
					}
				} else if (radioInfo.equals("delayed")) {
					// nothing to read yet, retried below
				} else {
					String[] radioInfoElements = radioInfo.split("\n");

					if (radioInfoElements.length == 4 && radioInfoElements[0].equals("todo")) {
						radioType = Integer.parseInt(radioInfoElements[2]);
						serial = radioInfoElements[1];
						logMessage(radioInfoElements[3]);
						noMeterNotified = false;
					} else {
						logMessage(radioInfo);
					}
				}
			}

			// Any outcome except a valid record leaves serial empty, so the scan polls again after
			// 2 s instead of sending a command.
			if (BarcodeUtils.isBlank(serial)) {
				this.handler.postDelayed(this::readMeters, 2000);
				return;
			}
		}

		// Left-pads to nine characters and keeps the last nine: "12345" becomes "000012345", while
		// an 11-character serial loses its first two characters.
		serial = "000000000" + serial;
		serial = serial.substring(serial.length() - 9);
		String radio;
		String command;

		// Start of the read, used by readCallback to log its duration.
		startTime = SystemClock.elapsedRealtime();

		try {
			// Types other than 1 and 10 fall to the default branch and use the Cyble command; 10
			// sends the same command name to the pulse driver.
			switch (radioType) {
				case 1: // intelis
					radio = "Intelis";
					command = "{\"Request\":{\"RequestUserId\":1,\"Driver\":\"ItronWHDriverIntelis\",\"Command\":\"ReadEnhanced24FDR\",\"ConnectionId\":1,\"Guid\":\"%%GUID%%\",\"Parameters\":{\"SerialNumber\":\"%%SERIAL%%\"}}}";
					break;
				case 9: // cyble
				default:
					radio = "CybleRF";
					command = "{\"Request\":{\"RequestUserId\":1,\"Driver\":\"ItronWHDriverCyble\",\"Command\":\"ReadCyble\",\"ConnectionId\":1,\"Guid\":\"%%GUID%%\",\"Parameters\":{\"SerialNumber\":\"%%SERIAL%%\"}}}";
					break;
				case 10: // pulse
					radio = "PulseRF";
					command = "{\"Request\":{\"RequestUserId\":1,\"Driver\":\"ItronWHDriverPulse\",\"Command\":\"ReadCyble\",\"ConnectionId\":1,\"Guid\":\"%%GUID%%\",\"Parameters\":{\"SerialNumber\":\"%%SERIAL%%\"}}}";
					break;
			}

			logMessage(getString(R.string.read) + " " + radio + " " + serial);
			command = command.replace("%%GUID%%", guid).replace("%%SERIAL%%", serial);
			// A non-zero driver status becomes a RemoteException in sendCommand and is only logged
			// below, so no reply and no further read follows.
			connection.sendCommand(command, readCallback);
		} catch (RemoteException e) {
			logMessage("itRead: " + e.getMessage());
		}
	}

	public void logMessage(String message) {
		Intent i = new Intent("com.meltanix.dgradio.update");

		i.putExtra("log", message);
		sendBroadcast(i);
	}

	/**
	 * Maps a driver reply to a code: 0 for Information (returned silently, checked first), 1 for
	 * Success, 2 for Error (logged with the optional prefix), 3 for Data holding a nested Data
	 * object. Anything else is logged raw and reported as 2; a Data object without an inner Data,
	 * or {"Foo":{}}, both yield 2.
	 */
	public final int parseResponse(JSONObject response, String prefixForError) {
		JSONObject obj = response.optJSONObject("Information");
		int result = 0;

		if(obj != null) {
			// informational messages are not reported
			return 0;
		} else if ((obj = response.optJSONObject("Error")) != null) {
			String errorMessage = obj.optString("ErrorMessage", "");

			if(!BarcodeUtils.isBlank(prefixForError)) {
				errorMessage = prefixForError + errorMessage;
			}

			logMessage(errorMessage);
			result = 2;
		} else if ((obj = response.optJSONObject("Data")) != null) {
			if (obj.optJSONObject("Data") != null) {
				result = 3;
			}
		} else if ((obj = response.optJSONObject("Success")) != null) {
			result = 1;
		}

		if(result == 0) {
			logMessage(response.toString());
			result = 2;
		}

		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onInit(int status) {
		BarcodeUtils.initTts(status, getString(R.string.lang), tts);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		// Clearing instance first makes readMeters, connectCallback and readCallback ignore
		// anything still queued or arriving.
		instance = null;
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNM.cancel(R.string.itron_service);
		sendBroadcast(new Intent("com.meltanix.dgradio.update"));
		if(driverApi != null) {
			// With a name the label is "name (mac)"; a null or empty name falls back to the MAC
			// alone.
			String name = radioName;

			if(name != null && !name.isEmpty()) {
				name += " (" + radioMac + ")";
			} else {
				name = radioMac;
			}

			logMessage(getString(R.string.disconnecting) + " " + name);
			try {
				String command = "{\"Request\":{\"RequestUserId\":1,\"Driver\":\"ItronWHDriverCommon\",\"Command\":\"CloseBluetooth\",\"ConnectionId\":1,\"Guid\":\"%%GUID%%\",\"Parameters\":null}}";
				command = command.replace("%%GUID%%", guid);
				connection.sendCommand(command, disconnectCallback);
			} catch (RemoteException e) {
				logMessage("itDisconnect: " + e.getMessage());
			}
		}

		// These sleeps block the calling thread: 500 ms after the close command is sent, then 100
		// ms steps until speech ends, before speech, sounds and the binding are released.
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		if (tts != null) {
			while (tts.isSpeaking()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			tts.stop();
			tts.shutdown();
			tts = null;
		}

		soundPool.release();
		connection.unbind();
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location == null) {
			return;
		}
		// Stored in static fields read by the next readMeters call.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * On a Success reply a new ItronConnector is posted after 200 ms; an Error is only logged and
	 * an unparsable reply is dropped.
	 */
	private ItronCallback updateLicenseCallback = new ItronCallback.Stub() {
		@Override
		public void onResult(String result) {
			JSONObject data = null;
			try {
				data = new JSONObject(result);
			} catch(JSONException e) {
				logMessage("itUpdateLic: " + e.getMessage());
			}
			if(data == null) {
				return;
			}
			JSONObject obj = data.optJSONObject("Success");
			if(obj != null) {
				handler.postDelayed(new ItronConnector(ItronService.this), 200);
			} else {
				obj = data.optJSONObject("Error");
				if(obj != null) {
					String errorMessage = obj.optString("ErrorMessage", "");
					logMessage("itUpdateLic: " + errorMessage);
				}
			}
		}
	};

	/**
	 * Reply to the connection request: Success logs and starts reading, while Error speaks a
	 * warning and retries or gives up; codes 0 and 3 do nothing.
	 */
	public ItronCallback connectCallback = new ItronCallback.Stub() {
		@Override
		public void onResult(String result) {
			if(instance == null || driverApi == null) {
				return;
			}

			JSONObject data = null;
			try {
				data = new JSONObject(result);
			} catch(JSONException e) {
				logMessage("itBTConnectResult: " + e.getMessage());
			}
			// An unparsable reply counts as an error, so it also goes through the retry path.
			int intResult = data == null ? 2 : parseResponse(data, "itBTConnectResult: ");

			switch (intResult) {
				case 1: // success
					logMessage(getString(R.string.connected));
					readMeters();
					break;
				case 2: // error
					BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));

					// In scan mode retries never drops, so reconnects repeat every 5 s; in
					// single-meter mode the meter count is reported and the service stops once
					// retries reaches 1.
					if(retries > 1) {
						if(!BarcodeUtils.isBlank(serialNumber)) {
							retries--;
						}

						handler.postDelayed(new ItronConnector(ItronService.this), 5000);
					} else {
						BarcodeUtils.speak(tts, Integer.toString(metersRead) + " " + getString(R.string.metersRead));
						logMessage(Integer.toString(metersRead) + " " + getString(R.string.metersRead));
						stopSelf();
					}
					break;
			}
		}
	};

	/**
	 * Logs only a Success reply; other replies are ignored.
	 */
	public ItronCallback disconnectCallback = new ItronCallback.Stub() {
		@Override
		public void onResult(String result) {
			JSONObject data = null;

			try {
				data = new JSONObject(result);
			} catch(JSONException e) {
				logMessage("itBTDisconnect: " + e.getMessage());
			}

			if(data == null) {
				return;
			}

			JSONObject obj = data.optJSONObject("Success");

			if(obj != null) {
				logMessage(getString(R.string.disconnected));
			}
		}
	};

	public ItronCallback readCallback = new ItronCallback.Stub() {
		@Override
		public void onResult(String result) {
			if(instance == null || driverApi == null) {
				return;
			}

			JSONObject data = null;

			try {
				data = new JSONObject(result);
			} catch (JSONException e) {
				logMessage(e.getMessage());
			}

			// An unparsable read reply stops the service outright instead of retrying.
			if (data == null) {
				stopSelf();
				return;
			}

			switch(parseResponse(data, null)) {
				case 1: // success
					metersRead++;
					soundPool.play(soundId, 1, 1, 0, 0, 1);
					// Elapsed milliseconds are logged as seconds, for example 1234 ms as 1.234.
					long duration = SystemClock.elapsedRealtime() - startTime;

					logMessage(getString(R.string.Duration) + Double.toString(duration / 1000.0) + getString(R.string.s));

					if (!BarcodeUtils.isBlank(serialNumber)) {
						stopSelf();
					} else {
						handler.post(() -> readMeters()); // a scan goes on with its next meter
					}

					break;
				case 2: // error
					data = data.optJSONObject("Error");
					if (data == null) {
						break;
					}

					if(retries > 1) {
						if(!BarcodeUtils.isBlank(serialNumber)) {
							retries--;
						}

						// An error whose message contains this text leads to a reconnect rather
						// than another read attempt.
						if(data.optString("ErrorMessage", "").contains("Invalid type connection")) {
							handler.post(new ItronConnector(ItronService.this));
						} else {
							handler.post(() -> readMeters());
						}
					} else {
						BarcodeUtils.speak(tts, Integer.toString(metersRead) + " " + getString(R.string.metersRead));
						logMessage(Integer.toString(metersRead) + " " + getString(R.string.metersRead));
						stopSelf();
					}
					break;
				case 3: // meter data
					data = data.optJSONObject("Data");
					if (data == null) {
						break;
					}

					// Meter data goes to native processing; the result is HTML-escaped and
					// newlines become <br/> tags. No further read or stop is triggered from this
					// case.
					String processed = UtilsJNI.itronProcessData(data.toString());
					logMessage(TextUtils.htmlEncode(processed).replace("\n", "<br/>"));
					break;
			}
		}
	};

	/**
	 * Owns the binding lifecycle and is the path through which every command reaches the driver.
	 */
	public class DriverConnection implements ServiceConnection {
		/**
		 * Resolved when the connection object is created in onCreate and sent as the application
		 * id with each command.
		 */
		public String driverPackage = getString(R.string.itron_package);

		public void sendCommand(String command, ItronCallback callback) throws RemoteException {
			// Copies driverApi to a local so the null check and the call use the same reference
			// even if a disconnect clears the field.
			ItronServiceApi api = driverApi;

			if(api == null) {
				throw new RemoteException("Service not bound!");
			}

			// Status 0 means the command was accepted; codes 1 to 4 and any other value become
			// RemoteException messages that the callers log.
			switch(api.initDevice(driverPackage, command, callback)) {
				case 0:
					break;
				case 4:
					throw new RemoteException("Wrong application Id (not be null!)");
				case 1:
					throw new RemoteException("Invalid command");
				case 2:
					throw new RemoteException("Invalid callback");
				case 3:
					throw new RemoteException("Internal error");
				default:
					throw new RemoteException("Unknown error");
			}
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if(service == null) {
				driverApi = null;
			} else {
				IInterface localInterface = service.queryLocalInterface("com.itron.wh.androiddriver.service.aidl.IItronServiceApi");
				driverApi = localInterface != null && localInterface instanceof ItronServiceApi
						? (ItronServiceApi) localInterface
						: new ItronServiceApi.Stub.Proxy(service);
			}

			try {
				JSONObject dataEx = new JSONObject();
				dataEx.put("ATS", true);

				if(driverApi == null) {
					throw new RemoteException("Service not bound!");
				}

				driverApi.setDriverSettings(dataEx.toString());
				logToUi("Itron " + getString(R.string.connected));
			} catch (RemoteException e) {
				logToUi("Unable to set Driver settings");
			} catch (JSONException e) {
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing driverApi makes readMeters and the read and connect callbacks return early,
			// and sendCommand throw, until a new connection arrives.
			driverApi = null;
			logToUi("Itron disconnected unexpected");
		}

		void unbind() {
			// onCreate always binds, so the binding is released even when the driver is not (or
			// no longer) connected; only then is nothing logged.
			unbindService(this);
			if(driverApi != null) {
				driverApi = null;
				logToUi("Itron " + getString(R.string.disconnected));
			}
		}

		/**
		 * Uses the same update action and log extra as logMessage, so both reach the UI the same
		 * way.
		 */
		public void logToUi(String message) {
			Intent i = new Intent("com.meltanix.dgradio.update");
			i.putExtra("log", message);
			sendBroadcast(i);
		}
	}
}
