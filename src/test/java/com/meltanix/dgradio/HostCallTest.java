/*
 * Tests DgRadio when it is started by another app with an "act" extra. act() builds that call with
 * fixed meter values, and start() points it at DgRadio and runs setup. Read acts start the
 * matching service after copying call values into the service's static fields. Param acts open an
 * editor screen for a result and pass the edited values back to the caller, and the screen then
 * finishes. Other tests cover the permission request with code 1234 and the background-location
 * dialog, which depends on the "bg.Loc" preference and on ACCESS_BACKGROUND_LOCATION.
 */
package com.meltanix.dgradio;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: calls from the host app (act extra), permissions and background location. */
@RunWith(RobolectricTestRunner.class)
public class HostCallTest {
    /**
     * Configures four radios; the Itron radio comes from ItronService.radioMac, which each test
     * sets itself.
     */
    static final String[] RADIOS = {"RadioMac=00:11:22:33:44:55", "RadioMacWavenis=00:11:22:33:44:66",
            "RadioMacAqua=00:11:22:33:44:77", "RadioMacSontex=00:11:22:33:44:88"};
    /**
     * One read act per radio, in the order OMS, Wavenis, Aqua, Sontex, Itron.
     */
    static final String[] READS = {"readOMS", "readWavenis", "readAqua", "readSontex", "readItron"};

    /**
     * setClass aims the bare intent from act() at DgRadio, and the helper returns the activity
     * after create, start and resume.
     */
    static DgRadio start(Intent call) {
        return Robolectric.buildActivity(DgRadio.class, call.setClass(Host.app(), DgRadio.class)).setup().get();
    }

    /**
     * meterId (2) and rowid (3) are int extras, while all the others are strings. The read tests
     * below show where each value lands in the services.
     */
    static Intent act(String act) {
        return new Intent().putExtra("act", act).putExtra("RSNR", "123").putExtra("relay", "7")
                .putExtra("meterId", 2).putExtra("rowid", 3).putExtra("ZNR", "Z1").putExtra("factor", "10")
                .putExtra("channel", "4").putExtra("digits", "6");
    }

    /**
     * Consumes the next started service. It throws NullPointerException if no service was started.
     */
    static void assertStarted(DgRadio dgRadio, Class<?> service) {
        assertEquals(service.getName(), shadowOf(dgRadio).getNextStartedService().getComponent().getClassName());
    }

    /**
     * For each act, the helper clears the recorded dialogs, starts a fresh screen and checks that
     * neither a service nor an activity-for-result started, using the act name as the assertion
     * message. It returns the last screen, or null when no acts are given.
     */
    static DgRadio assertNothingStarts(String... acts) {
        DgRadio dgRadio = null;
        for (String a : acts) {
            ShadowAlertDialog.reset();
            dgRadio = start(act(a));
            assertNull(a, shadowOf(dgRadio).getNextStartedService());
            assertNull(a, shadowOf(dgRadio).getNextStartedActivityForResult());
        }
        return dgRadio;
    }

    @Test
    public void readOMSClearsTheMeterListAndStartsOMSService() throws Exception {
        Host.prepare(RADIOS);
        // The leftover "old" entry shows that readOMS empties the shared MeterList before starting
        // the service. The licence is refused afterwards anyway.
        MeterList.meters.put("old", null);
        DgRadio dgRadio = start(act("readOMS"));
        assertTrue(MeterList.meters.isEmpty());
        assertStarted(dgRadio, OMSService.class);
        assertEquals("No licence", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readActsPlaceTheirValuesAndStartTheirServices() throws Exception {
        Host.prepare(RADIOS);
        // Gives readItron a radio. The finally block restores null because the field is static and
        // shared with other tests.
        ItronService.radioMac = "00:11:22:33:44:99";
        try {
            assertStarted(start(act("readWavenis")), WavenisService.class);
            // Wavenis takes RSNR "123" as meterId, relay "7" as repeaterRoute and rowid 3 as
            // hopCount.
            assertEquals("123/7/3", WavenisService.meterId + "/" + WavenisService.repeaterRoute + "/" + WavenisService.hopCount);
            assertStarted(start(act("readAqua")), AquaService.class);
            // Aqua takes its radioChannel from rowid 3, not from the "channel" extra "4".
            assertEquals("123/3", AquaService.meterId + "/" + AquaService.radioChannel);
            assertStarted(start(act("readSontex")), SontexService.class);
            // Sontex takes the int meterId 2 as radioChannel and rowid 3 as meterIndex.
            assertEquals("123/2/3", SontexService.meterId + "/" + SontexService.radioChannel + "/" + SontexService.meterIndex);
            assertStarted(start(act("readItron")), ItronService.class);
            // Itron takes RSNR as serialNumber and the int meterId 2 as radioType.
            assertEquals("123/2", ItronService.serialNumber + "/" + ItronService.radioType);
        } finally {
            ItronService.radioMac = null;
        }
    }

    @Test
    public void nothingStartsForARadioThatIsNotConfigured() throws Exception {
        Host.prepare();
        // With an empty radio.ini and this Itron value, every read act and all three param acts
        // start nothing.
        ItronService.radioMac = "";
        assertNothingStarts(READS);
        assertNothingStarts("paramOMS", "paramWavenis", "paramAqua");
    }

    @Test
    public void paramActsOpenTheirScreensAndHandTheResultBack() throws Exception {
        Host.prepare(RADIOS);
        String[] acts = {"paramOMS", "paramWavenis", "paramAqua"};
        Class<?>[] screens = {OMSPara.class, WavenisPara.class, AquaPara.class};
        // The request codes are 4, 5 and 6 for paramOMS, paramWavenis and paramAqua.
        for (int i = 0; i < 3; i++) {
            DgRadio dgRadio = start(act(acts[i]));
            IntentForResult call = shadowOf(dgRadio).getNextStartedActivityForResult();
            assertEquals(4 + i, call.requestCode);
            Intent screen = call.intent;
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals("123/Z1/10/4", screen.getStringExtra("RSNR") + "/" + screen.getStringExtra("ZNR") + "/"
                    + screen.getStringExtra("factor") + "/" + screen.getStringExtra("channel"));
            // Relay is passed only to the Wavenis screen and digits only to the Aqua screen.
            assertEquals(i == 1 ? "7" : null, screen.getStringExtra("relay"));
            assertEquals(i == 2 ? "6" : null, screen.getStringExtra("digits"));

            shadowOf(dgRadio).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("RSNR", "9")
                    .putExtra("factor", "f").putExtra("channel", "c").putExtra("digits", "d").putExtra("ZNR", "z"));
            // RSNR, factor, channel and digits are passed back to the caller, but the returned ZNR
            // is not, so it reads null.
            Intent back = shadowOf(dgRadio).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(dgRadio).getResultCode());
            assertEquals("9/f/c/d/null", back.getStringExtra("RSNR") + "/" + back.getStringExtra("factor") + "/"
                    + back.getStringExtra("channel") + "/" + back.getStringExtra("digits") + "/" + back.getStringExtra("ZNR"));
            assertTrue(dgRadio.isFinishing());
        }
        // A cancelled editor leaves no result intent, and the screen answers with RESULT_CANCELED.
        DgRadio dgRadio = start(act("paramOMS"));
        shadowOf(dgRadio).receiveResult(shadowOf(dgRadio).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, new Intent().putExtra("RSNR", "9"));
        assertNull(shadowOf(dgRadio).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dgRadio).getResultCode());
    }

    @Test
    public void missingPermissionsAreRequestedAndDeniedOnesListed() throws Exception {
        Host.prepare(RADIOS);
        // Both denied permissions are asked for in one request, and nothing starts until the
        // answer arrives.
        shadowOf(Host.app()).denyPermissions(READ_PHONE_STATE, ACCESS_FINE_LOCATION);
        DgRadio dgRadio = start(act("readOMS"));
        PermissionsRequest asked = shadowOf(dgRadio).getLastRequestedPermission();
        assertEquals(1234, asked.requestCode);
        assertArrayEquals(new String[] {READ_PHONE_STATE, ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertNull(shadowOf(dgRadio).getNextStartedService());
        assertFalse(dgRadio.isFinishing());
        // Here -1 is PERMISSION_DENIED. The toast lists the short permission names separated by a
        // comma and a newline, and the screen finishes.
        dgRadio.onRequestPermissionsResult(1234, asked.requestedPermissions, new int[] {-1, -1});
        assertEquals("Permissions denied:\nREAD_PHONE_STATE,\nACCESS_FINE_LOCATION", ShadowToast.getTextOfLatestToast());
        assertTrue(dgRadio.isFinishing());

        // Only fine location is still denied, so a plain start asks for it alone.
        shadowOf(Host.app()).grantPermissions(READ_PHONE_STATE);
        dgRadio = start(new Intent());
        asked = shadowOf(dgRadio).getLastRequestedPermission();
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertFalse(dgRadio.isFinishing());
        // Here 0 is PERMISSION_GRANTED, so startup continues to the licence check, which refuses
        // and finishes the screen.
        dgRadio.onRequestPermissionsResult(1234, asked.requestedPermissions, new int[] {0});
        assertEquals("No licence", ShadowToast.getTextOfLatestToast());
        assertTrue(dgRadio.isFinishing());
    }

    @Test
    public void withoutBackgroundLocationReadsShowTheDialogWhoseOKAsksForIt() throws Exception {
        Host.prepare(RADIOS);
        ItronService.radioMac = "00:11:22:33:44:99";
        shadowOf(Host.app()).denyPermissions(ACCESS_BACKGROUND_LOCATION);
        // The "bg.Loc" value is written before any start, while background location is denied.
        // Every read act then shows the dialog instead of starting its service.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("bg.Loc", 1).commit();
        DgRadio dgRadio;
        try {
            dgRadio = assertNothingStarts(READS);
        } finally {
            ItronService.radioMac = null;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Clicking OK and idling the looper makes the last screen ask for
        // ACCESS_BACKGROUND_LOCATION alone, with code 1234.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest asked = shadowOf(dgRadio).getLastRequestedPermission();
        assertEquals(1234, asked.requestCode);
        assertArrayEquals(new String[] {ACCESS_BACKGROUND_LOCATION}, asked.requestedPermissions);
    }

    @Test
    public void theFirstLicenceCheckShowsTheBackgroundDialogOnce() throws Exception {
        // Preferences are fresh and all permissions are granted, so the first start shows the
        // dialog. OK then asks for nothing, because background location is already granted.
        Host.prepare();
        DgRadio dgRadio = start(new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dgRadio).getLastRequestedPermission());
        // The reset clears the dialog record, so null proves the second start showed no dialog.
        ShadowAlertDialog.reset();
        start(new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
