package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppHelper {
    /**
     * The app's data folder, ending in '/': the Zenner/ folder in the first non-removable, mounted
     * external files folder, the one DgRadio hands to NDK.init. Blank when there is none.
     */
    public static String getDataPath(Context context) {
        for (File dir : context.getExternalFilesDirs(null))
            if (dir != null && !Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(dir)))
                return dir.getAbsolutePath() + "/Zenner/";
        return "";
    }

    public static void requestPermission(Activity activity, String permission) {
        activity.requestPermissions(new String[] {permission}, 1234);
    }
}
