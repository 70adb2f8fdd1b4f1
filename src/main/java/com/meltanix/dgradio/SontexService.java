/*
 * Runs a started Android service that reads Sontex meters over a Bluetooth serial radio on a
 * background MeterReader thread. onCreate sets up the native bridge, the pop sound,
 * text-to-speech, a notification and location listening, and starts the thread last. The location
 * callbacks fill the static latitude and longitude, which every radio init call reads. The static
 * target fields (meterId, meterIndex, radioChannel, radioName, radioMac) are read by the thread,
 * and it clears meterId and meterIndex when a target is finished. The thread reports progress as
 * "com.meltanix.dgradio.update" broadcasts with a "log" extra, and calls stopSelf when it ends;
 * onDestroy then interrupts and joins it and releases everything.
 */
package com.meltanix.dgradio;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import app.barcode.BarcodeUtils;
import app.barcode.BluetoothSerialThread;
import lib.app.service.util.ServiceUtils;

import com.meltanix.shared.JNI;

import java.io.IOException;
import java.util.Arrays;

public class SontexService extends Service implements
        LocationListener, TextToSpeech.OnInitListener {
    static {
        // Loading dgRadio here makes the UtilsJNI native methods callable once this class is
        // initialized.
        System.loadLibrary("dgRadio");
    }
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null while the service is alive.
     */
    public static SontexService instance;

    public SoundPool soundPool;
    public int popSoundId;
    
    public TextToSpeech tts = null;
    
    /**
     * Written by onLocationChanged and read by the reader thread at each radio init; both stay 0
     * until the first fix arrives.
     */
    public static double latitude = 0;
    public static double longitude = 0;
    public LocationManager locationManager;
    /**
     * When non-blank, connect failures count against the retry budget and a finished read or
     * timeout ends the thread; null means keep polling.
     */
    public static String meterId;
    public static int meterIndex;
    public static int radioChannel;
    public static String radioName;
    public static String radioMac;
    /**
     * Keeps the last successful result, so a failed fetch shows the previous text again.
     */
    public static String sontexResult;
    public MeterReader readerThread;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null; // not allow binding
    }

    @Override
    public void onCreate() {
    	JNI.init(this);
        JNI.attach(this);

    	soundPool = BarcodeUtils.createSoundPool();
    	popSoundId = soundPool.load(this, R.raw.pop, 1);
    	
        instance = this;
        
        tts = new TextToSpeech(this, this);
        
        // Sent after instance is set, so receivers that check it see the running service.
        sendBroadcast(new Intent("com.meltanix.dgradio.update"));
        
        ServiceUtils.showNotification(this, R.string.sontex_service);  

        // Get the location manager
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both providers report at most once a second and only after at least 1 m of movement.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, this);
        // Get an initial location, GPS first, then network
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The GPS fix is preferred and the network fix is the fallback; with neither, the
        // coordinates stay 0.
        if (location == null)
        	location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null)
        	// force and update of the initial location
            onLocationChanged(location);

        // Started last because run reads tts, soundPool and the coordinates set up above.
        readerThread = new MeterReader();
        readerThread.start();
    	
    }    
    
    @Override
    public void onInit(int status) {
        // Called by the TTS engine once it is ready; it applies the language from the
        // R.string.lang resource.
        BarcodeUtils.initTts(status, getString(R.string.lang), tts);
    }

    @Override
    public void onDestroy() {
        // stop listening to location
        locationManager.removeUpdates(this);

        // stop the serial thread
        if (readerThread != null) {
        	// The interrupt wakes any pause or sleep in run, and join blocks until the final
        	// report and disconnect are done.
        	readerThread.interrupt();
    		try { readerThread.join(); } catch (InterruptedException e) {}
        }	
        
    	// Cleared before the broadcast so receivers see the service as gone.
    	instance = null;
    	
    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	nm.cancel(R.string.sontex_service);
    	
    	sendBroadcast(new Intent("com.meltanix.dgradio.update"));

        // run speaks the meter count just before stopSelf, so this 100 ms polling loop lets that
        // announcement finish before shutdown.
        if (tts != null) {
        	// Wait until the last meter is spoken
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
        
        // Released after the join, when no thread can still play the pop sound.
        soundPool.release();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        latitude = location.getLatitude();
        longitude =  location.getLongitude();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    	
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

	/**
	 * Each loop pass prepares and connects the serial link, asks the native Sontex code to init
	 * for the current target, then relays frames between the radio and the native state machine
	 * until data is ready, a timeout, or a stop.
	 */
	public class MeterReader extends BluetoothSerialThread {
		
	    @Override
	    public void showStatus(String msg) {
	        Intent intent = new Intent("com.meltanix.dgradio.update");
			intent.putExtra("log", msg);
	    	sendBroadcast(intent);
		}
		
		/**
		 * Returns at once if an interrupt is already pending; otherwise the sleep throws
		 * InterruptedException when interrupted.
		 */
		public void pause(int ms) throws InterruptedException {
			if (isInterrupted()) return;
			Thread.sleep(ms);
		}
		
		@Override
		public void run() {
			byte[] bytes;
			long startTime = 0;
			int level = 0;
			// One budget of 3 is shared by connect retries for a specific meter and by level
			// timeouts. Connect failures go 3→2→1→0, and the fourth failure breaks out.
			int errorCount = 3;
			String errMsg;
			// Passed as the reset flag to sontexInitRadio. It is true after a new connection and
			// false for later passes on the same link.
			boolean firstRun = true;
			boolean running = true;
			boolean busy = false;
			long timeout;
			int metersRead = 0;
			double duration = 0;

			try {
				while (running && !isInterrupted()) {
					
					// If returns true, the serial is ready for read
					if (!prepare(SontexService.this, radioMac, radioName)) break;
						
					// If returns true then handle is ready
					if (!connect(true)) {
						disconnect();
						// retries are only counted while a specific meter is requested
						if (!BarcodeUtils.isBlank(meterId)) {
							if (errorCount <= 0) break;
							--errorCount;
						}
						// Waits 10 s before reconnecting, and the next init resets because
						// firstRun is true.
						pause(10000);
						firstRun = true;
						continue;
					}
					if (firstRun) pause(1000);

					try {
						bytes = readResponse(false);
						// A blank reply means a meter is ready. Otherwise the text is a known
						// keyword or an error to show.
						errMsg = UtilsJNI.sontexInitRadio(latitude, longitude, meterId, meterIndex, radioChannel, firstRun);

						if (!BarcodeUtils.isBlank(errMsg)) {
							if (errMsg.equals("NoMoreMeter")) {
								// no more meters
								meterId = null;
								meterIndex = 0;
								running = false;
							}
							else if (errMsg.equals("NoMeterInRange")) {
								// busy stops "no meter in range" from being shown and spoken on
								// every poll. A different error message or none clears it.
								if (!busy) {
									busy = true;
									String msg = getString(R.string.NoMeterInRange);
									showStatus(msg);
									BarcodeUtils.speak(tts, getString(R.string.NoMeterInRange));
									
								}
							}
							else {
								// "delayed" retries after 3 s without reset and without touching
								// busy.
								if (errMsg.equals("delayed")) {
									pause(3000);
									firstRun = false;
									continue;
								}
								showStatus(errMsg);
								busy = false;
							}
						}
						else busy = false; // a meter came in range
						if (busy) {
							pause(2000);
							firstRun = false;
							continue;
						}

						// run proceed radio
						bytes = UtilsJNI.sontexProceedRadio(new byte[0]);
						startTime = SystemClock.elapsedRealtime();
						boolean canSend = bytes.length > 2;

						if (canSend) { // can send 
							showStatus(new String(bytes, 2, bytes[1]));
							writeBytes(Arrays.copyOfRange(bytes, bytes[1] + 2, bytes.length));
						}
						else
							pause(2000);

						// run proceed bytes until data ready, timeout or failure
						timeout = SystemClock.elapsedRealtime() + 20000;
						level = 0;
						boolean dataReady = false;
						while (canSend && !isInterrupted()) {
							bytes = readResponse(true);
							if (bytes.length <= 0) {  // no data
								if (timeout > 0 && timeout < SystemClock.elapsedRealtime()) {
									// A timeout after at least one level, with budget left, costs
									// one error and retries the pass. Otherwise it gives up on a
									// specific target.
									if (level > 0 && errorCount > 0) {
										showStatus(getString(R.string.timeout_in_level) + " " + level + " " + errorCount);
										--errorCount;
										timeout = SystemClock.elapsedRealtime();
										break;
									}
									showStatus(getString(R.string.timeout_in_level) + " " + level);
									if (!BarcodeUtils.isBlank(meterId)) {
										meterId = null;
										meterIndex = 0;
										running = false;
									}
									break;
								}
								continue;
							}
							// An empty native reply means the frame is incomplete, so reading goes
							// on.
							bytes = UtilsJNI.sontexProceedRadio(bytes);
							if (bytes.length == 0) {
								timeout = SystemClock.elapsedRealtime() + 20000;
								continue; // wait for more data
							}
							// '0' carries the same length-prefixed status and frame layout as the
							// first reply; the 150 ms wait comes before sending, and level counts
							// the steps done.
							if (bytes[0] == '0' && bytes.length > 1) { // continue
								if (bytes[1] > 0)
									showStatus(new String(bytes, 2, bytes[1]));
								Thread.sleep(150); // wait for 150ms ;
								writeBytes(Arrays.copyOfRange(bytes, bytes[1] + 2, bytes.length));
								++level;
								timeout = SystemClock.elapsedRealtime() + 20000;
							}
							else if (bytes[0] == '1' && bytes.length > 1) { // stop - timeout
								if (bytes[1] > 0)
									showStatus(new String(bytes, 2, bytes[1]));
								if (level > 0 && errorCount > 0) {
									showStatus(getString(R.string.timeout_in_level) + " " + level + " " + errorCount);
									--errorCount;
									timeout = SystemClock.elapsedRealtime();
									break;
								}
								if (!BarcodeUtils.isBlank(meterId)) {
									meterId = null;
									meterIndex = 0;
									running = false;
								}
								break;
							}
							else if (bytes[0] == '2') { // data ready 
								++metersRead;
								soundPool.play(popSoundId, 1, 1, 0, 0, 1);
								duration = (SystemClock.elapsedRealtime() - startTime) / 1000.0;
								dataReady = true;
								break;
							}
						}

						if (dataReady) {
							try {
								// The handle must go through finalize, which returns an error
								// text. On error, sontexResult keeps its previous value, shown
								// below if there is one.
								long handle = JNI.prepare("getSontexResult");
								String result = JNI.getStr(handle);
								String error = JNI.finalize(handle);
								if (!error.isEmpty())
									throw new Exception(error);
								sontexResult = result;
							} catch (Exception e) {
								showStatus(e.getMessage());
							}
							
							// HTML-encoded, with newlines turned into <br/> tags, so the log
							// receiver gets markup-safe text.
							if (sontexResult != null)
								showStatus(TextUtils.htmlEncode(sontexResult).replace("\n", "<br/>"));
							showStatus(getString(R.string.Duration) + Double.toString(duration) + getString(R.string.s));
							// For a specific meter, a non-positive meterIndex makes one successful
							// read end the thread; a positive index keeps polling.
							if (!BarcodeUtils.isBlank(meterId) && meterIndex <= 0) {
								meterId = null;
								meterIndex = 0;
								running = false;
							}
						}
						firstRun = false;
					}
					catch (IOException e) {
						// On a serial error it announces the problem, drops the link, waits 5 s
						// and reconnects with a fresh reset.
						showStatus(e.getMessage());
						BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
						disconnect();
						pause(5000);
						firstRun = true;
					}
					catch (InterruptedException e) {
						// an interrupted wait inside a reading pass ends the reading (the catch
						// cleared the interrupt that the loop checks)
						running = false;
					}
				}
			}
			catch (InterruptedException e) {
				// Reached when an interrupt hits a pause outside the inner try, such as the
				// connect retry wait.
				showStatus(getString(R.string.interrupted));
			}

			// Report how many meters were read
			BarcodeUtils.speak(tts, Integer.toString(metersRead) + " " + getString(R.string.metersRead));
			showStatus(Integer.toString(metersRead) + " " + getString(R.string.metersRead));
			disconnect();
			SontexService.this.stopSelf();
		}
	}
}
