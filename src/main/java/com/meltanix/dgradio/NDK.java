package com.meltanix.dgradio;

public class NDK
{
	public static native void init(String tryProcessList, String tryMasterKeyDecryption, String activateMonitoring, String manualMode);
}
