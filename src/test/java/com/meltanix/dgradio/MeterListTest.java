/*
 * Checks the meter list screen: helpers broadcast meter XML on the list action, drive the filter
 * and sort dialogs through the options menu, and read the rows back from the static
 * MeterList.visibleMeters. Because that list is static, each test starts either through list(),
 * which clears it, or through the DgRadio read flow. Every action that posts work is followed by
 * an idle of the main looper, so that receivers and dialog handlers have run before the next
 * assertion.
 */
package com.meltanix.dgradio;

import static com.meltanix.dgradio.OMSServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeterListTest {
    /**
     * Builds one meter element in the form the list receives; only ID, manufacturer and reading
     * time vary, while generation, energy and RSSI are fixed.
     */
    static String xml(String id, String man, String time) {
        return "<meter><id>" + id + "</id><manufacturer>" + man + "</manufacturer><generation>1</generation>"
                + "<energy>Water</energy><rtime>" + time + "</rtime><rssi>60</rssi></meter>";
    }

    /**
     * Each XML goes out as its own broadcast in the given order, so the last argument is the
     * latest arrival.
     */
    static void receive(String... meters) {
        for (String xml : meters)
            Host.app().sendBroadcast(new Intent("com.meltanix.dgradio.list").putExtra("xml", xml));
        // Broadcasts are delivered on the main looper, so the rows change only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The IDs of the rows shown, top first. */
    static String ids() {
        StringBuilder ids = new StringBuilder();
        // Each ID gets a leading space that the final trim removes, so an empty list yields "".
        for (MeterList.MeterData meter : MeterList.visibleMeters)
            ids.append(' ').append(meter.id);
        return ids.toString().trim();
    }

    static ActivityController<MeterList> list() throws Exception {
        Host.prepare();
        // visibleMeters is static and would otherwise keep the rows of an earlier test.
        MeterList.clearAll();
        return Robolectric.buildActivity(MeterList.class).setup();
    }

    /**
     * Opens the filter dialog from the menu, fills both fields and presses the given button; the
     * test below shows that the negative button brings every meter back whatever the fields hold.
     */
    static void filter(MeterList list, String manufacturer, String serial, int button) {
        shadowOf(list).clickMenuItem(R.id.mnuFilter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edManufacturer)).setText(manufacturer);
        ((EditText) dialog.findViewById(R.id.edSerial)).setText(serial);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sort(MeterList list, int mode) {
        shadowOf(list).clickMenuItem(R.id.mnuSort);
        // mode is the index of the item clicked in the sort dialog; the test below shows 1 as
        // newest reading time first, 2 as by ID and 3 as by manufacturer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readButtonListsMetersAndTapShowsHtml() throws Exception {
        Host.prepare("RadioMac=" + MAC, "RadioName=Lance");
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class).setup().get();
        dgRadio.findViewById(R.id.btnOMSRead).performClick();
        ServiceController<OMSService> c = service();
        MeterList list = Robolectric.buildActivity(MeterList.class, shadowOf(dgRadio).getNextStartedActivity()).setup().get();
        RadioHead head = head(OMSService.MeterReader.class, l -> null);
        // sendUntil repeats the frame until the reader has turned it into a list broadcast and a
        // row exists.
        sendUntil(head, () -> list.getListAdapter().getCount() == 1, frame(0x44, ZRI, "12345678", 40));
        // the same meter again replaces its row
        sendUntil(head, () -> MeterList.visibleMeters.get(0).rssi == 70, frame(0x44, ZRI, "12345678", 70));
        c.destroy();
        assertEquals(1, list.getListAdapter().getCount());
        // Tapping row 0 opens a dialog, and the HTML checked next belongs to that row and carries
        // the later RSSI of 70.
        list.getListView().performItemClick(null, 0, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String html = MeterList.visibleMeters.get(0).html;
        assertTrue(html, html.contains("<h3>General meter data</h3>") && html.contains("<td>12345678</td>")
                && html.contains("<td>ZRI</td>") && html.contains("<td>70 %</td>"));
    }

    @Test
    public void filterByManufacturerAndSerialThenSort() throws Exception {
        MeterList list = list().get();
        receive(xml("12345678", "ZRI", "10:00:02"), xml("87654321", "ABC", "10:00:03"), xml("11112222", "DME", "10:00:01"));
        // Rows show newest arrival first: sent as 12345678, 87654321, 11112222, they appear
        // reversed, whatever their reading times.
        assertEquals("11112222 87654321 12345678", ids());
        // The manufacturer matches regardless of case, and the serial text may match the end of
        // the ID.
        filter(list, "zri", "5678", AlertDialog.BUTTON_POSITIVE); // serial end
        assertEquals("12345678", ids());
        filter(list, "", "1111", AlertDialog.BUTTON_POSITIVE); // serial start
        assertEquals("11112222", ids());
        // A new arrival that passes the active filter goes on top, here 11110000; 22220000 does
        // not start with 1111 and stays hidden.
        receive(xml("11110000", "ZRI", "10:00:00"), xml("22220000", "ABC", "10:00:04"));
        assertEquals("11110000 11112222", ids());
        filter(list, "", "1111", AlertDialog.BUTTON_NEGATIVE);
        // With the filter cleared, all five show in arrival order.
        assertEquals("12345678 87654321 11112222 11110000 22220000", ids());
        sort(list, 2);
        assertEquals("11110000 11112222 12345678 22220000 87654321", ids());
        sort(list, 3);
        assertEquals("22220000 87654321 11112222 11110000 12345678", ids());
        sort(list, 1);
        // Mode 1 orders by reading time, latest first: 10:00:04, :03, :02, :01, :00.
        assertEquals("22220000 87654321 12345678 11112222 11110000", ids());
        sort(list, 0);
        // In mode 0 a new arrival goes on top even though its reading time, 00:00:00, is the
        // earliest.
        receive(xml("55550000", "AAA", "00:00:00"));
        assertTrue(ids().startsWith("55550000 22220000"));
    }

    @Test
    public void refreshPauseKeepsArrivalsUntilResumed() throws Exception {
        ActivityController<MeterList> c = list();
        MeterList list = c.get();
        receive(xml("12345678", "ZRI", "10:00:02"));
        // The first refresh click pauses the list, so both the new meter and the later reading of
        // 12345678 are held back.
        shadowOf(list).clickMenuItem(R.id.mnuRefresh);
        receive(xml("87654321", "ABC", "10:00:03"), xml("12345678", "ZRI", "10:00:09"));
        assertEquals("12345678", ids());
        assertEquals("10:00:02", MeterList.visibleMeters.get(0).rtime);
        // The second click applies what was held: 87654321 goes on top, and 12345678 keeps a
        // single row, now with time 10:00:09.
        shadowOf(list).clickMenuItem(R.id.mnuRefresh);
        assertEquals("87654321 12345678", ids());
        assertEquals("10:00:09", MeterList.visibleMeters.get(1).rtime);
        assertEquals(2, list.getListAdapter().getCount());
        // a paused screen takes no meters; g_bFilter, set on pause and resume, is known to the library
        c.pause();
        receive(xml("11112222", "DME", "10:00:01"));
        c.resume();
        assertEquals("87654321 12345678", ids());
        // No toast is shown at any point in this flow.
        assertNull(ShadowToast.getLatestToast());
    }
}
