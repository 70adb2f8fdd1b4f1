package shared.app.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.barcode.BarcodeUtils;

import com.meltanix.shared.JNI;

import java.io.File;
import java.util.ArrayList;

public class AppUtils {
    public static String getSerial(Context context) {
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.UNKNOWN;
        }
    }

    /** The installed version of the package, which the native library is initialised with. */
    public static String getNdkId(Context context, String packageName) {
        try {
            return Long.toString(context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void makeDirs(String dir) {
        new File(dir).mkdirs();
    }

    /** The licence file that dgUpdate keeps, blank without dgUpdate. */
    public static String getLicenseFile(Context context) {
        String dir = JNI.getUpdatePath(context);
        return dir.isEmpty() ? "" : dir + "dgRadio.lic";
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the native licence check for one licensed option; 0 means licensed. */
    public static boolean hasLicense(Context context, String option) {
        long handle = JNI.prepare("checkLicense");
        JNI.paramStr(handle, "id", BarcodeUtils.getDeviceId(context));
        JNI.paramStr(handle, "file", getLicenseFile(context));
        JNI.paramStr(handle, "option", option);
        String result = JNI.getStr(handle);
        JNI.finalize(handle);
        return "0".equals(result);
    }

    /**
     * True when every permission is granted. Otherwise the missing ones are requested with request
     * code 1234, and the answer comes to onRequestPermissionsResult.
     */
    public static boolean checkPermissions(Activity activity, String... permissions) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions)
            if (!hasPermission(activity, permission))
                missing.add(permission);
        if (missing.isEmpty())
            return true;
        activity.requestPermissions(missing.toArray(new String[0]), 1234);
        return false;
    }
}
