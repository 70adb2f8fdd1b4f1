/*
 * Tests the OMS reading service: DgRadio starts it, a RadioHead attached to the live MeterReader
 * thread sends frames built by frame(), and a receiver registered by dgRadio() collects the
 * service's log lines and meter broadcasts in log and xml. sendUntil repeats frames until a
 * condition holds, because the reader drops bytes that arrive between frames. stop() destroys the
 * service and returns what its text-to-speech spoke, so the meter count can be checked. The last
 * test calls the frame readers and the CRC directly on a byte stream.
 */
package com.meltanix.dgradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import app.barcode.BarcodeUtils;
import app.barcode.BluetoothSerialThread;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class OMSServiceTest {
    static final String MAC = "00:11:22:33:44:55";
    /**
     * Two-byte manufacturer codes in hex, in the order the frame carries them.
     */
    static final String ZRI = "496A", TCH = "6850"; // manufacturers
    /**
     * Per-test lists, filled by the receiver that dgRadio() registers.
     */
    final List<String> log = new ArrayList<>(), xml = new ArrayList<>();

    /** The Lance frame that the reader wants around a wM-Bus telegram: C field, manufacturer, ID, RSSI. */
    static byte[] frame(int c, String man, String id, int rssi) {
        // The ID is written lowest byte first, so "12345678" becomes 78 56 34 12, and the frame is
        // then padded with zero bytes to a length of 255.
        return Arrays.copyOf(bytes(String.format("01FEFF1017000000000000%02X0E%02X%s%s%s%s%s01077A01000005", rssi, c,
                man, id.substring(6), id.substring(4, 6), id.substring(2, 4), id.substring(0, 2))), 255);
    }

    static byte[] bytes(String hex) {
        // The leading 01 preserves leading zero bytes and keeps a sign byte out: "00AA" parses to
        // 01 00 AA, and only the 01 is dropped.
        byte[] b = new BigInteger("01" + hex, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** Plays the radio head on the socket of the live thread of that class, once it has one. */
    static RadioHead head(Class<?> type, Function<String, String> script) throws InterruptedException {
        // The one-slot array lets the lambda hand out the socket it found.
        BluetoothSocket[] s = {null};
        // Polls for up to 10 seconds; the thread must be of the given class, must be a
        // BluetoothSerialThread and must already have its socket set.
        assertTrue(Host.await(10, () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> type.isInstance(t) && (s[0] = ((BluetoothSerialThread) t).socket) != null)));
        return new RadioHead(s[0], script);
    }

    /** Sends the frames in turn, 200 ms apart, until done (the reader drops what comes between frames). */
    static void sendUntil(RadioHead head, BooleanSupplier done, byte[]... frames) throws InterruptedException {
        // At most 30 rounds, each frame followed by a wait of up to 0.2 s that ends early once
        // done holds.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++)
            for (byte[] f : frames) {
                head.send(f);
                Host.await(0.2, done);
            }
        assertTrue(done.getAsBoolean());
    }

    /** Starts DgRadio, collecting the service log and the meters broadcast to the list. */
    DgRadio dgRadio(Intent intent) throws Exception {
        Host.prepare("RadioMac=" + MAC, "RadioName=Lance");
        IntentFilter filter = new IntentFilter("com.meltanix.dgradio.update");
        filter.addAction("com.meltanix.dgradio.list");
        // The receiver stays registered for the rest of the test and hears both actions.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                if (i.hasExtra("log")) log.add(i.getStringExtra("log"));
                if (i.hasExtra("xml")) xml.add(i.getStringExtra("xml"));
            }
        }, filter);
        return Robolectric.buildActivity(DgRadio.class, intent.setClass(Host.app(), DgRadio.class)).setup().get();
    }

    static ServiceController<OMSService> service() {
        // Only create runs here, on the intent DgRadio started, so DgRadio must have started the
        // service first.
        return Robolectric.buildService(OMSService.class, shadowOf(Host.app()).getNextStartedService()).create();
    }

    /** Stops the service as Android does; returns what it spoke. */
    List<String> stop(ServiceController<OMSService> c) {
        // The TTS is taken before destroy, because its spoken list is read afterwards.
        TextToSpeech tts = c.get().tts;
        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The service must have stopped itself.
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void readOMSLogsAndListsMeterAndCountsOnStop() throws Exception {
        dgRadio(new Intent().putExtra("act", "readOMS"));
        ServiceController<OMSService> c = service();
        RadioHead head = head(OMSService.MeterReader.class, l -> null);
        // Once its frame is read, the meter is logged as "ID manufacturer energy".
        sendUntil(head, () -> log.contains("12345678 ZRI Water"), frame(0x44, ZRI, "12345678", 80));
        assertTrue(xml.get(0).matches("<meter><id>12345678</id><manufacturer>ZRI</manufacturer>.*<rssi>80</rssi>.*</meter>"));
        assertTrue(shadowOf(c.get().soundPool).wasResourcePlayed(R.raw.pop));
        // a meter that comes back after another is counted once
        sendUntil(head, () -> log.contains("87654321 ZRI Water"), frame(0x44, ZRI, "87654321", 80));
        // The count is taken after another meter has arrived, and the repeat of 12345678 must not
        // raise the total above two.
        int seen = Collections.frequency(log, "12345678 ZRI Water");
        sendUntil(head, () -> Collections.frequency(log, "12345678 ZRI Water") > seen, frame(0x44, ZRI, "12345678", 80));
        // The spoken count lacks the space that the logged "2 meters read" has.
        assertTrue(stop(c).contains("2meters read"));
        assertTrue(log.contains("2 meters read"));
    }

    @Test
    public void toggleDropsFilteredFramesSoundsPerNewMeterAndWarnsAfterAMinute() throws Exception {
        dgRadio(new Intent()).findViewById(R.id.toggleOMS).performClick();
        ServiceController<OMSService> c = service();
        RadioHead head = head(OMSService.MeterReader.class, l -> null);
        // another C field than 0x44, and TCH, are dropped; an ID may start with 0 and hold 8 and 9
        sendUntil(head, () -> Collections.frequency(log, "00000089 ZRI Water") > 1, frame(0x46, ZRI, "11111111", 80),
                frame(0x44, TCH, "22222222", 80), frame(0x44, ZRI, "00000089", 80));
        sendUntil(head, () -> log.contains("12345678 ZRI Water"), frame(0x44, ZRI, "12345678", 80));
        assertFalse((log + "" + xml).matches(".*(11111111|22222222).*"));
        // The pop sound plays once per new meter, here for 00000089 and 12345678, and not for
        // repeats.
        assertEquals(2, shadowOf(c.get().soundPool).getResourcePlaybacks(R.raw.pop).size());
        TextToSpeech tts = c.get().tts;
        assertFalse(shadowOf(tts).getSpokenTextList().contains("No new meters received"));
        // Moving the clock past a minute with no new meter makes the service speak the warning.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertTrue(Host.await(5, () -> shadowOf(tts).getSpokenTextList().contains("No new meters received")));
        assertTrue(stop(c).contains("2meters read"));
    }

    /**
     * Lets the frame readers, which throw checked exceptions, be passed as method references.
     */
    interface Reader {
        byte[] read() throws Exception;
    }

    static String read(OMSService.MeterReader r, Reader reader, String hex) throws Exception {
        // Each read gets a fresh stream that holds only the given bytes.
        r.inputStream = new ByteArrayInputStream(bytes(hex));
        return BarcodeUtils.toHexString(reader.read());
    }

    @Test
    public void frameReadersAndCrc() throws Exception {
        OMSService.MeterReader r = Robolectric.buildService(OMSService.class).get().new MeterReader();
        assertEquals("0E44496A78563412" + "01077A01000005" + "64", // RSSI 200 is cut to 100
                read(r, r::readFeFrame, BarcodeUtils.toHexString(frame(0x44, ZRI, "12345678", 200))));
        for (String bad : new String[] {"11" + "17", "10FF", "1008", "10FE"}) // header, length 0xff, too short or long
            assertEquals(bad, "", read(r, r::readFeFrame, "01FEFF" + bad + "00".repeat(250)));
        // Length 03 takes AA BB CC, and the 33 that follows two zero bytes is appended.
        assertEquals("AABBCC33", read(r, r::readShortFrame, "1103AABBCC0000330000000000000000"));
        // A length of zero gives no frame.
        assertEquals("", read(r, r::readShortFrame, "1100AABBCC"));
        // 0x23 0x23 is one escaped 0x23; bytes before 0xaa are skipped
        assertEquals("0323050650", read(r, r::readAaFrame, "00AA00030000000323230506500000"));
        // bit 7 of the prefix puts two zero bytes first; RSSI 200 * 0.66 - 40.3
        assertEquals("00000444496A015B", read(r, r::readFfFrame, "FF1180C8000000000444496A01020304"));
        // CRC-16/CCITT of "123456789" is 29B1, written before the last byte
        assertEquals("7E31323334353637383929B17E", BarcodeUtils.toHexString(r.appendCrc(bytes("7E3132333435363738390000" + "7E"))));
        // A 4-byte buffer is refused with an exception.
        assertThrows(Exception.class, () -> r.appendCrc(new byte[4]));
    }
}
