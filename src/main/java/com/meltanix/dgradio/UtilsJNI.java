/*
 * Declares the static entry points into the native dgRadio library for several radio meter
 * protocols, plus text parse and format helpers. It loads no library itself, so a class that loads
 * dgRadio must be initialized before any call. The callers here use an init call to set protocol
 * state from the inputs, then feed received bytes to the matching proceed call and act on the
 * bytes it returns.
 */
package com.meltanix.dgradio;

public class UtilsJNI {
	public static native String parse(final String data);
	public static native String xml2html(final String xml, final String type);
	public static native String processMeter(final byte[] data);
	
    // Related to getting OMS Parameters
    public static native void omsInitPara(final int factor, final String module, final String stand,
    		final boolean reverseKey, final int channel, final String scale, final String fixedDate);
    public static native byte[] omsProceedPara(final byte[] receivedBytes);

    public static native void omsInitRadio(final boolean reverseKey);
    public static native void omsInitParaRead(boolean reverseKey, int channel);

	public static native void wavenisInitPara(final int factor, final String module, final double stand, final int channelNo);
    public static native byte[] wavenisProceedPara(final byte[] receivedBytes);
    /**
     * Returns the acknowledgment frame that WavenisPara writes after each non-empty proceed reply.
     */
    public static native byte[] wavenisSendReceivedOK();
	public static native byte[] wavenisProceedRadio(final byte[] receivedBytes);
	public static native String wavenisInitRadio(final double latitude, final double longitude, 
			String meterId, String repeaterRoute, int channelNo);

    // Related to getting Aqua Parameters
    public static native String aquaInitPara(final int factor, final String jsonMis, 
    		double latitude, int module, int channelNo);
    public static native byte[] aquaProceedPara(final byte[] receivedBytes);

    public static native String aquaInitRadio(final double latitude, final double longitude, String meterId, int channelNo);
	public static native byte[] aquaProceedRadio(final byte[] receivedBytes);

	/**
	 * A non-blank result is an error or state keyword such as "NoMoreMeter", "NoMeterInRange" or
	 * "delayed"; reset is true after a reconnect.
	 */
	public static native String sontexInitRadio(final double latitude, final double longitude, 
			String meterId, int meterIndex, int channelNo, boolean reset);
	/**
	 * An empty array starts the exchange. Replies begin with a state byte, and '0', '1' and '2'
	 * are handled by SontexService.
	 */
	public static native byte[] sontexProceedRadio(final byte[] receivedBytes);

	public static native void itronInitSingleRadio(int channelNo);
    public static native String itronInitRadio(final double latitude, final double longitude);
	public static native String itronProcessData(final String json);

}
