/*
 * Robolectric tests of AquaPara opened from DgRadio, first with the act=paramAqua extras and then
 * from the Aqua Para button. A scripted RadioHead answers on the install thread's socket. The
 * tests check the lines the head heard, the log, the CSV line and the result passed back to
 * DgRadio. They also check that err, or a message the library returns from init, ends the install.
 */
package com.meltanix.dgradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Aqua installation: AquaPara opened for act=paramAqua and from the Aqua Para button. */
@RunWith(RobolectricTestRunner.class)
public class AquaParaTest {
    static final String HEAD = "AquaHead (00:11:22:33:44:77)";
    static File dir;

    static DgRadio dgRadio(Intent intent) throws Exception {
        // Setting the static radio fields to null means the install can reach the head only if
        // DgRadio sets them from the prepared settings.
        dir = Host.prepare("RadioMacAqua=00:11:22:33:44:77", "RadioNameAqua=AquaHead");
        AquaPara.radioMac = AquaPara.radioName = null;
        return Robolectric.buildActivity(DgRadio.class, intent.setClass(Host.app(), DgRadio.class)).setup().get();
    }

    /** Presses Install and returns the install thread once it has made its socket. */
    static AquaPara.InstallTask install(AquaPara para) throws InterruptedException {
        para.installButton.performClick();
        AquaPara.InstallTask[] task = {null};
        // Polls every live thread for up to 5 s until an InstallTask has made its socket.
        assertTrue(Host.await(5, () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread instanceof AquaPara.InstallTask && thread.isAlive())
                    task[0] = (AquaPara.InstallTask) thread;
            return task[0] != null && task[0].socket != null;
        }));
        return task[0];
    }

    static String log(AquaPara para) {
        return para.logView.getText().toString();
    }

    @Test
    public void paramAquaInstallsTheModuleWritesTheCsvLineAndPassesTheResultBack() throws Exception {
        AquaService.latitude = 52.5;
        // factor "1", channel "3" and digits "70" should land on spinner positions 1, 2 and 3, as
        // checked below.
        DgRadio dgRadio = dgRadio(new Intent().putExtra("act", "paramAqua").putExtra("RSNR", "1234")
                .putExtra("factor", "1").putExtra("ZNR", "Z99").putExtra("digits", "70").putExtra("channel", "3"));
        IntentForResult request = shadowOf(dgRadio).getNextStartedActivityForResult();
        AquaPara para = Robolectric.buildActivity(AquaPara.class, request.intent).setup().get();
        assertEquals("Z99", para.znrEdit.getText().toString());
        assertFalse(para.znrEdit.isEnabled());
        assertEquals(View.GONE, para.scanZnrButton.getVisibility());
        assertEquals("1234", para.znrModuleEdit.getText().toString());
        assertEquals(1, para.factorSpinner.getSelectedItemPosition());
        assertEquals(2, para.channelSpinner.getSelectedItemPosition());
        assertEquals(3, para.digitsSpinner.getSelectedItemPosition());
        para.zw1StandEdit.setText("42");

        AquaPara.InstallTask task = install(para);
        // The head replies "more" to the first install line and "next" to every other line. That
        // gives Level 1 and Level 2 before the test itself sends ok, which gives Level 3.
        RadioHead head = new RadioHead(task.socket, line -> line.startsWith("AQUA INSTALL 1") ? "more\n" : "next\n");
        assertTrue(Host.await(5, () -> log(para).contains("Level 2")));
        head.send("ok\n".getBytes());
        task.join(5000);
        Host.await(0, () -> true);
        assertEquals(List.of("AQUA INSTALL 1 factor=1 module=1234 channel=3 lat=52.50000 data="
                + "{\"ZNR\":\"Z99\",\"RSNR\":\"1234\",\"value\":\"42\",\"digits\":\"70\"}", "AQUA INSTALL 2 module=1234"), head.lines);
        assertTrue(log(para).contains("Level 3\nMeter installed"));
        // The saved line holds the ZNR, the RSNR, the stand 42, factor 1, channel 3 and digits 70.
        assertEquals(List.of("Z99;1234;8;42;1;3;70"), Files.readAllLines(new File(dir, "radioinstall.csv").toPath()));

        // Passes AquaPara's result to DgRadio, which then sets its own result with the same values
        // as string extras.
        shadowOf(dgRadio).receiveResult(request.intent, shadowOf(para).getResultCode(), shadowOf(para).getResultIntent());
        Intent result = shadowOf(dgRadio).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dgRadio).getResultCode());
        assertEquals("1234 1 3 70", result.getStringExtra("RSNR") + " " + result.getStringExtra("factor")
                + " " + result.getStringExtra("channel") + " " + result.getStringExtra("digits"));
    }

    @Test
    public void paraButtonOpensAnEmptyFormAndErrOrAMessageFromTheLibraryEndsTheInstall() throws Exception {
        DgRadio dgRadio = dgRadio(new Intent());
        dgRadio.aquaParaButton.performClick();
        AquaPara para = Robolectric.buildActivity(AquaPara.class, shadowOf(dgRadio).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, para.scanZnrButton.getVisibility());
        para.znrModuleEdit.setText("1234");

        AquaPara.InstallTask task = install(para);
        // Answers err to the first frame. The first processed response ends the install at Level
        // 1, with RESULT_CANCELED and no CSV file.
        new RadioHead(task.socket, line -> "err\n");
        task.join(5000);
        Host.await(0, () -> true);
        assertTrue(log(para).contains("Level 1\nMeter installation failed"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(para).getResultCode());
        assertFalse(new File(dir, "radioinstall.csv").exists());

        // The library keeps the status of the last Aqua answer and hands it to the next Init call.
        UtilsJNI.aquaInitRadio(0, 0, "", 0);
        UtilsJNI.aquaProceedRadio(new byte[0]);
        UtilsJNI.aquaProceedRadio("Module busy\n".getBytes());
        para.logView.setText("");
        // This time aquaInitPara returns "Module busy", so the log goes straight from Connected to
        // that message and Disconnecting, with no Level line.
        para.installButton.performClick();
        assertTrue(Host.await(5, () -> log(para).endsWith("Disconnected")));
        // The log starts with "\n" because showStatus puts a newline before each line and the view
        // was cleared just before.
        assertEquals("\nConnecting " + HEAD + "\nConnected\nModule busy\nDisconnecting " + HEAD + "\nDisconnected", log(para));
    }
}
