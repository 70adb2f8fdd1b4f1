/*
 * Keeps a Bluetooth serial link to a meter radio receiver, reads wireless meter frames from it and
 * passes each frame to native code for decoding. onCreate sets up the native hooks, sound,
 * text-to-speech and the notification, then starts the MeterReader thread. onDestroy interrupts
 * and joins that thread before releasing the rest. The thread loops through connect, a one-time
 * device setup chosen by radio name, and a frame reader chosen by flags set during that setup.
 * Each frame reader returns the payload followed by one signal-strength byte, or an empty array
 * when no frame arrived. Decoded text and meter XML are broadcast, and the distinct meter ids seen
 * are counted and announced when the thread ends.
 */
package com.meltanix.dgradio;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import app.barcode.BarcodeUtils;
import app.barcode.BluetoothSerialThread;

import com.meltanix.shared.JNI;

import lib.app.service.util.ServiceUtils;

import shared.app.common.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OMSService extends Service implements TextToSpeech.OnInitListener
{
	/**
	 * Read only during SIRT setup, where it selects which command sequence is sent and whether the
	 * external-RF status is shown.
	 */
	public static boolean useRfExtern;

	/**
	 * Assigned in onCreate and cleared in onDestroy, so it is non-null only while the service
	 * exists.
	 */
	public static OMSService instance;

	public static boolean running;

	/**
	 * Name and address handed to prepare() on every connection attempt. The name also picks the
	 * setup branch after each reset.
	 */
	public static String radioName;
	public static String radioMac;

	public TextToSpeech tts = null;
	public MeterReader readerThread;

	public SoundPool soundPool;
	public int popSoundId;

	/**
	 * Loads the native library when the class is initialised, before the JNI calls in onCreate
	 * run.
	 */
	static
	{
		System.loadLibrary("dgRadio");
	}

	@Override
	public void onCreate()
	{
		JNI.init(this);
		JNI.attach(this);

		soundPool = BarcodeUtils.createSoundPool();
		popSoundId = soundPool.load(this, R.raw.pop, 1);
		// instance and running are set before the update broadcast goes out, so receivers of that
		// broadcast see the service as up.
		instance = this;
		running = true;
		tts = new TextToSpeech(this, this);

		sendBroadcast(new Intent("com.meltanix.dgradio.update"));

		ServiceUtils.showNotification(this, R.string.oms_service);

		// Started last because run() uses tts, soundPool and the notification state set up above.
		readerThread = new MeterReader();
		readerThread.start();
	}

	@Override
	public void onDestroy()
	{
		// The reader's loops check isInterrupted() and sleep in short steps, so the interrupt ends
		// them. join() waits for the thread's final speech and status to be issued before tts and
		// soundPool are released below.
		if (readerThread != null)
		{
			readerThread.interrupt();
			try
			{
				readerThread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		instance = null;
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.oms_service);
		sendBroadcast(new Intent("com.meltanix.dgradio.update"));

		if (tts != null)
		{
			// Lets pending speech, such as the reader's final meter count, finish before stop()
			// and shutdown() cut it off.
			while (tts.isSpeaking())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		soundPool.release();
	}

	/**
	 * Called by TextToSpeech once the engine from onCreate has started. The status is passed on
	 * together with the localized language string.
	 */
	@Override
	public void onInit(int status)
	{
		BarcodeUtils.initTts(status, getString(R.string.lang), tts);
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public android.os.IBinder onBind(Intent intent)
	{
		return null;
	}

	public void playSound()
	{
		soundPool.play(popSoundId, 1, 1, 0, 0, 1);
	}

	/**
	 * Runs on its own thread and uses inputStream, outputStream, prepare, connect and disconnect
	 * from BluetoothSerialThread.
	 */
	public class MeterReader extends BluetoothSerialThread
	{
		@Override
		public void showStatus(String text)
		{
			Intent intent = new Intent("com.meltanix.dgradio.update");
			intent.putExtra("log", text);
			intent.putExtra("color", "");
			sendBroadcast(intent);
		}

		/**
		 * Writes a 16-bit CRC in place. It covers bytes from index 1 up to, but not including,
		 * length-3. The high byte goes to length-3 and the low byte to length-2, and the last byte
		 * is left untouched. For length 8, bytes 1..4 are summed, the CRC lands at 5 and 6, and
		 * byte 7 stays as it was. The length check keeps at least one summed byte.
		 */
		public byte[] appendCrc(byte[] buffer) throws Exception
		{
			if (buffer.length < 1 + 4)
				throw new Exception("buffer range crc error");

			int crc = 0xffff;
			for (int i = 1; i < buffer.length - 1 - 2; ++i)
			{
				// Swaps the two register bytes and XORs in the next byte. The three shift steps
				// that follow are the table-free update for polynomial 0x1021. The masks keep the
				// Java int within 16 bits.
				crc = 0xffff & (crc << 8 | crc >>> 8) ^ (0xff & (int)buffer[i]);
				crc = crc ^ (crc & 0xff) >> 4;
				crc = crc ^ (0xffff & crc << 12);
				crc = crc ^ (0xffff & (crc & 0xff) << 5);
			}

			crc = 0xffff & crc;

			buffer[buffer.length - 1 - 2] = (byte)(0xff & crc >> 8);
			buffer[buffer.length - 1 - 1] = (byte)(0xff & crc >> 0);
			return buffer;
		}

		public void broadcastXml(String xml)
		{
			Intent intent = new Intent("com.meltanix.dgradio.list");
			intent.putExtra("xml", xml);
			sendBroadcast(intent);
		}

		/**
		 * Gathers chunks until a whole frame is present. A frame starts with 0x11 and byte 1 holds
		 * the payload count L, so the frame is L+12 bytes long. For L=20 the frame is 32 bytes,
		 * bytes 2..21 are returned and the signal byte comes from index 24, capped at 100. It
		 * returns an empty array on a zero count, another lead byte, an interrupt, or 21 polls of
		 * 50 ms with no data.
		 */
		public byte[] readShortFrame() throws java.io.IOException, InterruptedException
		{
			// wait for a complete frame
			byte[] buffer = new byte[1024];
			int length = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int loops = 0;
			while (!isInterrupted() && loops++ <= 20)
				if (inputStream.available() <= 0)
				{
					Thread.sleep(50);
				}
				else
				{
					int ret = inputStream.read(buffer, 0, buffer.length);
					if (ret <= 0)
						continue;
					baos.write(buffer, 0, ret);

					// The frame length is decided once, as soon as the first two bytes are
					// present.
					if (length == 0)
						if (baos.size() >= 2)
						{
							byte[] temp = baos.toByteArray();
							if (temp[0] == 0x11)
							{
								if (temp[1] != 0)
									length = 12 + (/*unsigned*/0xff & temp[1]);
								else
									break; // empty frame
							}
							else
								break; // unknown
						}

					if (length != 0)
						if (length <= baos.size())
						{
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							output.write(baos.toByteArray(), 2, length - 12);
							int rssi = 0xff & (int)baos.toByteArray()[length - 8 + 0];
							if (rssi > 100)
								rssi = 100;
							if (rssi < 0)
								rssi = 0;
							output.write(rssi);
							return output.toByteArray();
						}
					// Any arrival restarts the roughly one-second idle limit.
					loops = 0; // data received, keep waiting
				}

			return new byte[0];
		}

		/**
		 * Reads one byte at a time and drops bytes until 0xaa starts a frame; each start restarts
		 * a one-second deadline. A 0x23 byte followed by another 0x23 is stored only once. Once
		 * the 7-byte header is in, byte 2 sets how many bytes to wait for (7 + 2*b2) and byte 6
		 * sets the message end (7 + b6). For b2=20 and b6=30 it waits for 47 bytes, returns
		 * indices 6..36 and takes the signal byte from index 37.
		 */
		public byte[] readAaFrame() throws java.io.IOException, InterruptedException
		{
			// wait for complete frame of 'realMsgLength' bytes
			final int headerSizeBytes = 7;
			byte[] aaBuffer = new byte[1024];
			int aaLength = 0;
			int realMsgLength = 0;
			int aaPosition = 0;
			long maxWaitEndTime = 1 * 1000 + SystemClock.elapsedRealtime();
			boolean bSkip1 = false; // escape character
			while (!isInterrupted() && aaPosition != aaBuffer.length)
				if (inputStream.available() <= 0)
				{
					long now = SystemClock.elapsedRealtime();
					if (now > maxWaitEndTime)
						break;
					Thread.sleep(50);
				}
				else
				{
					int read = inputStream.read();
					if (read < 0)
						continue;
					if (aaPosition == 0)
					{
						if (read != 0xaa)
							continue;
						maxWaitEndTime = 1 * 1000 + SystemClock.elapsedRealtime();
					}

					if (bSkip1)
					{
						bSkip1 = false;
						if (read == 0x23)
							continue;
					}
					else if (read == 0x23)
					{
						bSkip1 = true;
					}
					aaBuffer[aaPosition++] = (byte)read;
					if (aaLength == 0 && aaPosition >= headerSizeBytes)
					{
						if (aaBuffer[0] != (byte)0xaa || aaBuffer[2] == 0)
							break; // unknown or empty frame
						aaLength = headerSizeBytes + 2 * (/*unsigned*/0xff & aaBuffer[2]);
						realMsgLength = headerSizeBytes + (/*unsigned*/0xff & aaBuffer[6]);
						if (realMsgLength <= headerSizeBytes)
							break;
					}

					if (aaLength != 0)
						if (aaLength <= aaPosition)
						{
							// skip header
							java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
							byte[] data = Arrays.copyOfRange(aaBuffer, headerSizeBytes - 1, realMsgLength);
							output.write(data);
							int rssi = 0xff & (int)aaBuffer[realMsgLength];
							if (rssi > 100)
								rssi = 100;
							if (rssi < 0)
								rssi = 0;
							output.write(rssi);
							return output.toByteArray();
						}
				}
			return new byte[0];
		}

		/**
		 * The header must be 01 fe ff 10, so aaLength is always 255 and the method waits until at
		 * least 255 bytes have been gathered. Byte 4 (not 0xff) gives the end index 4 + b4, and b4
		 * must exceed 8. For b4=40 it returns bytes 12..43 and takes the signal byte from index
		 * 11. Idle timeout and interrupt handling match readShortFrame.
		 */
		public byte[] readFeFrame() throws java.io.IOException, InterruptedException
		{
			// wait for complete frame of 'realMsgLength' bytes
			final int headerSizeBytes = 4;
			byte[] aaBuffer = new byte[1024];
			int aaLength = 0;
			int realMsgLength = 0;
			java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
			int loops = 0;
			while (!isInterrupted() && loops++ <= 20)
				if (inputStream.available() <= 0)
				{
					Thread.sleep(50);
				}
				else
				{
					int ret = inputStream.read(aaBuffer, 0, aaBuffer.length);
					if (ret <= 0)
						continue;
					baos.write(aaBuffer, 0, ret);

					if (aaLength == 0)
					{
						if (baos.size() >= headerSizeBytes)
						{
							byte[] test = baos.toByteArray();
							if (test[0] == (byte)0x01 && test[1] == (byte)0xfe && test[2] == (byte)0xff && test[3] == (byte)0x10)
								aaLength = /*unsigned*/0xff & test[2];
							else
								break; // unknown
						}
					}
					if (aaLength != 0)
						if (aaLength <= baos.size())
						{
							byte[] temp = baos.toByteArray();
							if (temp[4] != (byte)0xff)
								realMsgLength = headerSizeBytes + 8 + (/*unsigned*/0xff & temp[4]) - 8;
							else
								break; // unknown
							if (realMsgLength <= headerSizeBytes + 8 || realMsgLength > temp.length)
								break;
							java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
							output.write(temp, headerSizeBytes + 8, realMsgLength - (headerSizeBytes + 8));
							int rssi = 0xff & (int)temp[headerSizeBytes + 7];
							if (rssi > 100)
								rssi = 100;
							if (rssi < 0)
								rssi = 0;
							output.write(rssi);
							return output.toByteArray();
						}
					loops = 0; // data received, keep waiting
				}
			return new byte[0];
		}

		/**
		 * Hunts byte by byte for a 0xff start under a one-second deadline. The 12-byte header
		 * needs 0x11 at byte 1 and a nonzero count at byte 8, which gives the frame length 12 +
		 * b8. For b8=20 it copies indices 8..28, so the count byte is included and the last three
		 * bytes are dropped.
		 */
		public byte[] readFfFrame() throws java.io.IOException, InterruptedException
		{
			// wait for complete frame of 'realMsgLength' bytes
			final int headerSizeBytes = 12;
			byte[] aaBuffer = new byte[1024];
			int realMsgLength = 0;
			int aaPosition = 0;
			long maxWaitEndTime = 1 * 1000 + SystemClock.elapsedRealtime();
			while (!isInterrupted() && aaPosition != aaBuffer.length)
				if (inputStream.available() <= 0)
				{
					long now = SystemClock.elapsedRealtime();
					if (now > maxWaitEndTime)
						break;
					Thread.sleep(50);
				}
				else
				{
					int read = inputStream.read();
					if (read < 0)
						continue;
					if (aaPosition == 0)
					{
						if (read != 0xff)
							continue;
						maxWaitEndTime = 1 * 1000 + SystemClock.elapsedRealtime();
					}

					aaBuffer[aaPosition++] = (byte)read;
					if (realMsgLength == 0 && aaPosition >= headerSizeBytes)
						if (aaBuffer[0] != (byte)0xff || aaBuffer[1] != (byte)0x11 || aaBuffer[8] == 0)
							break; // unknown or empty frame
						else
						{
							realMsgLength = headerSizeBytes + (0xff & aaBuffer[8]);
						}

					if (realMsgLength != 0 && realMsgLength <= aaPosition)
					{
						if (realMsgLength == headerSizeBytes)
							break;
						java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
						// Scales raw byte 3 to 0..100, truncating toward zero. 200 gives 91.684,
						// stored as 91, and 0 gives -40, clamped to 0.
						int rssi = (int)((0xff & aaBuffer[3]) * 0.66 + -40.316);
						if (rssi > 100)
							rssi = 100;
						if (rssi < 0)
							rssi = 0;
						int tempPrefix = 0xff & aaBuffer[2];
						// When bit 7 of byte 2 is set, two zero bytes go in front of the payload.
						if ((tempPrefix & (1 << 7)) > 0)
						{
							output.write(0);
							output.write(0);
							byte[] data = Arrays.copyOfRange(aaBuffer, 8, realMsgLength - 3);
							output.write(data);
						}
						else
						{
							byte[] data = Arrays.copyOfRange(aaBuffer, 8, realMsgLength - 3);
							output.write(data);
						}
						output.write(rssi);
						return output.toByteArray();
					}
				}
			return new byte[0];
		}

		/**
		 * Decodes with the platform charset and stops at the first chunk holding a newline. Any
		 * text after the newline in that chunk is kept. If about 0.55 s passes without data, it
		 * returns what it has, possibly "".
		 */
		public String readLine() throws java.io.IOException, InterruptedException
		{
			String result = "";
			byte[] buffer = new byte[1024];
			int loops = 0;
			while (loops++ <= 10)
				if (inputStream.available() <= 0)
				{
					Thread.sleep(50);
				}
				else
				{
					int ret = inputStream.read(buffer, 0, buffer.length);
					if (ret <= 0)
						continue;
					String temp = new String(buffer, 0, ret);

					result += temp;
					if (temp.indexOf('\n') >= 0)
						break;
					loops = 0; // data received, keep waiting for the line end
				}
			return result;
		}

		/**
		 * lastMeterId only stops a sound for back-to-back repeats of the same id, while meterIds
		 * counts distinct ids for the final summary. maxWaitEndTime is a 60 s silence deadline and
		 * maxWaitEndTimeAlive a 90 s keep-alive deadline.
		 */
		@Override
		public void run()
		{
			int lastMeterId = 0;
			Set<Integer> meterIds = new HashSet<Integer>();
			UtilsJNI.omsInitRadio(true);

			long maxWaitEndTime = 1 * 60 * 1000 + SystemClock.elapsedRealtime();
			long maxWaitEndTimeAlive = 1 * 90 * 1000 + SystemClock.elapsedRealtime();
			// While true, the next connected pass runs device setup. It is set again after any
			// failed connect or I/O error.
			boolean reset = true;
			String temp;
			try
			{
				boolean bLance = false;
				boolean bSensus = false;
				boolean bAA = false;
				// The loop runs until the thread is interrupted or prepare() fails.
				while (!isInterrupted() && prepare(OMSService.this, radioMac, radioName))
				{
					// establish connection
					if (!connect(false))
					{
						// After a failed connect, waits 10 s and retries with setup forced.
						disconnect();
						reset = true;
						if (!isInterrupted())
							Thread.sleep(10 * 1000);
						continue;
					}

					byte[] output;
					try
					{
						if (reset)
						{
							String s = radioName;
							if (s.startsWith(""))
							{
								bLance = true;
								temp = "";
								showStatus(temp);
							}
							else if (s.startsWith("SIRT"))
							{
								readResponse(false);
								if (useRfExtern)
								{
									output = new byte[] {};
									appendCrc(output);
									writeBytes(output);
									readResponse(false);
									output = new byte[] {};
									temp = getString(R.string.SensusRFExtern);
									showStatus(temp);
								}
								else
								{
									output = new byte[] {};
									appendCrc(output);
									writeBytes(output);
									readResponse(false);
									output = new byte[] {};
								}
								appendCrc(output);
								writeBytes(output);
								readResponse(false);
								// A SIRT receiver is then read with readFfFrame.
								bSensus = true;
								temp = "Sensus SIRT";
								showStatus(temp);
							}
							else if (s.startsWith(""))
							{
								readResponse(false);
								output = "".getBytes();
								outputStream.write(output);
								temp = readLine();
								final String specialxt = "";
								// The license picks the 867 or the standard T1 radio command, and
								// the status name below.
								boolean zr867 = AppUtils.hasLicense(OMSService.this, "Zenner" + "867");
								if (temp.length() > 5 && temp.substring(0, 5).equalsIgnoreCase(specialxt))
								{
									int i = temp.indexOf('|');
									// Keeps the text between index 1 and the first '|', so
									// "#1.23|x" becomes "1.23".
									if (i > 0)
										temp = temp.substring(1, temp.indexOf('|'));
									temp = "MinoConnect " + temp;
									showStatus(temp);
									bAA = true;

									// open aa channel
									readPending();
									outputStream.write("".getBytes());
									readPending();
									outputStream.write("#comcl\r\n".getBytes());
									readPending();
									if (zr867)
										outputStream.write("#com radio wmbus_867_t1\r\n".getBytes());
									else
										outputStream.write("#com radio wmbus_t1\r\n".getBytes());
								}
								temp = zr867 ? "Zenner MinoConnect 867" : "Zenner MinoConnect";
								showStatus(temp);
							}
							Thread.sleep(500);
							reset = false;
						}

						// bAA is tested first, so it wins over the other flags.
						if (bAA)
						{
							output = readAaFrame();
							// In AA mode, a write is sent at most once every 90 s while frames are
							// being polled.
							if (maxWaitEndTimeAlive < SystemClock.elapsedRealtime())
							{
								outputStream.write("".getBytes());
								maxWaitEndTimeAlive = 1 * 90 * 1000 + SystemClock.elapsedRealtime();
							}
						}
						else if (bSensus)
						{
							output = readFfFrame();
						}
						else if (bLance)
						{
							readResponse(false);
							output = new byte[] {};
							outputStream.write(output);
							output = readFeFrame();
						}
						else
						{
							readResponse(false);
							output = new byte[] {};
							outputStream.write(output);
							output = readShortFrame();
						}
					}
					catch (java.io.IOException e)
					{
						// On an I/O error, reports it, speaks a warning, drops the link, waits 5 s
						// and forces setup again.
						showStatus(e.getMessage());
						BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
						disconnect();
						if (!isInterrupted())
							Thread.sleep(5 * 1000);
						reset = true;
						continue;
					}

					// Four bytes or fewer count as no frame.
					if (output.length > 4)
					{
						// Skips frames whose first byte is nonzero unless byte 1 is 0x44 and bytes
						// 2-3 are not 0x68 0x50. Frames starting with 0x00 always pass.
						if (output[0] != 0x00 && (output[1] != 0x44 || (output[2] == 0x68 && output[3] == 0x50)))
							continue;

						if (output[2] == (byte)0xa8 && output[3] == (byte)0x15)
							showStatus(BarcodeUtils.toHexString(output));

						// The text before the first space is parsed as the meter id. A non-numeric
						// start is ignored.
						temp = UtilsJNI.processMeter(output);
						if (!BarcodeUtils.isBlank(temp))
						{
							try
							{
								int end = temp.indexOf(' ');
								if (end > 0)
								{
									int id = Integer.parseInt(temp.substring(0, end));
									if (lastMeterId != id)
									{
										playSound();
										meterIds.add(id);
										lastMeterId = id;
									}
								}
							}
							catch (NumberFormatException e)
							{
								// ignore
							}
							// Cuts the first <meter>…</meter> block out for the list broadcast.
							// "12 A<meter>x</meter>B" broadcasts "<meter>x</meter>" and shows "12
							// AB".
							int start = temp.indexOf("<meter>");
							if (start >= 0)
							{
								int end = temp.indexOf("</meter>");
								if (end >= 0)
								{
									end += "</meter>".length();
									String xml = temp.substring(start, end);
									temp = temp.length() > end ? temp.substring(0, start) + temp.substring(end) : temp.substring(0, start);
									broadcastXml(xml);
								}
							}
							showStatus(temp);
							// A decoded meter rearms the 60 s silence announcement.
							maxWaitEndTime = 1 * 60 * 1000 + SystemClock.elapsedRealtime();
						}
					}
					else
					{
						if (maxWaitEndTime > 0 && maxWaitEndTime < SystemClock.elapsedRealtime())
						{
							// Zero disables the announcement, so it is spoken once per silent
							// stretch.
							maxWaitEndTime = 0;

							String message = getString(R.string.NoNewMetersReceived);
							BarcodeUtils.speak(tts, message);

							Thread.sleep(1000);
						}
						else
							Thread.sleep(50);
					}
				}
			}
			catch (InterruptedException e)
			{
				// Reached when onDestroy interrupts the thread.
				temp = getString(R.string.interrupted);
				showStatus(temp);
			}
			catch (Exception e)
			{
				temp = "exception: " + e.getMessage();
				showStatus(temp);
			}

			// The summary is spoken and shown after every kind of loop exit, before the service
			// stops itself.
			BarcodeUtils.speak(tts, meterIds.size() + "" + getString(R.string.metersRead));
			showStatus(meterIds.size() + " " + getString(R.string.metersRead));
			disconnect();

			stopSelf();
		}
	}
}
