/*
 * Exercises the Wavenis installer screen under Robolectric. The radio head's script answers the
 * install lines, the screen's installer thread is joined, and each test checks the log, the
 * radioinstall.csv line and the result handed back. One test reaches the screen through DgRadio's
 * paramWavenis act and passes the result on through DgRadio; the other uses the parameter button
 * with no extras.
 */
package com.meltanix.dgradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class WavenisParaTest {
    static final String MAC = "00:11:22:33:44:66";
    /**
     * Static so that a test can still ask what the head heard after install has returned.
     */
    static RadioHead head;

    /**
     * The extras come as key, value pairs, and each is put as a string extra.
     */
    static DgRadio main(String... extras) throws Exception {
        Host.prepare("RadioMacWavenis=" + MAC);
        Intent intent = new Intent(Host.app(), DgRadio.class);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(DgRadio.class, intent).setup().get();
    }

    /** Installs with the head playing the module; returns the screen once the installer has ended. */
    static WavenisPara install(Intent intent, Function<String, String> script) throws Exception {
        head = new RadioHead(RadioHead.secureSocket(MAC), script);
        WavenisPara para = Robolectric.buildActivity(WavenisPara.class, intent).setup().get();
        para.relayEdit.setText("R9");
        para.standEdit.setText("123.5");
        para.installButton.performClick();
        // Joining every MeterInstaller thread makes the install finish before the log is read; the
        // code then waits for the log to show the link as disconnected.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof WavenisPara.MeterInstaller)
                t.join();
        assertTrue(Host.await(5, () -> log(para).contains("Disconnected")));
        return para;
    }

    static String log(WavenisPara para) {
        return para.logView.getText().toString();
    }

    @Test
    public void actParamWavenisInstallsAndPassesTheResultBack() throws Exception {
        DgRadio dgRadio = main("act", "paramWavenis", "RSNR", "M-77", "ZNR", "Z-1", "factor", "2", "channel", "3");
        IntentForResult ask = shadowOf(dgRadio).getNextStartedActivityForResult();
        // Request code 5 is how DgRadio asks for the installer screen under this act.
        assertEquals(5, ask.requestCode);
        AtomicInteger acks = new AtomicInteger();
        // INSTALL 1 gets "step", INSTALL 2 gets "next", and only the second WAV ACK gets "ok". The
        // first and third ACKs go unanswered, which is why three ACKs are counted.
        WavenisPara para = install(ask.intent, l -> {
            if (l.startsWith("WAV INSTALL 1 factor=2 module=M-77 value=123.5 channel=3"))
                return "step\n";
            if (l.equals("WAV INSTALL 2 module=M-77"))
                return "next\n";
            return l.equals("WAV ACK") && acks.incrementAndGet() == 2 ? "ok\n" : null;
        });

        assertEquals(3, acks.get());
        assertTrue(log(para), log(para).matches("(?s).*Level 0\nLevel 1\nLevel 2\nLevel 3\nMeter installed\n.*"));
        // The line holds ZNR and RSNR from the extras, then 11, then the typed stand, the factor
        // and the channel, joined by semicolons.
        assertEquals("Z-1;M-77;11;123.5;2;3\n",
                new String(Files.readAllBytes(new File(AppHelper.getDataPath(para) + "radioinstall.csv").toPath())));
        Intent result = shadowOf(para).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(para).getResultCode());
        assertEquals("M-77 2 3 R9", result.getStringExtra("RSNR") + " " + result.getStringExtra("factor") + " "
                + result.getStringExtra("channel") + " " + result.getStringExtra("relay"));

        // DgRadio passes RSNR, factor and channel on as its own result; relay is not checked
        // there.
        shadowOf(dgRadio).receiveResult(ask.intent, Activity.RESULT_OK, result);
        result = shadowOf(dgRadio).getResultIntent();
        assertEquals("M-77 2 3", result.getStringExtra("RSNR") + " " + result.getStringExtra("factor") + " "
                + result.getStringExtra("channel"));
    }

    @Test
    public void paraButtonInstallThatFailsLeavesNoLineAndNoResult() throws Exception {
        DgRadio dgRadio = main();
        dgRadio.wavenisParaButton.performClick();
        // Without extras the install line carries factor=0, an empty module and channel=1; the
        // reply "err" ends the install at Level 1.
        WavenisPara para = install(shadowOf(dgRadio).getNextStartedActivity(),
                l -> l.startsWith("WAV INSTALL 1 factor=0 module= value=123.5 channel=1") ? "err\n" : null);

        assertTrue(log(para), log(para).contains("Level 1\nMeter installation failed"));
        assertFalse(log(para).contains("Timeout"));
        // WAV ACK is still sent after the failed install.
        assertTrue(head.heard("WAV ACK"));
        assertFalse(new File(AppHelper.getDataPath(para) + "radioinstall.csv").exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(para).getResultCode());
    }
}
