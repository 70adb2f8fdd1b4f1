package app.barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Small helpers shared by the screens and services: text checks, the barcode scanner app, speech,
 * sounds and log files.
 */
public class BarcodeUtils {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Asks the barcode scanner app for a scan; the result comes to onActivityResult. */
    public static void startScan(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), requestCode);
    }

    public static String getScanResult(Intent data) {
        String result = data.getStringExtra("SCAN_RESULT");
        return result == null ? "" : result;
    }

    public static void speak(TextToSpeech tts, String text) {
        if (tts != null)
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }

    public static void initTts(int status, String lang, TextToSpeech tts) {
        if (status == TextToSpeech.SUCCESS && tts != null)
            tts.setLanguage(new Locale(lang));
    }

    public static SoundPool createSoundPool() {
        return new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build()).build();
    }

    /** Appends one line to the file. A file that can't be written is left as it is. */
    public static void appendLog(String file, String line) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            android.util.Log.e("dgRadio", file + ": " + e.getMessage());
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
