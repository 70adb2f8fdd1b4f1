package com.meltanix.shared;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

/**
 * Java side of the native bridge. A call is a request handle: prepare names the function,
 * paramStr and paramInt add its parameters, getStr runs it, and finalize frees the handle and
 * returns its error text, "" when there is none.
 */
public class JNI
{
	/** The application context that init gave the bridge. */
	public static Context context;
	/** The component that attached itself last. */
	public static Context component;

	public static native long prepare(String name);
	public static native void paramStr(long handle, String name, String value);
	public static native void paramInt(long handle, String name, int value);
	public static native String getStr(long handle);
	public static native String finalize(long handle);

	public static void init(Context ctx)
	{
		context = ctx.getApplicationContext();
	}

	public static void attach(Context ctx)
	{
		component = ctx;
	}

	public static void showError(Activity activity, String error)
	{
		Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
	}

	/** The folder of the dgUpdate app, blank when it is not installed. */
	public static String getUpdatePath(Context ctx)
	{
		return getAppPath(ctx, "com.meltanix.dgupdate");
	}

	/** The folder of the dgBackup app, blank when it is not installed or storage is not mounted. */
	public static String getBackupPath(Context ctx)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return "";
		return getAppPath(ctx, "com.meltanix.dgbackup");
	}

	public static String getAppPath(Context ctx, String packageName)
	{
		try
		{
			return ctx.getPackageManager().getApplicationInfo(packageName, 0).dataDir + "/";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
