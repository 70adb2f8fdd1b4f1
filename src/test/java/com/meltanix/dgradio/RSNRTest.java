/*
 * Tests the RSNR entry screen: extras set its title and show or hide the relay and meter-ID
 * fields, OK returns the entries as result extras, the scan button starts a barcode scan whose
 * result fills the number, an empty number brings an error dialog, and cancel closes the screen
 * with no result intent.
 */
package com.meltanix.dgradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RSNRTest {
    @Before
    public void clearLastEntry() {
        // The last entry is kept in static fields, so it is cleared to keep one test from seeing
        // another test's values.
        RSNR.rsnr = RSNR.relay = RSNR.meterIdText = null;
    }

    /**
     * bRelay and bMeterId decide whether those two fields are visible.
     */
    static RSNR open(boolean relay, boolean meterId) {
        return Robolectric.buildActivity(RSNR.class, new Intent(Host.app(), RSNR.class)
                .putExtra("title", "Test").putExtra("bRelay", relay).putExtra("bMeterId", meterId)).setup().get();
    }

    @Test
    public void okReturnsNumberRelayAndMeterId() {
        RSNR rsnr = open(true, true);
        assertEquals(View.VISIBLE, rsnr.relayField.getVisibility());
        assertEquals(View.VISIBLE, rsnr.meterIdField.getVisibility());
        rsnr.rsnrField.setText("R-1");
        rsnr.relayField.setText("5");
        rsnr.meterIdField.setText("7");
        rsnr.okButton.performClick();

        assertTrue(rsnr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rsnr).getResultCode());
        Intent result = shadowOf(rsnr).getResultIntent();
        assertEquals("R-1", result.getStringExtra("RSNR"));
        assertEquals("5", result.getStringExtra("relay"));
        // The meter ID comes back as an int although it was typed as text, while the relay stays a
        // string.
        assertEquals(7, result.getIntExtra("meterId", 0));
    }

    @Test
    public void scanEmptyNumberAndCancel() {
        RSNR rsnr = open(false, false);
        assertEquals("Test", rsnr.getTitle());
        assertEquals(View.GONE, rsnr.relayField.getVisibility());
        assertEquals(View.GONE, rsnr.meterIdField.getVisibility());

        rsnr.scanButton.performClick();
        IntentForResult scan = shadowOf(rsnr).getNextStartedActivityForResult();
        // Request code 1 marks the barcode scan, which is started with the ZXing scan action.
        assertEquals(1, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(rsnr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "S-9"));
        assertEquals("S-9", rsnr.rsnrField.getText().toString());
        assertFalse(rsnr.isFinishing());

        rsnr.rsnrField.setText("");
        // An empty number keeps the screen open and shows an error dialog instead.
        rsnr.okButton.performClick();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid radio serial number", shadowOf(error).getMessage().toString());
        assertFalse(rsnr.isFinishing());

        rsnr.cancelButton.performClick();
        assertTrue(rsnr.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rsnr).getResultCode());
        // Cancel sets no result intent.
        assertNull(shadowOf(rsnr).getResultIntent());
    }
}
