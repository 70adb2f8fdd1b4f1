/*
 * Robolectric tests of Aqua reading through DgRadio and AquaService. The reading starts from the
 * act=readAqua extra, from the Read button through the RSNR activity, or from the scanning toggle.
 * In each case a scripted RadioHead answers on the service reader's socket. The tests check what
 * the head heard, the log and spoken text, the result passed back, and the static meterId. Reply
 * timeouts are forced by moving the shadow SystemClock.
 */
package com.meltanix.dgradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import app.barcode.BluetoothSerialThread;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSystemClock;

/** Aqua reading: act=readAqua, the test reading from the Read button, and the scan from the toggle. */
@RunWith(RobolectricTestRunner.class)
public class AquaServiceTest {
    static DgRadio dgRadio(String act) throws Exception {
        Host.prepare("RadioMacAqua=00:11:22:33:44:77", "RadioNameAqua=AquaHead");
        // Clearing the static MAC makes each test depend on the settings given to Host.prepare.
        AquaService.radioMac = null;
        Intent intent = new Intent(Host.app(), DgRadio.class);
        if (act != null)
            intent.putExtra("act", act).putExtra("RSNR", "4711");
        return Robolectric.buildActivity(DgRadio.class, intent).setup().get();
    }

    /** Builds the service that DgRadio started and plays the radio head on its socket. */
    static ServiceController<AquaService> service(Function<String, String> script, RadioHead[] head)
            throws InterruptedException {
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(AquaService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the start command with flags 0 and start id 1.
        ServiceController<AquaService> service = Robolectric.buildService(AquaService.class, intent).create().startCommand(0, 1);
        BluetoothSerialThread reader = service.get().reader;
        // The head can only be attached once the reader thread has opened its socket.
        assertTrue(Host.await(5, () -> reader.socket != null));
        head[0] = new RadioHead(reader.socket, script);
        return service;
    }

    static String log(DgRadio dgRadio) {
        return dgRadio.logView.getText().toString();
    }

    @Test
    public void readAquaReadsTheMeterStopsAndHandsBackData() throws Exception {
        DgRadio dgRadio = dgRadio("readAqua");
        RadioHead[] head = {null};
        // The head replies "next" to the read request and a data line to the step, and sends
        // nothing for any other line.
        ServiceController<AquaService> service = service(line -> line.startsWith("AQUA READ")
                ? "next\n" : line.startsWith("AQUA STEP") ? "data 4711: 12.5 m3\n" : null, head);

        assertTrue(Host.await(20, () -> shadowOf(service.get()).isStoppedBySelf() && head[0].heard("AQUA OK")));
        // Two empty lines and STMAMT come before the read request, and AQUA OK follows the data.
        assertEquals(List.of("", "", "STMAMT", "AQUA READ: meter=4711 channel=0", "AQUA STEP 2 meter=4711", "AQUA OK"), head[0].lines);
        assertTrue(shadowOf(service.get().soundPool).wasResourcePlayed(R.raw.pop));
        service.destroy();
        assertTrue(Host.await(2, dgRadio::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(dgRadio).getResultCode());
        assertEquals("4711: 12.5 m3", shadowOf(dgRadio).getResultIntent().getStringExtra("DATA"));
        for (String line : new String[] {"Connecting AquaHead (00:11:22:33:44:77)", "Read meter=4711 channel=0",
                "> AQUA STEP 2 meter=4711", "\n4711: 12.5 m3\n", "1 meters read"})
            assertTrue(line, log(dgRadio).contains(line));

        // a second meter that stays silent hands back no DATA, not the first one's
        DgRadio silent = Robolectric.buildActivity(DgRadio.class, new Intent(Host.app(), DgRadio.class)
                .putExtra("act", "readAqua").putExtra("RSNR", "4712")).setup().get();
        // The same head array is reused, so head[0] now plays the second meter, which never
        // answers.
        ServiceController<AquaService> second = service(line -> null, head);
        assertTrue(Host.await(15, () -> head[0].heard("AQUA READ: meter=4712")));
        // 21 s is past the 20 s reply window, so the service gives up on this meter.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertTrue(Host.await(5, () -> shadowOf(second.get()).isStoppedBySelf()));
        second.destroy();
        assertTrue(Host.await(2, silent::isFinishing));
        // No result intent means the first meter's DATA was not carried over.
        assertNull(shadowOf(silent).getResultIntent());
    }

    @Test
    public void testReadingOfTheEnteredNumberIsGivenUpAfterATimeOutNamingItsLevel() throws Exception {
        DgRadio dgRadio = dgRadio(null);
        dgRadio.aquaReadButton.performClick();
        IntentForResult request = shadowOf(dgRadio).getNextStartedActivityForResult();
        RSNR rsnr = Robolectric.buildActivity(RSNR.class, request.intent).setup().get();
        rsnr.rsnrField.setText("4712");
        rsnr.okButton.performClick();
        shadowOf(dgRadio).receiveResult(request.intent, shadowOf(rsnr).getResultCode(), shadowOf(rsnr).getResultIntent());

        RadioHead[] head = {null};
        ServiceController<AquaService> service = service(line -> line.startsWith("AQUA READ") ? "next\n" : null, head);
        assertTrue(Host.await(15, () -> head[0].heard("AQUA STEP 2 meter=4712")));
        // The reply window is 20 s on the SystemClock, which moves only when the test moves it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertTrue(Host.await(5, () -> shadowOf(service.get()).isStoppedBySelf()));
        service.destroy();
        // After the timeout the service sends STQ and STZ instead of AQUA OK.
        assertEquals(List.of("", "", "STMAMT", "AQUA READ: meter=4712 channel=0", "AQUA STEP 2 meter=4712", "STQ", "STZ"),
                head[0].lines);
        // The step reply timed out, and the message reports level 1.
        assertTrue(log(dgRadio).contains("Timeout in level 1"));
        // The timeout clears the static meter id.
        assertEquals("", AquaService.meterId);
    }

    @Test
    public void toggleScansOnThroughSessionEndsAndSaysNoMeterInRangeUntilStopped() throws Exception {
        DgRadio dgRadio = dgRadio(null);
        AquaService.meterId = "4711"; // left by an earlier test reading
        dgRadio.aquaToggle.performClick();
        RadioHead[] head = {null};
        ServiceController<AquaService> service = service(line -> line.startsWith("AQUA READ") ? "NoMeterInRange\n" : null, head);
        TextToSpeech tts = service.get().tts;

        // The head's NoMeterInRange is spoken as "No meter in range", and the scan goes on instead
        // of stopping the service.
        assertTrue(Host.await(15, () -> shadowOf(tts).getSpokenTextList().contains("No meter in range")));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // the next poll sets the meter up again, and the toggle stops the reading there
        assertTrue(Host.await(10, () -> head[0].lines.size() > 6));
        dgRadio.aquaToggle.performClick();
        assertEquals(AquaService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        Thread reader = service.get().reader;
        reader.interrupt(); // as onDestroy does before it waits for the reader
        reader.join(3000);
        assertFalse(reader.isAlive());
        service.destroy();
        // In the first seven lines, the scan reads "meter=scan" in place of the leftover 4711, and
        // the seventh line, "", starts the next poll.
        assertEquals(List.of("", "", "STMAMT", "AQUA READ: meter=scan channel=0", "STQ", "STZ", ""), head[0].lines.subList(0, 7));
        // Only these two phrases are spoken, with the count reported when the scan stops.
        assertEquals(List.of("No meter in range", "0 meters read"), shadowOf(tts).getSpokenTextList());
        Host.await(0, () -> true);
        assertTrue(log(dgRadio).contains("\nNoMeterInRange\nNo meter in range\n"));
    }
}
