/*
 * Runs WavenisService against a scripted radio head under Robolectric and checks what it sends the
 * head, logs by broadcast and speaks, and what DgRadio hands back. A reading starts from DgRadio's
 * act extras, from the read button through RSNR, from the toggle as a scan, or from setting the
 * service's static fields and starting it directly. Time-outs and durations are driven by
 * advancing the paused system clock, either in the script or in a polling loop. WavenisService
 * keeps static fields, so each test sets those it relies on.
 */
package com.meltanix.dgradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WavenisServiceTest {
    static final String MAC = "00:11:22:33:44:66";

    /**
     * The script maps each heard line to its reply; null means no reply.
     */
    static RadioHead head(Function<String, String> script) throws Exception {
        return new RadioHead(RadioHead.secureSocket(MAC), script);
    }

    static DgRadio main(String... extras) throws Exception {
        Host.prepare("RadioMacWavenis=" + MAC, "RadioNameWavenis=WavHead");
        Intent intent = new Intent(Host.app(), DgRadio.class);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(DgRadio.class, intent).setup().get();
    }

    /**
     * The last service that was started; endService destroys it if WavenisService.instance is
     * still set.
     */
    ServiceController<WavenisService> service;

    ServiceController<WavenisService> start(Intent intent) {
        return service = Robolectric.buildService(WavenisService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void endService() {
        if (WavenisService.instance != null)
            service.destroy();
    }

    /**
     * The service's log lines are the "log" extras of the broadcasts the app has sent, in send
     * order; the list is read while holding its own lock.
     */
    static List<String> log() {
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        List<String> lines = new ArrayList<>();
        synchronized (sent) {
            for (Intent i : sent)
                if (i.hasExtra("log"))
                    lines.add(i.getStringExtra("log"));
        }
        return lines;
    }

    /**
     * Counts the log lines that contain text, so a text logged twice counts 2.
     */
    static int logged(String text) {
        int n = 0;
        for (String line : log())
            if (line.contains(text))
                n++;
        return n;
    }

    static void awaitEnd(ServiceController<WavenisService> s) throws Exception {
        assertTrue(Host.await(15, () -> shadowOf(s.get()).isStoppedBySelf()));
        s.destroy();
    }

    @Test
    public void actReadWavenisHandsBackTheReading() throws Exception {
        // Only READ 1 for meter 12345678 gets data; anything else goes unanswered.
        RadioHead head = head(l -> l.startsWith("WAV READ 1 meter=12345678") ? "data 4711 m3\n" : null);
        DgRadio dgRadio = main("act", "readWavenis", "RSNR", "12345678");
        awaitEnd(start(shadowOf(Host.app()).getNextStartedService()));

        // The result is polled for, for up to 5 s, rather than expected at once.
        assertTrue(Host.await(5, () -> shadowOf(dgRadio).getResultIntent() != null));
        assertEquals("4711 m3", shadowOf(dgRadio).getResultIntent().getStringExtra("DATA"));
        assertTrue(dgRadio.isFinishing());
        assertTrue(head.heard("WAV READ 1 meter=12345678"));

        // a second meter that stays silent hands back no DATA, not the first one's
        ShadowBluetoothDevice.reset(); // a new socket: the shadow keeps one for secure connects
        DgRadio silent = main("act", "readWavenis", "RSNR", "12345679");
        ServiceController<WavenisService> s = start(shadowOf(Host.app()).getNextStartedService());
        // The silent meter's deadlines pass only as the system clock moves, 1 s per poll.
        assertTrue(Host.await(20, () -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return shadowOf(s.get()).isStoppedBySelf();
        }));
        s.destroy();
        assertTrue(Host.await(5, silent::isFinishing));
        // There is no result intent at all, so no DATA from the first reading carries over.
        assertNull(shadowOf(silent).getResultIntent());
    }

    @Test
    public void readButtonStartsATargetedTestReadingThroughRsnr() throws Exception {
        RadioHead head = head(l -> {
            if (!l.startsWith("WAV READ 1"))
                return null;
            // Advancing the clock before answering makes the reading last 2.5 s, which is logged
            // as "Duration: 2.5".
            ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
            return "data 4711 m3\n";
        });
        DgRadio dgRadio = main();
        dgRadio.wavenisReadButton.performClick();
        IntentForResult ask = shadowOf(dgRadio).getNextStartedActivityForResult();
        // Request code 2 asks RSNR for a meter number and a relay route.
        assertEquals(2, ask.requestCode);
        RSNR rsnr = Robolectric.buildActivity(RSNR.class, ask.intent).setup().get();
        assertEquals(View.VISIBLE, rsnr.relayField.getVisibility());
        rsnr.rsnrField.setText("12345678");
        rsnr.relayField.setText("R1;R2");
        rsnr.okButton.performClick();
        shadowOf(dgRadio).receiveResult(ask.intent, shadowOf(rsnr).getResultCode(), shadowOf(rsnr).getResultIntent());

        ServiceController<WavenisService> s = start(shadowOf(Host.app()).getNextStartedService());
        assertTrue(Host.await(15, () -> shadowOf(s.get()).isStoppedBySelf()));
        assertTrue(shadowOf(s.get().soundPool).wasResourcePlayed(R.raw.pop));
        TextToSpeech tts = s.get().tts;
        s.destroy();

        // The relay field's R1;R2 becomes the route in the READ line.
        assertTrue(head.heard("WAV READ 1 meter=12345678 route=R1;R2 hops=0"));
        assertTrue(head.heard("WAV OK"));
        // Each text must appear in exactly one log line, so nothing is logged twice.
        for (String text : new String[] {"Read 12345678", "via R1;R2", "4711 m3", "Duration: 2.5", "1 meters read"})
            assertEquals(text, 1, logged(text));
        assertEquals(Arrays.asList("1 meters read"), shadowOf(tts).getSpokenTextList());
        // The targeted meter id is cleared once the reading is done.
        assertNull(WavenisService.meterId);
    }

    @Test
    public void toggleScansOnThroughDeeperLevelsAndTimeouts() throws Exception {
        // t[0] holds the time of the first READ 1 and t[1] the time of the latest READ 2.
        AtomicLongArray t = new AtomicLongArray(2);
        // Only the first READ 1 gets "next"; every other line, READ 2 included, goes unanswered
        // and so times out.
        RadioHead head = head(l -> {
            if (l.startsWith("WAV READ 1") && t.get(0) == 0) {
                t.set(0, System.nanoTime());
                return "next\n";
            }
            if (l.startsWith("WAV READ 2"))
                t.set(1, System.nanoTime());
            return null;
        });
        DgRadio dgRadio = main();
        // A leftover meter id; the scan still sends meter=scan, so the toggle does not use it.
        WavenisService.meterId = "99";
        dgRadio.wavenisToggle.performClick();
        ServiceController<WavenisService> s = start(shadowOf(Host.app()).getNextStartedService());
        assertTrue(Host.await(10, () -> t.get(1) != 0));
        // the paused clock moves only here: each deadline of 3 s expires in turn
        assertTrue(Host.await(20, () -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return logged("Timeout in level 0") > 0;
        }));
        s.destroy();

        assertTrue(head.heard("WAV READ 1 meter=scan route= hops=0"));
        assertTrue(head.heard("WAV READ 2 meter=scan level=2"));
        // READ 2 came at least 500 ms after the first READ 1.
        assertTrue(t.get(1) - t.get(0) >= 500_000_000L);
        List<String> timeouts = new ArrayList<>();
        for (String line : log())
            if (line.startsWith("Timeout"))
                timeouts.add(line);
        // Level 1 times out with its retries counted 3, 2, 1, then once more without a count, and
        // then level 0 times out, which ends the poll.
        assertEquals(Arrays.asList("Timeout in level 1 3", "Timeout in level 1 2", "Timeout in level 1 1",
                "Timeout in level 1", "Timeout in level 0"), timeouts);
    }

    @Test
    public void delayedRetriesAndNoMeterInRangeIsSpokenOnceUntilTheMeterAnswers() throws Exception {
        // No radio settings are prepared; the MAC, meter and route are set on the service's static
        // fields instead.
        Host.prepare();
        WavenisService.radioMac = MAC;
        WavenisService.meterId = "42";
        WavenisService.repeaterRoute = null;
        AtomicLongArray t = new AtomicLongArray(2);
        AtomicInteger n = new AtomicInteger();
        // Only READ 1 lines are answered: the first gets "delayed", the second "NoMeterInRange",
        // and every later one data.
        head(l -> {
            if (!l.startsWith("WAV READ 1"))
                return null;
            // Times only the first two READs, for the 3 s delay check.
            if (n.get() < 2)
                t.set(n.get(), System.currentTimeMillis());
            int k = n.getAndIncrement();
            return k == 0 ? "delayed\n" : k == 1 ? "NoMeterInRange\n" : "data 4711 m3\n";
        });
        ServiceController<WavenisService> s = start(new Intent(Host.app(), WavenisService.class));
        TextToSpeech tts = s.get().tts;
        awaitEnd(s);

        assertTrue(t.get(1) - t.get(0) >= 3000);
        assertEquals(1, logged("delayed"));
        assertEquals(1, logged("NoMeterInRange"));
        assertEquals(1, logged("4711 m3"));
        // There is one "Connecting" across all three READs, so the retries do not connect again.
        assertEquals(1, logged("Connecting"));
        assertEquals(Arrays.asList("No meter in range", "1 meters read"), shadowOf(tts).getSpokenTextList());
    }
}
