/*
 * Runs a background Android service that reads water meters through a Bluetooth serial radio, with
 * native code handling the radio protocol. onCreate sets up sound, speech, a notification and
 * location updates, then starts a MeterReader thread. Location callbacks keep static coordinates
 * that the thread passes to the native radio init. The thread connects, initializes the radio and
 * the meter, then relays frames through UtilsJNI.aquaProceedRadio until a reply ends the session,
 * a meter is read, or 20 seconds pass with no input. Status text leaves as NOTIFY broadcasts. The
 * thread stops the service when it ends, and onDestroy interrupts and joins it.
 */
package com.meltanix.dgradio;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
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

public class AquaService extends Service implements LocationListener, TextToSpeech.OnInitListener {
  
  public static boolean running;
  /**
   * When non-blank, the reader handles only this meter: it clears the id and leaves its main loop
   * after one read, one timeout, or the fourth ended session.
   */
  public static String meterId;
  public static int radioChannel;
  public static String radioMac;
  public static String radioName;
  public static final String NOTIFY = "com.meltanix.dgradio.update";
  public static double latitude;
  public static double longitude;
  public SoundPool soundPool;
  public int popSoundId;
  public static AquaService instance;
  public MeterReader reader;
  public TextToSpeech tts = null;
  /**
   * Last string returned by the native getAquaResult call; cleared to null on each onCreate.
   */
  public static String result;
  public LocationManager locationManager;

  static {
    // Runs once when the class is initialized, so the native library is loaded before onCreate
    // calls into JNI.
    System.loadLibrary("dgRadio");
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is refused; the service is only started and stopped.
    return null;
  }

  @Override
  public void onCreate() {
    JNI.init(this);
    JNI.attach(this);
    soundPool = BarcodeUtils.createSoundPool();
    popSoundId = soundPool.load(this, R.raw.pop, 1);
    instance = this;
    running = true;
    result = null;
    tts = new TextToSpeech(this, this);
    // Sent after instance and running are set, so receivers of this extra-less broadcast see the
    // new state.
    Intent i = new Intent(NOTIFY);
    sendBroadcast(i);
    ServiceUtils.showNotification(this, R.string.aqua_service);
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Both providers report into the same static fields, at most every 1000 ms and after a 1 m
    // move.
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
    // A last known GPS fix is preferred and network is the fallback, so the first radio init can
    // have coordinates; with neither, both stay 0.0.
    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (location == null)
      location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    if (location != null)
      onLocationChanged(location);
    // Started last, once tts, soundPool and location state exist for the thread to use.
    reader = new MeterReader();
    reader.start();
  }
  
  @Override
  public void onDestroy() {
    locationManager.removeUpdates(this);
    if (reader != null) {
      // Interrupting ends the thread's sleeps; join waits for it so it no longer plays sounds or
      // speaks once soundPool and tts are released below.
      reader.interrupt(); 
      try {
        reader.join();
      } catch (InterruptedException ex) {
      }
    }
    instance = null;
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notificationManager.cancel(R.string.aqua_service);
    Intent i = new Intent(NOTIFY);
    sendBroadcast(i);
    if (tts != null) {
      // Waits in 100 ms steps for speech in progress, such as the spoken meter count, to finish
      // before shutting the engine down.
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
  }
  
  @Override
  public void onLocationChanged(Location location) {
  if (location == null)
    return;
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
  
  @Override
  public void onInit(int status) {
    // Passes the init status, the lang resource and the engine to BarcodeUtils for setup.
    BarcodeUtils.initTts(status, getString(R.string.lang), tts);
  }
  
  /**
   * Worker thread using the prepare, connect, readResponse and write methods it inherits from
   * BluetoothSerialThread.
   */
  public class MeterReader extends BluetoothSerialThread {
    @Override
    public void run() {
      // Counts ended sessions for a targeted meter; the post-decrement makes checks see 3, 2, 1,
      // 0, so only the fourth '0' reply stops the loop.
      int delayNum = 3;
      boolean initMeter = true;
      boolean noMeterShown = false;
      int metersRead = 0;
      long end;
      byte received[];
      try {
        main_loop: while (initMeter && !isInterrupted()) {
          // A failed prepare ends all reading; a failed connect retries after 10 s.
          if (!prepare(AquaService.this, AquaService.radioMac, radioName))
            break;
          if (!connect(false)) {
            disconnect();
            pause(10000);
            continue;
          }
          byte buf[];
          try {
            // A blank result means the radio is ready; any other text is an error to show.
            String errString = UtilsJNI.aquaInitRadio(latitude, longitude, meterId, radioChannel);
            if (!BarcodeUtils.isBlank(errString)) {
              if (errString.equals("NoMeterInRange")) {
                if (!noMeterShown) {
                  showStatus(getString(R.string.NoMeterInRange));
                  BarcodeUtils.speak(tts, getString(R.string.NoMeterInRange));
                  noMeterShown = true;
                }
              } else {
                showStatus(errString);
                noMeterShown = false;
              }
            } else
              noMeterShown = false;
            // While no meter is in range the radio is polled every 2 seconds; the message is shown
            // and spoken once until a different error or none arrives.
            if (noMeterShown)
              pause(2000);
            else {
              initMeter();
              // The meter's reply to the init commands goes to native code; a non-empty result is
              // a frame to send on.
              buf = UtilsJNI.aquaProceedRadio(readResponse(false));
              boolean hasData = buf.length > 0;
              if (hasData) {
                // Shows bytes from index 11 up to but not including the last one; a 20-byte frame
                // shows bytes 11 to 18.
                showStatus(getString(R.string.read) + " " + new String(buf, 11, buf.length - 12).trim());
                writeWithoutLastByte(buf);
              } else
                pause(2000);
              end = SystemClock.elapsedRealtime() + 20000;
              int levelNum = 0;
              while (hasData && !isInterrupted()) {
                received = readResponse(true);
                if (received.length > 0) {
                  // Each non-empty read pushes the 20 s deadline forward.
                  end = SystemClock.elapsedRealtime() + 20000;
                  showStatus("< " + new String(received));
                  byte reply[] = UtilsJNI.aquaProceedRadio(received);
                  // An empty native reply means nothing to send yet; reading goes on.
                  if (reply.length == 0)
                    continue;
                  // The last byte gives the state: '0' ends the session, '2' means a meter was read
                  if (reply[reply.length - 1] == '0') {
                    if (reply.length > 1)
                      showStatus(new String(reply, 0, reply.length - 1));
                    if (!BarcodeUtils.isBlank(meterId) && delayNum-- <= 0) {
                      meterId = "";
                      initMeter = false;
                    }
                    resetMeter();
                    continue main_loop;
                  } else if (reply[reply.length - 1] == '2') {
                    metersRead++;
                    soundPool.play(popSoundId, 1, 1, 0, 0, 1);
                    showStatus("> " + new String(reply, 0, reply.length - 1));
                    writeWithoutLastByte(reply);
                    try {
                      // The promise is finalized whether or not a string came back; on an error,
                      // result keeps its previous value, which is then shown if there is one.
                      long promise = JNI.prepare("getAquaResult");
                      String res = JNI.getStr(promise);
                      String err = JNI.finalize(promise);
                      if (!err.isEmpty())
                        throw new Exception(err);
                      result = res;
                    } catch (Exception ex) {
                      showStatus(ex.getMessage());
                    }
                    if (result != null)
                      showStatus(TextUtils.htmlEncode(result).replace("\n", "<br/>"));
                    if (!BarcodeUtils.isBlank(meterId)) {
                      meterId = "";
                      initMeter = false;
                    }
                    continue main_loop;
                  } else {
                    // Counts intermediate exchanges, reported as the level reached if the session
                    // times out.
                    levelNum++;
                    if (reply.length > 1) {
                      showStatus("> " + new String(reply, 0, reply.length - 1));
                      writeWithoutLastByte(reply);
                    }
                  }
                } else {
                  // The deadline is checked only on reads that return nothing.
                  if (end > 0 && end < SystemClock.elapsedRealtime()) {
                    showStatus(getString(R.string.timeout_in_level) + " " + levelNum);
                    if (!BarcodeUtils.isBlank(meterId)) {
                      meterId = "";
                      initMeter = false;
                    }
                    resetMeter();
                    continue main_loop;
                  }
                }
              }
            }
          } catch (IOException ex) {
            // A connection problem is shown and spoken, then the link is dropped and the main loop
            // retries after 5 s.
            showStatus(ex.getMessage());
            BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
            disconnect();
            pause(5000);
          }
        }
      } catch (InterruptedException ex) {
        // An interrupt, as from onDestroy, ends the loop with this status.
        showStatus(getString(R.string.interrupted));
      }
      // However the loop ends, the count is spoken and shown, the link closed and the service
      // stopped.
      BarcodeUtils.speak(tts, Integer.toString(metersRead) + " " + getString(R.string.metersRead));
      showStatus(Integer.toString(metersRead) + " " + getString(R.string.metersRead));
      disconnect();
      stopSelf();
    }
    
    @Override
    public void showStatus(String s) {
      // Each status line carries a "log" extra, which sets it apart from the extra-less state
      // broadcasts.
      Intent i = new Intent(NOTIFY);
      i.putExtra("log", s);
      sendBroadcast(i);
    }
    
    /**
     * Drains pending input, sends two line breaks and then STMAMT, waits three seconds and
     * discards the reply. Any failure but an interrupted pause is rethrown as IOException, so the
     * caller treats it as a connection problem; an interrupt ends the reading.
     */
    public void initMeter() throws IOException, InterruptedException {
      try {
        pause(1000);
        readResponse(false);
        writeString("\r\n");
        pause(500);
        writeString("\r\n");
        pause(500);
        writeString("STMAMT\r\n");
        pause(1000);
        pause(1000);
        pause(1000);
        readResponse(false);
      } catch (InterruptedException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    }

    /**
     * Sends STQ and then STZ, discarding each reply, before the main loop restarts; errors are
     * wrapped as in initMeter.
     */
    public void resetMeter() throws IOException, InterruptedException {
      try {
        writeString("STQ\r\n");
        pause(300);
        readResponse(false);
        writeString("STZ\r\n");
        pause(500);
        readResponse(false);
      } catch (InterruptedException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new IOException(ex.getMessage());
      }
    }
    
    /**
     * Returns at once if already interrupted so shutdown is not delayed; an interrupt during the
     * sleep throws and ends run through its outer catch.
     */
    public void pause(int milliseconds) throws InterruptedException {
      if (isInterrupted())
        return;
      sleep(milliseconds);
    }    
  }
}
