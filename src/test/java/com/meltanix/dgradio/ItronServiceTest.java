/*
 * Tests ItronService against ItronDriver, which is registered as the binder returned for the
 * driver app's service intent. setUp writes the meter list, collects the "log" extras of update
 * broadcasts and sets the static Itron fields. start() builds a driver holding JSON answers by
 * serial, then creates the service and delivers one start command. The driver records every
 * command it receives in driver.commands and answers on the main looper. Tests therefore advance
 * that looper, often on a virtual clock with idleFor, to move reads, retries and stops forward.
 */
package com.meltanix.dgradio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import itron.driver.ItronDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Itron reading: ItronService bound to the driver stand-in, which answers on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class ItronServiceTest {
    /**
     * The bind intent in start() is built from PKG: the action is PKG + ".intent.action.EXECUTE"
     * and the class is PKG + ".services.ItronDriverService".
     */
    static final String MAC = "00:11:22:33:44:99", PKG = "com.itron.wh.androiddriver.service";
    /**
     * The receiver fills this list only when the looper delivers broadcasts, so entries appear
     * after idling.
     */
    final List<String> log = new ArrayList<>();
    /**
     * A new driver replaces this one on every start() call.
     */
    ItronDriver driver;

    @Before
    public void setUp() throws Exception {
        // The meter list pairs serial and type. The toggle test reads 12345 with ReadCyble and
        // 7654321 with ReadEnhanced24FDR, matching type 9 as Cyble and type 1 as Intelis in the
        // read-command cases.
        Host.prepare("ItronMeters=12345:9, 7654321:1");
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("log"))
                    log.add(intent.getStringExtra("log"));
            }
        }, new IntentFilter("com.meltanix.dgradio.update"), Context.RECEIVER_EXPORTED);
        // without the Itron licence DgRadio reads no Itron settings: set as it would
        ItronService.radioMac = MAC;
        ItronService.radioName = "IT";
        ItronService.guid = "G1";
        // With serialNumber null, the service scans the list instead of reading a single meter.
        ItronService.serialNumber = null;
        ItronService.radioType = 9;
    }

    /** Starts the service with the driver app bound, holding these meters (JSON by serial, in pairs). */
    ServiceController<ItronService> start(Intent intent, String... meters) throws Exception {
        // The meters come in serial and JSON pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. Serials must be the nine-digit padded form the service
        // sends, such as "000012345".
        Map<String, JSONObject> reach = new HashMap<>();
        for (int i = 0; i < meters.length; i += 2)
            reach.put(meters[i], new JSONObject(meters[i + 1]));
        driver = new ItronDriver(reach);
        Intent bind = new Intent(PKG + ".intent.action.EXECUTE").setClassName(PKG, PKG + ".services.ItronDriverService");
        // Any bindService call for an intent equal to bind receives this driver as its binder.
        shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), driver);
        // Clearing the log here means only messages from this start are counted. startCommand
        // passes flags 0 and start id 1.
        log.clear();
        return Robolectric.buildService(ItronService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Advances the looper's clock, so delayed posts such as retries run without any real waiting.
     */
    static void idle(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String command(int i) {
        // A negative index counts from the end, so -1 gives the last command.
        return driver.commands.get(i < 0 ? driver.commands.size() + i : i);
    }

    void logged(String... texts) {
        for (String s : texts)
            assertTrue(log.toString(), log.contains(s));
    }

    boolean timed() {
        // Matches a line such as "Duration: 1.5 s".
        return log.stream().anyMatch(l -> l.matches("Duration: [0-9.]+ s"));
    }

    List<String> spoken(ServiceController<ItronService> c) {
        return shadowOf(c.get().tts).getSpokenTextList();
    }

    /**
     * Clicking the toggle records a started service intent, and that intent is fed to start(). The
     * service sends OpenBluetooth with guid G1 and the MAC, then one read per listed meter in list
     * order, for three commands in all.
     */
    @Test
    public void toggleReadsTheListThenClosesAndUnbinds() throws Exception {
        DgRadio dg = Robolectric.buildActivity(DgRadio.class).setup().get();
        dg.itronToggle.performClick();
        ServiceController<ItronService> c = start(shadowOf(Host.app()).getNextStartedService(),
                "000012345", "{\"Index\":\"42 m3\",\"Alarm\":\"none\"}", "007654321", "{\"Index\":7}");
        idle(5);
        assertTrue(command(0).contains("\"OpenBluetooth\",\"ConnectionId\":null,\"Guid\":\"G1\",\"Parameters\":{\"MacAddress\":\"" + MAC));
        assertTrue(command(1).contains("ReadCyble") && command(1).contains("000012345"));
        assertTrue(command(2).contains("ReadEnhanced24FDR") && command(2).contains("007654321"));
        assertEquals(3, driver.commands.size());
        assertEquals(List.of("No meter in range"), spoken(c));
        assertTrue(shadowOf(c.get().soundPool).wasResourcePlayed(R.raw.pop));
        logged("Connecting IT (" + MAC + ")", "Meter 12345 (1 of 2)", "Read CybleRF 000012345",
                "Index: 42 m3<br/>Alarm: none", "Read Intelis 007654321", "Index: 7", "No meter in range");
        assertTrue(timed());
        // The second click stops the service. Destroying it then sends CloseBluetooth with
        // connection id 1, clears driver.linkedMac and unbinds the service's connection.
        dg.itronToggle.performClick();
        assertNotNull(shadowOf(Host.app()).getNextStoppedService());
        c.destroy();
        assertTrue(command(-1).contains("CloseBluetooth\",\"ConnectionId\":1,\"Guid\":\"G1"));
        assertNull(driver.linkedMac);
        assertTrue(shadowOf(Host.app()).getUnboundServiceConnections().contains(c.get().connection));
    }

    @Test
    public void readButtonReadsTheNumberAsTheMeterIdTypeAndStops() throws Exception {
        // The read button opens the RSNR screen. Its result carries serial 12345 with meter id 1,
        // which the service reads as type 1 with ReadEnhanced24FDR, after OpenBluetooth at index
        // 0, and then it stops itself.
        DgRadio dg = Robolectric.buildActivity(DgRadio.class).setup().get();
        dg.itronReadButton.performClick();
        IntentForResult request = shadowOf(dg).getNextStartedActivityForResult();
        RSNR rsnr = Robolectric.buildActivity(RSNR.class, request.intent).setup().get();
        rsnr.rsnrField.setText("12345");
        rsnr.meterIdField.setText("1");
        rsnr.okButton.performClick();
        shadowOf(dg).receiveResult(request.intent, shadowOf(rsnr).getResultCode(), shadowOf(rsnr).getResultIntent());
        ServiceController<ItronService> c = start(shadowOf(Host.app()).getNextStartedService(), "000012345", "{\"Index\":3}");
        idle(1);
        assertTrue(command(1).contains("ItronWHDriverIntelis\",\"Command\":\"ReadEnhanced24FDR"));
        logged("Index: 3");
        assertTrue(timed());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    @Test
    public void parseResponse() throws Exception {
        // parseResponse returns 0 for Information, 1 for Success and 3 for nested Data. Error
        // returns 2 even when Success is present, as do Data without inner Data and unknown keys.
        // The prefixed error message and the raw JSON of the last two cases are broadcast, and
        // they appear only after the looper idles.
        ItronService s = Robolectric.buildService(ItronService.class).get();
        String[] answers = {"{\"Information\":{}}", "{\"Success\":{}}", "{\"Error\":{\"ErrorMessage\":\"bad\"},\"Success\":{}}",
                "{\"Data\":{\"Data\":{}}}", "{\"Data\":{}}", "{\"Other\":1}"};
        int[] results = {0, 1, 2, 3, 2, 2};
        for (int i = 0; i < answers.length; i++)
            assertEquals(answers[i], results[i], s.parseResponse(new JSONObject(answers[i]), "p: "));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("p: bad", "{\"Data\":{}}", "{\"Other\":1}"), log);
    }

    @Test
    public void readCommandByTypeWithTheSerialPaddedToNineDigits() throws Exception {
        // The driver holds no meters here; only the command text sent for each serial and type is
        // checked.
        ServiceController<ItronService> c = start(null);
        shadowOf(getMainLooper()).idle(); // bound; the connect is still pending
        // A ten-digit serial keeps its last nine digits, and shorter serials are left-padded with
        // zeros. Type 1 maps to Intelis, 9 and 4 to Cyble, and 10 to Pulse; Cyble and Pulse both
        // use ReadCyble.
        String[][] cases = {{"12345", "1", "Intelis\",\"Command\":\"ReadEnhanced24FDR", "000012345"},
                {"1234567890", "9", "Cyble\",\"Command\":\"ReadCyble", "234567890"},
                {"123456789", "10", "Pulse\",\"Command\":\"ReadCyble", "123456789"},
                {"7", "4", "Cyble\",\"Command\":\"ReadCyble", "000000007"}};
        for (String[] k : cases) {
            ItronService.serialNumber = k[0];
            ItronService.radioType = Integer.parseInt(k[1]);
            c.get().readMeters();
            assertTrue(command(-1), command(-1).contains("\"Driver\":\"ItronWHDriver" + k[2]
                    + "\",\"ConnectionId\":1,\"Guid\":\"G1\",\"Parameters\":{\"SerialNumber\":\"" + k[3] + "\"}"));
        }
        c.destroy();
    }

    @Test
    public void errorsAreRetried() throws Exception {
        // no driver app: logged to the log file, then the service stops
        ServiceController<ItronService> c = Robolectric.buildService(ItronService.class).create();
        idle(1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Without a driver app, the failure is written to the service's log file before it stops.
        assertTrue(Files.readString(Path.of(c.get().logFile)).contains("Itron driver is not installed"));
        c.destroy();

        // a read error uses one of three tries; the last one tells the meter count and stops
        ItronService.serialNumber = "12345";
        c = start(null);
        idle(1);
        // The four commands are OpenBluetooth plus three ReadCyble tries, and the service then
        // speaks "0 meters read".
        assertEquals(4, driver.commands.size());
        logged("No answer from meter 000012345");
        assertEquals(List.of("0 meters read"), spoken(c));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();

        // "Invalid type connection" connects again, then reads
        c = start(null, "000012345", "{}");
        shadowOf(getMainLooper()).idle();
        c.get().readMeters();
        shadowOf(getMainLooper()).idle();
        assertTrue(command(0).contains("ReadCyble") && command(1).contains("OpenBluetooth") && command(2).contains("ReadCyble"));
        logged("Invalid type connection");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();

        // connect errors are retried every 5 s: three tries for one meter, no limit for a scan
        ItronService.radioMac = "no mac";
        c = start(null);
        // Tries at 0, 5 and 10 seconds make three OpenBluetooth commands, after which the service
        // speaks the problem, logs "0 meters read" and stops.
        idle(12);
        assertEquals(3, driver.commands.size());
        assertTrue(spoken(c).contains("Bluetooth connection problems"));
        logged("0 meters read");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        // With serialNumber null the service is scanning, so 30 seconds give six tries, at 0, 5
        // and so on up to 25, and the service keeps running.
        ItronService.serialNumber = null;
        c = start(null);
        idle(30);
        assertEquals(6, driver.commands.size());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }
}
