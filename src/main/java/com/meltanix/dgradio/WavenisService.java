/*
 * Runs a background service that polls meters through a radio on a serial link and reports each
 * step as a broadcast. onCreate loads a sound, starts text-to-speech, shows a notification,
 * subscribes to network and GPS positions and starts the polling thread. The thread connects, has
 * native code start an exchange from the current position, meter id, repeater route and hop count,
 * then relays bytes between the link and the native code until an end marker, a result or a
 * timeout. Static fields carry settings and position between the service callbacks and the thread.
 * onDestroy interrupts and joins the thread before releasing speech and sound.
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

public class WavenisService extends Service
    implements LocationListener, TextToSpeech.OnInitListener {

    public MeterPollingThread pollThread;
    public SoundPool soundPool;
    public int popSoundId;

    /**
     * Set to true in onCreate; nothing in this class sets it back to false.
     */
    public static boolean running;
    public static String lastResult;
    /**
     * Points to the live service from onCreate until onDestroy clears it.
     */
    public static WavenisService instance;

    /**
     * Read by the polling thread on each pass. Once a meter id is set, a completed read or a final
     * timeout clears the meter id, route and hop count and ends polling.
     */
    public static String radioMac;
    public static String radioName;
    public static String meterId;
    public static String repeaterRoute;
    public static int hopCount;
    /**
     * Written by onLocationChanged on the main thread and read by the polling thread when each
     * exchange starts.
     */
    public static double latitude, longitude;
    public LocationManager locationManager;
    public TextToSpeech tts = null;

    /**
     * Drives the whole exchange cycle in run and stops the service when that cycle ends.
     */
    public class MeterPollingThread extends BluetoothSerialThread {

        @Override
        public void run() {
            int successCount = 0;
            boolean meterNotReadable = false;
            boolean firstConnect = true;
            boolean keepRunning = true;
            // Response window per level in milliseconds. A direct read allows 3000; a route allows
            // 3000 times the route's segment count plus one, so route "A;B" gives 9000.
            int radioReceiveTimeout = 3000;

            try {
                // A failed prepare ends polling, and with it the service.
                while (keepRunning && !isInterrupted() &&
                    prepare(WavenisService.this, WavenisService.radioMac, WavenisService.radioName)) {

                    // On a failed connect, waits 10 s and marks the next successful connect as
                    // fresh.
                    if (!connect(true)) {
                        disconnect();
                        pause(10 * 1000);
                        firstConnect = true;
                        continue;
                    }

                    // A fresh connection gets a one-second settle before the first exchange.
                    if (firstConnect) {
                        pause(1000);
                        firstConnect = false;
                    }

                    try {
                        readResponse(false);
                        // "NoMeterInRange" and "delayed" are handled specially; any other
                        // non-blank status is shown as it is.
                        String meterStatus = UtilsJNI.wavenisInitRadio(latitude, longitude,
                            meterId, repeaterRoute, hopCount);
                        if (!BarcodeUtils.isBlank(meterStatus)) {
                            // The no-meter message is spoken only once, until some other status
                            // or none clears the flag.
                            if (meterStatus.equals("NoMeterInRange")) {
                                if (!meterNotReadable) {
                                    showStatus(getString(R.string.NoMeterInRange));
                                    BarcodeUtils.speak(tts, getString(R.string.NoMeterInRange));
                                    meterNotReadable = true;
                                }
                            } else if (meterStatus.equals("delayed")) {
                                // Retries after 3 s without touching meterNotReadable.
                                pause(3 * 1000);
                                continue;
                            } else {
                                showStatus(meterStatus);
                                meterNotReadable = false;
                            }
                        } else {
                            meterNotReadable = false;
                        }

                        // While no meter is in range, retries every 2 s without sending anything.
                        if (meterNotReadable) {
                            pause(2 * 1000);
                            continue;
                        }

                        // An empty input asks the native code for the first outgoing frame. A
                        // non-empty frame starts with 17 bytes of text that are shown but not
                        // sent; only the bytes from index 17 on go to the link.
                        byte[] mosiBytes = UtilsJNI.wavenisProceedRadio(new byte[0]);

                        long timeStart = SystemClock.elapsedRealtime();
                        boolean active = (mosiBytes.length > 0);
                        if (active) {
                            showStatus(getString(R.string.read) +
                                " " + new String(mosiBytes, 0, 17));
                            if (BarcodeUtils.isBlank(repeaterRoute)) {
                                radioReceiveTimeout = 3 * 1000;
                            } else {
                                radioReceiveTimeout = 3 * 1000 * (repeaterRoute.split(";").length + 1);
                                showStatus(getString(R.string.via) + repeaterRoute);
                            }
                            writeBytes(Arrays.copyOfRange(mosiBytes, 17, mosiBytes.length));
                        }
                        else {
                            // With nothing to send, waits 2 s and skips the receive loop.
                            pause(2 * 1000);
                        }

                        // The deadline is an absolute elapsedRealtime value, renewed whenever
                        // progress is made.
                        long responseTimeout = radioReceiveTimeout + SystemClock.elapsedRealtime();
                        // level counts the frames forwarded to deeper levels. retriesLeft is
                        // shared across all levels and is never reset within an exchange.
                        int retriesLeft = 3, level = 0;

                        while (active) {
                            if (isInterrupted()) break;

                            // An empty array means nothing arrived yet, so control falls to the
                            // deadline check.
                            byte[] misoBytes = readResponse(true);
                            int bytes = misoBytes.length;

                            if (bytes > 0) {
                                mosiBytes = UtilsJNI.wavenisProceedRadio(misoBytes);
                                // The native code consumed the input without a reply, so keep
                                // listening with a fresh window.
                                if (mosiBytes.length == 0) {
                                    responseTimeout = radioReceiveTimeout + SystemClock.elapsedRealtime();
                                    continue;
                                }

                                // The last byte tells how the radio exchange continues
                                if (mosiBytes[mosiBytes.length-1] ==  '0') {
                                    // Marker '0' ends the exchange without a read; the bytes
                                    // before the marker are shown.
                                    showStatus(new String(mosiBytes, 0, mosiBytes.length-1));
                                    break;
                                } else if (mosiBytes[mosiBytes.length-1] == '2') {
                                    // Marker '2' is a completed read: it is counted, a sound
                                    // plays, and the first 7 bytes go to the link before the
                                    // result text is fetched.
                                    successCount++;
                                    soundPool.play(popSoundId, 1, 1, 0, 0, 1);
                                    writeBytes(Arrays.copyOf(mosiBytes, 7));
                                    double duration = (SystemClock.elapsedRealtime() - timeStart) / 1000.0;

                                    try {
                                        // The handle is prepared, read and finalized in that
                                        // order; finalize returns an error text, and an empty one
                                        // means success.
                                        long handle = JNI.prepare("getWavenisResult");
                                        String result = JNI.getStr(handle);
                                        String error = JNI.finalize(handle);
                                        if (!error.isEmpty()) {
                                            throw new Exception(error);
                                        }
                                        // lastResult changes only when no error comes back, so the
                                        // line below may show the previous result, or none.
                                        lastResult = result;
                                    } catch (Exception e) {
                                        showStatus(e.getMessage());
                                    }

                                    if (lastResult != null)
                                        showStatus(TextUtils.htmlEncode(lastResult).replace("\n", "<br/>"));
                                    showStatus(getString(R.string.Duration) + Double.toString(duration)
                                        + getString(R.string.s));
                                    // With a meter id set, the polling loop ends after this read,
                                    // and the meter id, route and hop count are cleared.
                                    if (!BarcodeUtils.isBlank(meterId)) {
                                        meterId = null;
                                        repeaterRoute = null;
                                        hopCount = 0;
                                        keepRunning = false;
                                    }
                                    break;
                                } else {
                                    // Any other marker means one more level. The first 7 bytes are
                                    // sent; if more than 8 bytes came back, then after 500 ms the
                                    // bytes from index 7 up to but not including the marker are
                                    // sent. For 10 bytes that sends 0–6, then 7–8.
                                    level++;
                                    writeBytes(Arrays.copyOf(mosiBytes, 7));
                                    if (mosiBytes.length > 8) {
                                        Thread.sleep(500);
                                        writeBytes(Arrays.copyOfRange(mosiBytes, 7, mosiBytes.length - 1));
                                    }
                                    responseTimeout = radioReceiveTimeout + SystemClock.elapsedRealtime();
                                }
                            }
                            else if (responseTimeout > 0 &&
                                responseTimeout < SystemClock.elapsedRealtime()) {
                                // A timeout before any level, or with no retries left, ends the
                                // exchange. Past level 0, the three retries give up to three extra
                                // windows, and the fourth timeout ends it.
                                if (level <= 0 || retriesLeft <= 0) {
                                    showStatus(getString(R.string.timeout_in_level) + " " + level);
                                    if (!BarcodeUtils.isBlank(meterId)) {
                                        meterId = null;
                                        repeaterRoute = null;
                                        hopCount = 0;
                                        keepRunning = false;
                                    }
                                    break;
                                } else {
                                    showStatus(getString(R.string.timeout_in_level) + " " + level + " " + retriesLeft);
                                    retriesLeft--;
                                    responseTimeout = radioReceiveTimeout + SystemClock.elapsedRealtime();
                                }
                            }
                        } // while active
                    }
                    catch (IOException e) {
                        // After a link error, disconnects, waits 5 s and treats the next connect
                        // as fresh.
                        showStatus(e.getMessage());
                        BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                        disconnect();
                        pause(5 * 1000);
                        firstConnect = true;
                    }
                }
            }
            catch (InterruptedException e) {
                // An interrupt, for example from onDestroy, ends the outer loop here.
                showStatus(getString(R.string.interrupted));
            }

            // Announces the count and stops the service, which leads to onDestroy.
            BarcodeUtils.speak(tts, Integer.toString(successCount) + " " + getString(R.string.metersRead));
            showStatus(Integer.toString(successCount) + " " + getString(R.string.metersRead));
            disconnect();
            stopSelf();
        }

        @Override
        public void showStatus(String message) {

            // Each status line travels as the "log" extra of the update broadcast.
            final Intent broadcastIntent = new Intent("com.meltanix.dgradio.update");
            broadcastIntent.putExtra("log", message);
            sendBroadcast(broadcastIntent);
        }

        /**
         * Skips sleeping once interrupted; an interrupt during the sleep throws, and that ends
         * run.
         */
        public void pause(int ms) throws InterruptedException {
            if (!isInterrupted())
                Thread.sleep(ms);
        }
    }

    @Override
    public void onDestroy() {
        // The thread is interrupted and joined so that it no longer uses speech or sound when they
        // are released below.
        locationManager.removeUpdates(this);
        if (pollThread != null) {
            pollThread.interrupt();
            try {
                pollThread.join();
            }
            catch (InterruptedException e) {
            }
        }
        instance = null;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.wavenis_service);
        // A broadcast without a log extra lets listeners notice that the service has gone.
        sendBroadcast(new Intent("com.meltanix.dgradio.update"));
        if (tts != null) {
            // Waits for any pending speech, such as the meters-read count, before shutting it
            // down.
            while (tts.isSpeaking()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        soundPool.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Prepares the native layer before the thread makes any native calls.
        JNI.attach(this);
        JNI.init(this);

        soundPool = BarcodeUtils.createSoundPool();
        popSoundId = soundPool.load(this, R.raw.pop, 1);
        instance = this;
        running = true;
        lastResult = null;
        this.tts = new TextToSpeech(this, this);
        sendBroadcast(new Intent("com.meltanix.dgradio.update"));
        // Display a notification about the running service.
        ServiceUtils.showNotification(this, R.string.wavenis_service);

        // Get a reference to the LocationManager object.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Asks both providers for updates every 1000 ms or 1 m. The last known GPS fix, or else
        // the network one, seeds the coordinates before polling starts.
        locationManager.requestLocationUpdates("network", 1000, 1, this);
        locationManager.requestLocationUpdates("gps", 1000, 1, this);
        Location lastLoc = locationManager.getLastKnownLocation("gps");
        if (lastLoc == null) {
            lastLoc = locationManager.getLastKnownLocation("network");
        }
        if (lastLoc != null) {
            onLocationChanged(lastLoc);
        }

        // Started last, so sound and the first coordinates are ready; speech finishes starting
        // asynchronously through onInit.
        pollThread = new MeterPollingThread();
        pollThread.start();
    }

    @Override
    public void onInit(int status) {
        // Runs once the engine has started and sets it up with the configured language.
        BarcodeUtils.initTts(status, getString(R.string.lang), tts);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location leaves the previous coordinates in place.
        if (location == null) return;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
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

    static {
        // Loads the native library when the class loads, before any native call.
        System.loadLibrary("dgRadio");
    }
}
