package com.meltanix.dgradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part around dgRadio in tests and in the start: the maker's dgUpdate and dgBackup
 * apps installed, Bluetooth on, permissions granted, external storage mounted, and the radio
 * settings that dgUpdate writes (radio.ini in the Zenner/ data folder).
 */
public final class Host {
    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.dataDir = app().getDataDir().getParent() + "/" + packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Prepares the host and writes the settings, one "name=value" line each; returns the data folder. */
    public static File prepare(String... settings) throws IOException {
        install("com.meltanix.dgupdate");
        install("com.meltanix.dgbackup");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File files = app().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED);
        File dir = new File(files, "Zenner");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "radio.ini"))) {
            for (String line : settings)
                writer.write(line + "\n");
        }
        return dir;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static boolean await(double seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }
}
