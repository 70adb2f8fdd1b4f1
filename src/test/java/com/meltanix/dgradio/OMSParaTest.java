/*
 * Tests the OMS parameter screen, which writes install and read requests to a radio head over
 * Bluetooth and fills its form from the answers. device() scripts the head by step number, and
 * run() presses a button, attaches a RadioHead to the socket of the live InstallThread, then waits
 * for the install button to be enabled again, which marks the end of a run. The device address and
 * name are static fields of OMSPara, so para() sets them before building the screen; the name
 * changes which commands are sent and which form rows are shown.
 */
package com.meltanix.dgradio;

import static com.meltanix.dgradio.OMSServiceTest.MAC;
import static com.meltanix.dgradio.OMSServiceTest.head;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OMSParaTest {
    /** The device: the version for '#ver', and answers[s - 1] to the OMS request of step s. */
    static Function<String, String> device(String... answers) {
        // "#ver" gets a version line, and any line holding "OMS <word> <n>" gets answers[n - 1]
        // plus a line end, so "OMS READ 1 channel=2" gets answers[0]; every other line gets no
        // answer.
        return l -> l.equals("#ver") ? "#Ver: 2.1|x\r\n" : l.contains("OMS ")
                ? answers[Integer.parseInt(l.replaceAll(".*OMS \\w+ (\\d+).*", "$1")) - 1] + "\n" : null;
    }

    /** Presses the button, plays the device on the new link and waits until the run has ended. */
    static RadioHead run(OMSPara p, Button button, Function<String, String> device) throws Exception {
        // The click starts a new InstallThread, and head() waits until that thread has a socket
        // before the script can hear anything.
        button.performClick();
        RadioHead head = head(OMSPara.InstallThread.class, device);
        // The install button is enabled again once the run has ended, whether by ok, err or
        // timeout, as the tests below rely on; the wait lasts up to 20 seconds.
        assertTrue(Host.await(20, () -> p.btInstall.isEnabled()));
        return head;
    }

    static OMSPara para(String name) throws Exception {
        Host.prepare();
        // OMSPara reads its device from these static fields, so they must be set before the
        // activity is built.
        OMSPara.deviceAddress = MAC;
        OMSPara.deviceName = name;
        // When no module number is entered, the install uses this RSNR extra, 78901234, as the
        // tests below show.
        return Robolectric.buildActivity(OMSPara.class, new Intent(Host.app(), OMSPara.class)
                .putExtra("RSNR", "78901234")).setup().get();
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    static List<String> spoken(OMSPara p) {
        return shadowOf(p.tts).getSpokenTextList();
    }

    /** The csv line and the result handed back. */
    static String installed(OMSPara p) throws Exception {
        Intent data = shadowOf(p).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The csv content ends with a line end, so the result extras follow on a second line, as
        // in "...;0;1\n78901234;0;1".
        return Files.readString(new File(Host.app().getExternalFilesDirs(null)[0], "Zenner/radioinstall.csv").toPath())
                + data.getStringExtra("RSNR") + ";" + data.getStringExtra("factor") + ";" + data.getStringExtra("channel");
    }

    @Test
    public void paramOMSOnMiConReadsTheConfigurationThenInstalls() throws Exception {
        Host.prepare("RadioMac=" + MAC, "RadioName=MiCon 1");
        // The paramOMS action makes DgRadio start OMSPara for a result, and that started intent is
        // used to build the screen.
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class, new Intent(Host.app(), DgRadio.class)
                .putExtra("act", "paramOMS").putExtra("ZNR", "12345678901234").putExtra("RSNR", "78901234")
                .putExtra("factor", "1").putExtra("channel", "3")).setup().get();
        OMSPara p = Robolectric.buildActivity(OMSPara.class, shadowOf(dgRadio).getNextStartedActivityForResult().intent)
                .setup().get();
        // Seven answers in step order: firmware, value, VIF, serial, scale, date and the closing
        // ok.
        RadioHead head = run(p, p.btInstall, device("fw ver: 30 micro 1", "VAL: 42", "VIF: 37", "ZNR: 11112222",
                "SCL: 5", "DAT: 31.12", "ok"));
        // On a MiCon head the #com line is written first, and the read request follows 1920 'U'
        // characters on the same line.
        assertTrue(head.heard("#com rs232 9600 i8e1") && head.heard("U".repeat(1920) + "OMS READ 1 channel=2"));
        // The version answer "#Ver: 2.1|x" shows up in the log as version 2.1.
        assertTrue(text(p.tvLog).contains("MinoConnect Ver: 2.1"));
        assertEquals(View.GONE, p.trChannel.getVisibility());
        // The answers fill the form: VAL 42 gives the value, after VIF 37 the factor is at
        // position 3, ZNR 11112222 fills both serial and module, SCL 5 gives the scale and DAT
        // 31.12 the fixed date.
        assertEquals("42 3 11112222 11112222 5 31.12", text(p.edZW1Stand) + " " + p.spFactor.getSelectedItemPosition()
                + " " + text(p.edZNR) + " " + text(p.edZNRModule) + " " + text(p.edScale) + " " + text(p.edFixedDate));
        head = run(p, p.btInstall, device("ack", "ok"));
        // The install request carries the values read back, with channel=2, while the result below
        // still hands back channel 3.
        assertTrue(head.heard("OMS INSTALL 1 factor=3 module=11112222 value=42 channel=2 scale=5 date=31.12"));
        assertTrue(head.heard("OMS INSTALL 2 module=11112222"));
        // The csv holds serial, module, 6, value, 2 and 3; the result line then holds RSNR
        // 11112222, factor 2 and channel 3.
        assertEquals("11112222;11112222;6;42;2;3\n11112222;2;3", installed(p));
        assertEquals(List.of("Read successfully", "Meter installed"), spoken(p));
    }

    @Test
    public void otherHeadInstallsAndReads() throws Exception {
        OMSPara p = para("IrDA");
        p.edZNR.setText("12345678901234");
        p.edZW1Stand.setText("42");
        RadioHead head = run(p, p.btInstall, device("ack", "ok"));
        // With nothing read first, the module is the RSNR extra, and factor and channel go out as
        // 0.
        assertTrue(head.heard("OMS INSTALL 1 factor=0 module=78901234 value=42 channel=0"));
        assertTrue(head.heard("OMS INSTALL 2 module=78901234"));
        assertEquals("12345678901234;78901234;6;42;0;1\n78901234;0;1", installed(p));
        // A read answer is one "ok;module;factor;value" line, whose fields land in the module
        // number, the factor spinner (position 3 here) and the value.
        run(p, p.btRead, device("ok;87654321;2;555"));
        assertEquals("87654321 3 555", text(p.edZNRModule) + " " + p.spFactor.getSelectedItemPosition() + " " + text(p.edZW1Stand));
        // a long press on an empty module number without a serial takes the one saved at the install
        p.edZNR.setText("");
        p.edZNRModule.setText("");
        p.edZNRModule.performLongClick();
        assertEquals("78901234 78901234", text(p.edZNR) + " " + text(p.edZNRModule));
    }

    @Test
    public void errIsSpokenAndTimeOutShown() throws Exception {
        OMSPara p = para("IrDA");
        // "err 7" ends the install, and the read that follows gets no answer at all, so it ends by
        // timeout.
        run(p, p.btInstall, device("err 7"));
        run(p, p.btRead, l -> null);
        assertEquals(List.of("Meter installation failed", "Timeout"), spoken(p));
        assertTrue(text(p.tvLog).matches("(?s).*Meter installation failed.*Timeout.*"));
        // Neither run succeeded, and the result code is canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
    }

    @Test
    public void scansAreCutAndLongPressTakesTheSerialEnd() throws Exception {
        OMSPara p = para("IrDA");
        // The module scan, with request code 2, keeps 8 characters from index 6:
        // "ABCDEFGHIJKLMNOP" gives "GHIJKLMN".
        scan(p, p.btScanModule, 2, "ABCDEFGHIJKLMNOP");
        assertEquals("GHIJKLMN", text(p.edZNRModule));
        // The serial scan, with request code 1, is cut to its first 14 characters.
        scan(p, p.btScan, 1, "1234567890123456"); // a module number already there is kept
        assertEquals("12345678901234 GHIJKLMN", text(p.edZNR) + " " + text(p.edZNRModule));
        p.edZNRModule.setText("");
        // A 10-character scan is kept whole, and the empty module field takes its last 8
        // characters, "45678901".
        scan(p, p.btScan, 1, "2345678901");
        assertEquals("2345678901 45678901", text(p.edZNR) + " " + text(p.edZNRModule));
        p.edZNR.setText("11223344556677");
        p.edZNRModule.setText("");
        // The long press takes the last 8 digits of the 14-digit serial.
        p.edZNRModule.performLongClick();
        assertEquals("44556677", text(p.edZNRModule));
    }

    static void scan(OMSPara p, Button button, int code, String text) {
        // The click must start an activity for result, and its request code tells the screen which
        // field the scan fills.
        button.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(code, scan.requestCode);
        shadowOf(p).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void framesFillTheFormAndOnlyOkOrErrEndIt() throws Exception {
        OMSPara p = para("MiCon 1");
        OMSPara.InstallThread t = p.new InstallThread();
        // consumeResponse takes each complete "level|line|" frame and returns the bytes left over,
        // here "rest", which has no closing bar.
        assertEquals("rest", new String(t.consumeResponse("2|fw ver: 27 HCA|rest".getBytes(), false)));
        assertEquals("", new String(t.consumeResponse("3|WEI: 4|".getBytes(), false)));
        assertEquals("", new String(t.consumeResponse("|VAL: 9|x".getBytes(), false))); // no level, no line
        assertEquals("", new String(t.consumeResponse("4|VAL: 8".getBytes(), false))); // no line end
        shadowOf(Looper.getMainLooper()).idle();
        // After these frames the serial row is hidden, the scale row is shown and the factor is at
        // position 4, but the value stays empty because neither VAL line was taken, even though
        // "Level 4" was logged.
        assertEquals(View.GONE, p.trSN.getVisibility());
        assertEquals(View.VISIBLE, p.trScale.getVisibility());
        assertEquals(4, p.spFactor.getSelectedItemPosition());
        assertEquals("", text(p.edZW1Stand));
        assertTrue(text(p.tvLog).matches("(?s).*Level 2\nfw ver: 27 HCA\nLevel 3\nWEI: 4\nLevel 4"));
        t.consumeResponse("5|VIF: 21|".getBytes(), false);
        // Only an exact "ok" or "err" counts: longer words and shorter prefixes are refused.
        assertFalse(t.isOkResponse("okay".getBytes()) || t.isOkResponse("o".getBytes())
                || t.isErrorResponse("error".getBytes()) || t.isErrorResponse("er".getBytes()));
        // An ok may carry frames after it, and the ZNR: 77 frame in it fills the serial.
        assertTrue(t.isOkResponse("ok|ZNR: 77|".getBytes()) && t.isErrorResponse("err".getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        // The VIF 21 frame left the factor at position 2, and the install button reads "Install"
        // again.
        assertEquals("2 77 Install", p.spFactor.getSelectedItemPosition() + " " + text(p.edZNR) + " " + text(p.btInstall));
        assertFalse(text(p.tvLog).contains("Level ok"));
        // The ok and the err accepted above were each spoken, in that order.
        assertEquals(List.of("Read successfully", "Meter installation failed"), spoken(p));
        t.deviceName = "MiCon 1"; // as prepare names the link
        assertTrue(t.isReadResponse("ok|ZNR: 78|".getBytes())); // too few fields: the form stays
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("77", text(p.edZNRModule));
    }
}
