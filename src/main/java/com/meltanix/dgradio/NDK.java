/*
 * Declares a native init method taking locale, serial, ndkId and data path.
 */
package com.meltanix.dgradio;

public class NDK
{
	public static native void init(String locale, String serial, String ndkId, String dataPath);
}
