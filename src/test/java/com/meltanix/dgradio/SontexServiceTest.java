/*
 * Drives the Sontex reading service end to end under Robolectric. Each test prepares the radio
 * settings, scripts the radio head's reply to every line it hears and builds DgRadio. It then
 * triggers a reading by the toggle, the read button or act extras, and starts the service that
 * DgRadio asked for. Finally it checks the lines sent to the head, the log view and the spoken
 * text. open must run before start, because start takes the service intent that DgRadio started.
 */
package com.meltanix.dgradio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Sontex reading: SontexService with the radio head played on its secure socket. */
@RunWith(RobolectricTestRunner.class)
public class SontexServiceTest {
    static final String MAC = "00:11:22:33:44:88";
    /**
     * Set by open; its lines list holds every line the service sent to the head, in order.
     */
    RadioHead head;
    DgRadio dg;

    /**
     * The script maps each line the head hears to its reply; null means no reply, which leaves the
     * service to time out.
     */
    void open(Intent intent, Function<String, String> script) throws Exception {
        Host.prepare("RadioMacSontex=" + MAC, "RadioNameSontex=SX");
        head = new RadioHead(RadioHead.secureSocket(MAC), script);
        dg = Robolectric.buildActivity(DgRadio.class, intent).setup().get();
    }

    ServiceController<SontexService> start() {
        return Robolectric.buildService(SontexService.class, shadowOf(Host.app()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Waits until the service stops itself, destroys it and returns what it spoke. */
    List<String> end(ServiceController<SontexService> c, boolean stopped) throws Exception {
        // With stopped false the wait is skipped, for a service that was stopped from outside, as
        // in scanStatusesAndStop.
        assertTrue(!stopped || Host.await(20, () -> shadowOf(c.get()).isStoppedBySelf()));
        // The tts reference is taken before destroy so that its shadow can still be asked
        // afterwards; idling the main looper runs what is still queued there before the spoken
        // list is read.
        TextToSpeech tts = c.get().tts;
        c.destroy();
        shadowOf(getMainLooper()).idle();
        return shadowOf(tts).getSpokenTextList();
    }

    String shown() {
        return ((TextView) dg.findViewById(R.id.edLog)).getText().toString();
    }

    /**
     * The whole log is the failure message, so a missing text shows what was logged instead.
     */
    void shows(String... texts) {
        for (String s : texts)
            assertTrue(shown(), shown().contains(s));
    }

    @Test
    public void toggleScansFromIndexZeroOnChannel5() throws Exception {
        // t[0] is when the first SONTEX READ arrived and t[1] when the latest other line arrived;
        // zero means not yet.
        long[] t = new long[2];
        // The first READ gets "next wake up", the STEP line after it gets no reply, and the second
        // READ gets "NoMoreMeter", which ends the scan; that makes three lines in all.
        open(new Intent(), l -> {
            if (!l.startsWith("SONTEX READ"))
                t[1] = System.nanoTime();
            else if (t[0] == 0)
                t[0] = System.nanoTime();
            else
                return "NoMoreMeter\n";
            return t[1] == 0 ? "next wake up\n" : null;
        });
        dg.sontexToggle.performClick();
        ServiceController<SontexService> c = start();
        assertTrue(Host.await(10, () -> head.heard("SONTEX STEP 2 meter=scan")));
        // Moves the main-looper clock 2.5 s before the data arrives, and the log shows this as
        // "Duration: 2.5".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Sent unprompted: the script gives no reply to the STEP line, so the reading comes only
        // from here.
        head.send("data 4711 heat 12 MWh\n".getBytes());
        SoundPool pool = c.get().soundPool;
        assertEquals(List.of("1 meters read"), end(c, true));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.pop));
        assertEquals("SONTEX READ 1 meter=scan index=0 channel=5", head.lines.get(0));
        assertEquals(3, head.lines.size());
        // The STEP line came at least 150 ms after the first READ.
        assertTrue(t[1] - t[0] >= 150_000_000);
        shows("Sontex index 0", "wake up", "4711 heat 12 MWh", "Duration: 2.5", "NoMoreMeter", "1 meters read");
    }

    @Test
    public void readButtonReadsTheNumberOnTheMeterIdChannelOnce() throws Exception {
        open(new Intent(), l -> "data 99 kWh\n");
        dg.sontexReadButton.performClick();
        IntentForResult request = shadowOf(dg).getNextStartedActivityForResult();
        RSNR rsnr = Robolectric.buildActivity(RSNR.class, request.intent).setup().get();
        assertEquals(View.VISIBLE, rsnr.meterIdField.getVisibility());
        rsnr.rsnrField.setText("12345678");
        rsnr.meterIdField.setText("7");
        rsnr.okButton.performClick();
        // Hands RSNR's result to DgRadio as the system would; DgRadio then starts the service that
        // start picks up.
        shadowOf(dg).receiveResult(request.intent, shadowOf(rsnr).getResultCode(), shadowOf(rsnr).getResultIntent());
        end(start(), true);
        // Only one READ is sent, although every line would be answered with data; the typed meter
        // id 7 appears as channel=7.
        assertEquals(List.of("SONTEX READ 1 meter=12345678 index=0 channel=7"), head.lines);
        shows("99 kWh");
    }

    /** A positive index keeps reading; a targeted meter that stops answering is given up. */
    @Test
    public void actReadSontexReadsUntilTheMeterStops() throws Exception {
        // rowid 2 and meterId 3 show up as index=2 and channel=3. The first READ gets data and the
        // repeat gets "stop silent", after which no further READ follows.
        open(new Intent().putExtra("act", "readSontex").putExtra("RSNR", "777").putExtra("meterId", 3)
                .putExtra("rowid", 2), l -> head.lines.size() == 1 ? "data 5 m3\n" : "stop silent\n");
        end(start(), true);
        String read = "SONTEX READ 1 meter=777 index=2 channel=3";
        assertEquals(List.of(read, read), head.lines);
        shows("5 m3", "1 meters read");
    }

    /** Stops after some progress and time-outs share three retries; then the meter is given up. */
    @Test
    public void stopsAndTimeoutsShareThreeRetries() throws Exception {
        // ++n[0] > 0 is always true once it is reached, so each READ bumps n and gets "next go".
        // Each line after a READ gets "stop gone", except after the third READ, where it gets no
        // reply and times out. Trace: stop, stop and time-out count the retries down 3, 2, 1; the
        // stop after the fourth READ gives the meter up without "level 1 0".
        int[] n = {0};
        open(new Intent().putExtra("act", "readSontex").putExtra("RSNR", "42"),
                l -> l.startsWith("SONTEX READ") && ++n[0] > 0 ? "next go\n" : n[0] == 3 ? null : "stop gone\n");
        ServiceController<SontexService> c = start();
        // Six lines means the third READ and its unanswered follow-up have both been sent.
        assertTrue(Host.await(20, () -> head.lines.size() == 6));
        assertTrue(Host.await(10, () -> {
            // Each poll moves the main-looper clock 21 s, so the pending time-out can fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
            return shown().contains("Timeout in level 1 1");
        }));
        end(c, true);
        assertEquals(4, n[0]);
        shows("Timeout in level 1 3", "Timeout in level 1 2", "0 meters read");
        assertFalse(shown().contains("Timeout in level 1 0"));
    }

    /** "delayed" retries after 3 s; "no meter in range" is shown and spoken once, until a meter answers; the toggle stops. */
    @Test(timeout = 30000)
    public void scanStatusesAndStop() throws Exception {
        // t keeps the time of each heard line, with room for nine; n counts the lines.
        long[] t = new long[9];
        int[] n = {0};
        open(new Intent(), l -> {
            t[n[0]++] = System.currentTimeMillis();
            // The first line gets "delayed", the second "NoMeterInRange", the third data; later
            // lines get no reply.
            return n[0] == 1 ? "delayed\n" : n[0] == 2 ? "NoMeterInRange\n" : n[0] == 3 ? "data 7 m3\n" : null;
        });
        dg.sontexToggle.performClick();
        ServiceController<SontexService> c = start();
        assertTrue(Host.await(15, () -> shown().contains("7 m3")));
        // Wall-clock gap: the retry after "delayed" came at least 3 s later.
        assertTrue(t[1] - t[0] >= 3000);
        // A second click stops the service from outside, so end is told not to wait for it to stop
        // itself.
        dg.sontexToggle.performClick();
        assertNotNull(shadowOf(Host.app()).getNextStoppedService());
        assertEquals(List.of("No meter in range", "1 meters read"), end(c, false));
    }
}
