/*
 * Tests the main DgRadio screen under Robolectric. Each test first calls Host.prepare, which
 * installs the two companion packages, grants permissions, turns Bluetooth on and writes
 * radio.ini. The test then breaks or changes one host condition and builds the activity. The
 * checks cover which radio rows show, the title, the log text and its colour spans, toasts, button
 * states and the activity's answer to its Bluetooth request. Log lines reach the screen as
 * "com.meltanix.dgradio.update" broadcasts, which are delivered only when Host.await runs the main
 * looper.
 */
package com.meltanix.dgradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen: title, radio rows, product info, licence, Bluetooth and the service log. */
@RunWith(RobolectricTestRunner.class)
public class DgRadioTest {
    /**
     * ItronService.radioMac is a static field, so a value left by an earlier test in the same JVM
     * could change which rows show. Clearing it keeps the Itron row hidden in the assertions
     * below.
     */
    @Before
    public void noItronSettings() {
        // Itron settings are read only with the Itron licence, so nothing else sets them here.
        ItronService.radioMac = null;
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for the view. It throws NullPointerException if the
     * layout has no view with that id.
     */
    static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Only the OMS, Aqua and Wavenis MACs are set, so exactly those three rows show and the
     * Sontex, Itron and no-radio rows stay gone. setup() runs create, start and resume, and the
     * licence check still refuses and finishes the screen afterwards.
     */
    @Test
    public void startShowsConfiguredRadiosAndProductInfoThenRefusesTheLicence() throws Exception {
        Host.prepare("RadioMac=00:11:22:33:44:55", "RadioName=Lance", "RadioMacAqua=00:11:22:33:44:77",
                "RadioMacWavenis=00:11:22:33:44:66");
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class).setup().get();

        // This is an exact match, so any change to the title format or to the library's version
        // string breaks it.
        assertEquals("dgRadio libdgRadio stand-in 1.0 (b1)", dgRadio.getTitle().toString());
        for (int id : new int[] {R.id.llOMS, R.id.llAqua, R.id.llWavenis})
            assertEquals(View.VISIBLE, shown(dgRadio, id));
        for (int id : new int[] {R.id.llSontex, R.id.llItron, R.id.tvNoMacAddr})
            assertEquals(View.GONE, shown(dgRadio, id));
        // logView is reached directly because the test shares DgRadio's package.
        assertTrue(dgRadio.logView.getText().toString().contains("a stand-in for libdgRadio"));
        // Only the last toast is checked, so any earlier toasts shown while starting are ignored.
        assertEquals("No licence", ShadowToast.getTextOfLatestToast());
        // Wavenis parameters need the WavenisP licence; reading does not
        assertTrue(dgRadio.wavenisReadButton.isEnabled());
        assertFalse(dgRadio.wavenisParaButton.isEnabled());
        // The screen finishes after the refused licence, even though every row and button above
        // was already set up.
        assertTrue(dgRadio.isFinishing());
    }

    @Test
    public void rowsNeedARadioAndLocationProviders() throws Exception {
        // With an empty radio.ini, no radio is configured, so only the no-MAC hint is visible.
        Host.prepare();
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class).setup().get();
        assertEquals(View.VISIBLE, shown(dgRadio, R.id.tvNoMacAddr));
        for (int id : new int[] {R.id.llOMS, R.id.llWavenis, R.id.llAqua, R.id.llSontex, R.id.llItron})
            assertEquals(View.GONE, shown(dgRadio, id));

        // Host.prepare rewrites radio.ini and resets the host before the second activity is built.
        Host.prepare("RadioMac=00:11:22:33:44:55", "RadioMacWavenis=00:11:22:33:44:66");
        LocationManager locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider removed, the Wavenis row hides while the OMS row still shows. The
        // hint stays gone because a radio is still configured.
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        dgRadio = Robolectric.buildActivity(DgRadio.class).setup().get();
        assertEquals(View.VISIBLE, shown(dgRadio, R.id.llOMS));
        assertEquals(View.GONE, shown(dgRadio, R.id.llWavenis));
        assertEquals(View.GONE, shown(dgRadio, R.id.tvNoMacAddr));
    }

    /**
     * With Bluetooth off, DgRadio asks for ACTION_REQUEST_ENABLE with request code 1 and keeps the
     * OMS toggle disabled until the answer arrives.
     */
    @Test
    public void bluetoothOffIsRequestedAndItsAnswerRefreshesOrFinishes() throws Exception {
        Host.prepare("RadioMac=00:11:22:33:44:55");
        // Without the phone permission the licence check waits, so the screen stays open.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class).setup().get();

        // Each getNextStartedActivityForResult call consumes one recorded request, in the order
        // the requests were made.
        ShadowActivity.IntentForResult request = shadowOf(dgRadio).getNextStartedActivityForResult();
        if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()))
            request = shadowOf(dgRadio).getNextStartedActivityForResult(); // after the permission request
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertFalse(dgRadio.omsToggle.isEnabled());

        // The adapter is turned on before RESULT_OK is delivered, so the refreshed screen sees
        // Bluetooth enabled and enables the toggle.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(dgRadio).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(dgRadio.omsToggle.isEnabled());
        assertFalse(dgRadio.isFinishing());

        // A cancelled answer to the same request finishes the screen.
        shadowOf(dgRadio).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(dgRadio.isFinishing());
    }

    @Test
    public void missingAdapterDgUpdateOrDgBackupEndsWithItsToast() throws Exception {
        // Each block resets the host with Host.prepare, then breaks exactly one precondition
        // before starting a new activity.
        Host.prepare();
        shadowOf(Host.app().getPackageManager()).removePackage("com.meltanix.dgupdate");
        assertEndsWith("dgUpdate is not installed");

        Host.prepare();
        shadowOf(Host.app().getPackageManager()).removePackage("com.meltanix.dgbackup");
        assertEndsWith("dgBackup is missing or there is no SD card");

        Host.prepare();
        // Unmounted storage gives the same toast as a missing dgBackup, so the message does not
        // tell the two causes apart.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEndsWith("dgBackup is missing or there is no SD card");

        Host.prepare();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEndsWith("Bluetooth is not available");
    }

    /**
     * Only create() is run, because these refusals are expected during onCreate, leaving the
     * activity already finishing.
     */
    static void assertEndsWith(String toast) {
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class).create().get();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(dgRadio.isFinishing());
    }

    @Test
    public void serviceLogAppendsColouredLinesRestartsAfterAHundredAndRefreshesButtons() throws Exception {
        Host.prepare("RadioMac=00:11:22:33:44:55");
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class).setup().get();

        // An empty colour adds no span. The colour "#ff0000" becomes one ForegroundColorSpan with
        // full alpha, 0xffff0000, covering only the text "warning".
        log("plain", "");
        log("warning", "#ff0000");
        Spanned text = (Spanned) dgRadio.logView.getText();
        assertEquals("plain\nwarning", text.toString());
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one span is expected, since only one line was sent with a real colour.
        assertEquals(1, colours.length);
        assertEquals(0xffff0000, colours[0].getForegroundColor());
        assertEquals("warning", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());

        for (int i = 3; i <= 102; i++)
            log("line " + i, null);
        assertTrue(dgRadio.logView.getText().toString().startsWith("plain\n"));
        // The 103rd line replaces the whole text instead of being appended.
        log("line 103", null);
        assertEquals("line 103", dgRadio.logView.getText().toString());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A broadcast without a "log" extra only refreshes the buttons. Turning Bluetooth off
        // disables the OMS toggle, and the log text stays unchanged.
        Host.app().sendBroadcast(new Intent("com.meltanix.dgradio.update"));
        // The condition is always false, so the looper keeps running for about a second; the
        // result is ignored.
        Host.await(1, () -> false);
        assertFalse(dgRadio.omsToggle.isEnabled());
        assertEquals("line 103", ((TextView) dgRadio.findViewById(R.id.edLog)).getText().toString());
    }

    /**
     * Sends one log line with an optional colour. A null colour is stored as a null extra.
     * await(0, () -> true) idles the looper once and returns at once, so the broadcast is
     * delivered before the helper returns.
     */
    static void log(String line, String colour) throws InterruptedException {
        Host.app().sendBroadcast(new Intent("com.meltanix.dgradio.update").putExtra("log", line).putExtra("color", colour));
        Host.await(0, () -> true);
    }
}
