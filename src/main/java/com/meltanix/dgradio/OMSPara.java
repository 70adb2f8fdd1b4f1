/*
 * Sets or reads the parameters of a radio module over a Bluetooth serial link, from a form of
 * serial number, module number, value, factor, channel, scale and date. A button starts
 * InstallThread, which connects to the device named by deviceAddress and deviceName and sets up a
 * session with UtilsJNI. It then trades frames: each received chunk goes through
 * UtilsJNI.omsProceedPara, whose output is either a closing "ok"/"err" frame or the next frame to
 * send. The shared flag reading picks the read or write path, and buttons and finishInstall flip
 * it. A deviceName starting with "MiCon" selects a path that first sends adapter setup commands
 * and parses '|'-separated status lines back into the form. Worker-thread UI changes go through
 * uiHandler or View.post.
 */
package com.meltanix.dgradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import app.barcode.BarcodeUtils;
import app.barcode.BluetoothSerialThread;
import app.util.AppHelper;

import com.meltanix.shared.JNI;

import java.io.IOException;
import java.util.Arrays;

/**
 * Acts as click listener for every button wired by bind, as long-click listener for the module
 * field, and as the init listener of the TextToSpeech created in onCreate.
 */
public class OMSPara extends Activity implements View.OnClickListener, View.OnLongClickListener,
        TextToSpeech.OnInitListener {
    /**
     * spFactor's position is one more than the factor: onCreate selects factor+1, and
     * finishInstall reports position-1. spChannel's position is one less than the 1-based channel.
     */
    public Spinner spFactor, spChannel;
    public EditText edZNR, edZNRModule, edZW1Stand, edScale, edFixedDate;
    public Button btScan, btScanModule, btInstall, btCancel, btRead;
    /**
     * Created in onCreate and set back to null in onDestroy; the worker passes it to
     * BarcodeUtils.speak for spoken feedback.
     */
    public TextToSpeech tts = null;
    public TextView tvLog;
    public ScrollView svLog;
    /**
     * Their visibility is set per device type in onCreate, by firmware lines in consumeResponse,
     * and reset after a MiCon write in finishInstall.
     */
    public TableRow trSN, trModule, trValue, trFactor, trChannel, trScale, trFixedDate;

    /**
     * One instance runs per button press. Its run method works on a background thread and uses the
     * serial helpers it inherits (prepare, connect, readResponse, writeBytes, readPending, the
     * streams, disconnect).
     */
    public class InstallThread extends BluetoothSerialThread {

        /**
         * Posted to svLog after a line is appended, so the scroll is queued behind the append
         * rather than done at once.
         */
        class ScrollLogToBottom implements Runnable {
            LogAppender appender;

            public ScrollLogToBottom(LogAppender appender) {
                this.appender = appender;
            }

            @Override
            public void run() {
                svLog.smoothScrollTo(0, tvLog.getBottom());
            }
        }

        /**
         * Carries one message to tvLog through View.post, so the append happens on the UI thread
         * even when built on the worker.
         */
        class LogAppender implements Runnable {
            private InstallThread installThread;
            private String message;

            LogAppender(InstallThread installThread, String message) {
                this.installThread = installThread;
                this.message = message;
            }

            @Override
            public void run() {
                // Each entry goes on its own line, trimmed, as plain text; appendLog is the bold
                // variant. An error without a message adds no line.
                if (message == null)
                    return;
                tvLog.append("\n" + message.trim());
                // Queued on svLog instead of scrolling here, so it runs after this append has been
                // handled.
                svLog.post(new ScrollLogToBottom(this));
            }
        }

        /**
         * Only an exact three-byte "err" counts; "err" followed by more bytes returns false. A
         * match also speaks and logs the error text as a side effect.
         */
        public boolean isErrorResponse(byte[] data) {
            if (data.length == 3 && data[0] == 'e' && data[1] == 'r' && data[2] == 'r') {
                BarcodeUtils.speak(tts, getString(R.string.meterInstallError));
                appendLog(getString(R.string.meterInstallError));
                return true;
            } else
                return false;
        }

        /**
         * Accepts exactly "ok", or "ok" directly followed by '|' and more bytes; "okX" or "ok;..."
         * return false. For "ok|VAL: 12|", consumeResponse drops the "ok" segment, sets the value
         * field to "12" and logs that line.
         */
        public boolean isOkResponse(byte[] data) {
            if (data.length < 2 || data[0] != 'o' || data[1] != 'k')
                return false;

            if (data.length > 2) {
                if (data[2] != '|')
                    return false;

                consumeResponse(data, true);
            }

            // The spoken text depends on whether this session was a read or a write; reading is
            // still unchanged here, because finishInstall only flips it in a posted runnable.
            String message = getString(reading ? R.string.readSuccess
                    : R.string.meterInstalled);
            BarcodeUtils.speak(tts, message);
            appendLog(message);

            // Called before returning true so the result is recorded while the caller is already
            // breaking out of its loop.
            finishInstall();

            return true;
        }

        /* answer of a plain read: "ok;<module>;<factor>;<value>..." */
        public boolean isReadResponse(byte[] data) {
            // Any frame longer than two bytes that starts with "ok" counts, including "ok|...".
            // The fields are "ok;module;factor;value..."; with fewer than four the form stays.
            if (data.length > 2 && data[0] == 'o' && data[1] == 'k') {
                // A bare two-byte "ok" does not reach here; it is rejected by the length check
                // above.
                String message = getString(R.string.readSuccess);
                BarcodeUtils.speak(tts, message);
                appendLog(message);

                // Copied into a final String because the form is filled later, inside a runnable
                // on the UI thread.
                final String response = new String(data);
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String[] fields = response.split(";");
                        if (fields.length < 4)
                            return;
                        edZNRModule.setText(fields[1]);
                        // The factor field is stored as factor+1, the same offset onCreate uses.
                        // Example "ok;1234;2;567" gives module "1234", spinner position 3 and
                        // value "567".
                        spFactor.setSelection(Integer.parseInt(fields[2]) + 1);
                        edZW1Stand.setText(fields[3]);
                    }
                });

                // Runs even when the reply has too few fields, so the session still ends as a
                // successful read.
                finishInstall();
                return true;
            }
            return false;
        }

        /**
         * Works in two passes over '|'-separated text. The first pass strips the leading segment
         * and, unless trimLevel, shows it as a level. The second parses the next '|'-terminated
         * line into form fields and returns what follows, which the caller sends as the next
         * frame. Example "2|ZNR: 12345678|abc" shows level "2", fills both number fields with
         * "12345678", logs that line and returns "abc". Input with no '|' at all returns an empty
         * array.
         */
        public byte[] consumeResponse(byte[] data, boolean trimLevel) {
            int i;

            for (i = 0; i < data.length; ++i)
                if (data[i] == '|') {
                    // A '|' in the first position means there is no level text; nothing is left to
                    // parse or send.
                    if (i <= 0)
                        return new byte[]{};
                    if (!trimLevel)
                        showStatus(getString(R.string.Level)
                                + new String(data, 0, i));
                    ++i;
                    // When the '|' is the last byte, data stays as it was, and the second pass
                    // sees the same bytes again.
                    if (i < data.length)
                        data = Arrays.copyOfRange(data, i, data.length);
                    break;
                }

            for (i = 0; i < data.length; ++i)
                if (data[i] == '|') {
                    if (i > 0) {
                        final String line = new String(data, 0, i);

                        // Firmware lines select the form layout by the marker text they contain.
                        // The "27 HCA" marker swaps the number, value, channel and factor rows for
                        // scale and fixed date. The other two markers only hide rows. Two of them
                        // also reset the channel spinner to its first entry.
                        if (line.startsWith("fw ver: ")) {
                            if (line.contains("17 EDC")) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        spChannel.setSelection(0);
                                        trChannel.setVisibility(View.GONE);
                                    }
                                });
                            } else if (line.contains("27 HCA")) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        spChannel.setSelection(0);
                                        trSN.setVisibility(View.GONE);
                                        trModule.setVisibility(View.GONE);
                                        trValue.setVisibility(View.GONE);
                                        trChannel.setVisibility(View.GONE);
                                        trFactor.setVisibility(View.GONE);

                                        trScale.setVisibility(View.VISIBLE);
                                        trFixedDate
                                                .setVisibility(View.VISIBLE);
                                    }
                                });
                            } else if (line.contains("30 micro ")) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        trChannel.setVisibility(View.GONE);
                                        trFactor.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else if (line.startsWith("VAL: ")) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Each tag, "VAL: " included, is five characters long, so
                                    // substring(5) keeps only the value.
                                    edZW1Stand.setText(line.substring(5));
                                }
                            });
                        } else if (line.startsWith("VIF: ")) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // VIF takes only the single digit at index 5 and uses it as
                                    // the spinner position as it is, without the +1 used by
                                    // isReadResponse; "VIF: 3x" selects position 3. WEI uses the
                                    // whole rest of the line.
                                    int i = Integer.parseInt(line
                                            .substring(5, 6));
                                    spFactor.setSelection(i);
                                }
                            });
                        } else if (line.startsWith("WEI: ")) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    int i = Integer.parseInt(line.substring(5));
                                    spFactor.setSelection(i);
                                }
                            });
                        } else if (line.startsWith("ZNR: ")) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // A ZNR line fills both the serial and the module field with
                                    // the same text.
                                    edZNR.setText(line.substring(5));
                                    edZNRModule.setText(line.substring(5));
                                }
                            });
                        } else if (line.startsWith("SCL: ")) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    edScale.setText(line.substring(5));
                                }
                            });
                        } else if (line.startsWith("DAT: ")) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    edFixedDate.setText(line.substring(5));
                                }
                            });
                        }

                        // Every non-empty line is logged, whether or not it matched a tag.
                        tvLog.post(new LogAppender(this, line));
                    }
                    // Skips the '|' itself so the returned remainder starts at the next byte.
                    ++i;
                    if (i < data.length)
                        return Arrays.copyOfRange(data, i, data.length);
                    else
                        return new byte[]{};
                }

            return new byte[]{};
        }

        /**
         * The bold counterpart of LogAppender, posted to tvLog so it runs on the UI thread. The
         * message is trimmed and wrapped in bold tags before HTML parsing.
         */
        public void appendLog(final String message) {
            tvLog.post(new Runnable() {

                @Override
                public void run() {
                    tvLog.append("\n");
                    tvLog.append(Html.fromHtml("<b>" + message.trim() + "</b>"));
                    svLog.post(new Runnable() {

                        @Override
                        public void run() {
                            svLog.smoothScrollTo(0, tvLog.getBottom());
                        }
                    });
                }
            });
        }

        /* reads until a line break arrives or 11 polls pass without data */
        public String readReply() throws IOException, InterruptedException {
            // Each pass with nothing available sleeps 50 ms, and attempts runs from 0 to 10, so
            // about 550 ms of silence ends the wait. Any chunk of data resets the counter. On
            // timeout the text gathered so far is returned, possibly an empty string.
            byte[] buffer = new byte[1024];
            String reply = "";
            int attempts = 0;

            while (attempts++ <= 10) {
                if (inputStream.available() <= 0) {
                    Thread.sleep(50);
                    continue;
                }
                int read = inputStream.read(buffer, 0, 1024);
                // A read of zero or -1 bytes adds nothing and does not reset the counter, so it
                // uses up the budget like an empty poll.
                if (read > 0) {
                    String chunk = new String(buffer, 0, read);
                    reply = reply + chunk;
                    if (chunk.indexOf('\n') >= 0)
                        return reply;
                    attempts = 0;
                }
            }
            return reply;
        }

        /**
         * Writes amount copies of the low byte of channel, then sleeps so the whole call lasts at
         * least wait ms from its start. Example: sendFill(0x55, 1920, 2300) whose write takes 400
         * ms then sleeps 1900 ms. If writing took longer than wait, delay is negative and no sleep
         * follows.
         */
        public void sendFill(int channel, int amount, int wait)
                throws IOException, InterruptedException {
            long started = System.currentTimeMillis();
            byte[] data = new byte[amount];

            for (int i = 0; i < amount; ++i)
                data[i] = (byte) channel;

            outputStream.write(data);
            outputStream.flush();
            long delay = wait - (System.currentTimeMillis() - started);
            if (delay > wait)
                return;
            if (delay > 0)
                Thread.sleep(delay);
        }

        /**
         * Status text, including the level shown by consumeResponse, goes to the log as a plain,
         * non-bold line.
         */
        @Override
        public void showStatus(final String text) {
            tvLog.post(new LogAppender(this, text));
        }

        /**
         * The ternary is evaluated on the worker thread, so the runnable is chosen by reading at
         * call time. After a read, the button reads install again and reading turns false, so the
         * next press on a MiCon device writes. After a write, a MiCon device goes back to read
         * mode with the default rows, and every device logs a CSV line and sets the activity
         * result.
         */
        @SuppressLint("SdCardPath")
        public void finishInstall() {
            uiHandler.post(reading ? new Runnable() {

                @Override
                public void run() {
                    btInstall.setText(R.string.install);
                    reading = false;
                }
            } : new Runnable() {

                @Override
                public void run() {
                    btCancel.setText(android.R.string.ok);
                    if (deviceName.startsWith("MiCon")) {
                        reading = true;
                        btInstall.setText(R.string.readConfig);

                        trSN.setVisibility(View.VISIBLE);
                        trModule.setVisibility(View.VISIBLE);
                        trValue.setVisibility(View.VISIBLE);
                        trChannel.setVisibility(View.VISIBLE);
                        trFactor.setVisibility(View.VISIBLE);

                        trScale.setVisibility(View.GONE);
                        trFixedDate.setVisibility(View.GONE);
                    }
                    // Undoes the spinner offsets: factor is position-1 and channel is position+1.
                    // This also updates the activity's shared channel field.
                    String factor = Integer.toString(spFactor
                            .getSelectedItemPosition() - 1);
                    channel = Integer.toString(spChannel
                            .getSelectedItemPosition() + 1);

                    // Columns are serial;module;6;value;factor;channel, for example
                    // "12345678901234;12345678;6;100;2;1".
                    String line = edZNR.getText().toString() + ";"
                            + edZNRModule.getText().toString() + ";" + 6 + ";"
                            + edZW1Stand.getText().toString() + ";" + factor + ";"
                            + channel;
                    // Appended to radioinstall.csv under the app data path given by AppHelper.
                    BarcodeUtils.appendLog(AppHelper.getDataPath(OMSPara.this)
                                    + "radioinstall.csv",
                            line);

                    // Uses the same keys and formats that onCreate reads from its intent (RSNR,
                    // factor as factor, channel 1-based), so a caller can hand them straight back
                    // in.
                    Intent data = new Intent()
                            .putExtra("RSNR",
                                    edZNRModule.getText().toString())
                                    .putExtra("factor", factor)
                                    .putExtra("channel", channel);
                    setResult(RESULT_OK, data);
                }

            });
        }

        /**
         * Takes one of four paths: MiCon write, MiCon read, direct write and direct read. The
         * labelled block lets an ok or err frame jump straight to disconnect, skipping the final
         * status message. disconnect runs only when prepare succeeded, but the buttons are
         * re-enabled after every run.
         */
        @Override
        public void run() {
            if (prepare(OMSPara.this, deviceAddress, OMSPara.deviceName)) {
                session:
                {
                    // A failed connect is only spoken; control falls through to disconnect.
                    if (!connect(false)) {
                        BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                    } else if (deviceName.startsWith("MiCon")) {
                        if (!reading) {
                            try {
                                // The MiCon write passes the raw spinner positions for factor and
                                // channel, plus the scale and date text. The direct path below
                                // passes factor position-1.
                                UtilsJNI.omsInitPara(spFactor
                                                .getSelectedItemPosition(),
                                        edZNRModule.getText().toString(),
                                        edZW1Stand.getText().toString(),
                                true, spChannel.getSelectedItemPosition(), edScale.getText().toString(), edFixedDate.getText().toString());

                                // The first frame is made now but only sent after the adapter has
                                // answered the version query and taken the setup commands.
                                byte[] data = UtilsJNI.omsProceedPara(new byte[0]);
                                readResponse(false);
                                writeBytes("#ver\r\n".getBytes());
                                String response = readReply();
                                boolean ok = false;
                                // The reply must be longer than five characters and start with
                                // "#Ver:" in any case. When a '|' follows, the text is cut from
                                // index 1 up to it, dropping the '#': "#Ver: 2.1|x" shows "Ver:
                                // 2.1".
                                if (response.length() > 5
                                        && response.substring(0, 5).equalsIgnoreCase(
                                        "#Ver:")) {
                                    if (response.indexOf('|') > 0)
                                        response = response.substring(1,
                                                response.indexOf('|'));
                                    showStatus("MinoConnect " + response);

                                    // A fixed setup sequence. Pending input is read before each
                                    // command, and all of it finishes before any protocol frame
                                    // goes out.
                                    readPending();
                                    writeBytes("#apo 300\r\n".getBytes());
                                    readPending();
                                    writeBytes("#comcl\r\n".getBytes());
                                    readPending();
                                    writeBytes("#rsoff\r\n".getBytes());
                                    readPending();
                                    writeBytes("#out 2\r\n".getBytes());
                                    readPending();
                                    writeBytes("#7von\r\n".getBytes());
                                    readPending();
                                    writeBytes("#com rs232 9600 i8e1\r\n".getBytes());
                                    readPending();
                                    // 1920 bytes of 0x55 over at least 2300 ms, then one response
                                    // read whose result is discarded.
                                    sendFill(0x55, 1920, 2300);
                                    readResponse(false);

                                    ok = true;
                                }
                                String msg;
                                if (ok) {
                                    // The first frame is passed through consumeResponse too: its
                                    // level is shown, its first line parsed, and only the
                                    // remainder after that line is sent.
                                    byte[] prev = consumeResponse(data, false);
                                    writeBytes(prev);

                                    // Each wait has a 2 s deadline, reset after every processed
                                    // frame. While next is true, each empty read sends prev again;
                                    // next turns false once a chunk has arrived after the last
                                    // send.
                                    long deadline = 2000 + System.currentTimeMillis();
                                    boolean next = true;
                                    while (true) {
                                        if (deadline < System.currentTimeMillis()) {
                                            BarcodeUtils.speak(tts, getString(R.string.TimeOut));
                                            msg = getString(R.string.TimeOut);
                                            break;
                                        }
                                        byte[] read = readResponse(true);
                                        if (read.length == 0) {
                                            tvLog.post(new LogAppender(this,
                                                    "read empty"));
                                            if (next) {
                                                writeBytes(prev);
                                            }
                                            continue;
                                        }

                                        // An empty result from the native step means more input is
                                        // needed. The deadline stays and next is false, so nothing
                                        // is resent.
                                        data = UtilsJNI.omsProceedPara(read);
                                        next = false;
                                        if (data.length == 0)
                                            continue;

                                        // A closing frame records the result through finishInstall
                                        // (ok) or logs the error (err), and leaves the session
                                        // block.
                                        if (isOkResponse(data) || isErrorResponse(data))
                                            break session;

                                        // Any other frame yields the next one to send. The
                                        // response read just before sending is discarded.
                                        prev = consumeResponse(data, false);
                                        readResponse(false);
                                        writeBytes(prev);
                                        deadline = 2000 + System.currentTimeMillis();
                                        next = true;
                                    }
                                } else {
                                    BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                                    msg = getString(R.string.BTConnectionProblems);
                                }

                                // Only reached after a timeout or a failed version check, since ok
                                // and err leave the block earlier.
                                showStatus(msg);
                            } catch (Exception e) {
                                BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                                showStatus(e.getMessage());
                            }
                        } else {
                            /* read parameters */
                            try {
                                // Same exchange as the MiCon write, but it starts a read session
                                // for the chosen channel. It also ends through isOkResponse, so
                                // the form is filled from the tagged lines that consumeResponse
                                // parses.
                                UtilsJNI.omsInitParaRead(true, spChannel.getSelectedItemPosition());

                                byte[] data = UtilsJNI.omsProceedPara(new byte[0]);
                                readResponse(false);
                                writeBytes("#ver\r\n".getBytes());
                                String response = readReply();
                                boolean ok = false;
                                if (response.length() > 5
                                        && response.substring(0, 5).equalsIgnoreCase(
                                        "#Ver:")) {
                                    if (response.indexOf('|') > 0)
                                        response = response.substring(1,
                                                response.indexOf('|'));
                                    showStatus("MinoConnect " + response);

                                    readPending();
                                    writeBytes("#apo 300\r\n".getBytes());
                                    readPending();
                                    writeBytes("#comcl\r\n".getBytes());
                                    readPending();
                                    writeBytes("#rsoff\r\n".getBytes());
                                    readPending();
                                    writeBytes("#out 2\r\n".getBytes());
                                    readPending();
                                    writeBytes("#7von\r\n".getBytes());
                                    readPending();
                                    writeBytes("#com rs232 9600 i8e1\r\n".getBytes());
                                    readPending();
                                    sendFill(0x55, 1920, 2300);
                                    readResponse(false);

                                    ok = true;
                                }
                                String msg;
                                if (ok) {
                                    byte[] prev = consumeResponse(data, false);
                                    writeBytes(prev);

                                    long deadline = 2000 + System.currentTimeMillis();
                                    boolean next = true;
                                    while (true) {
                                        if (deadline < System.currentTimeMillis()) {
                                            BarcodeUtils.speak(tts, getString(R.string.TimeOut));
                                            msg = getString(R.string.TimeOut);
                                            break;
                                        }
                                        byte[] read = readResponse(true);
                                        if (read.length == 0) {
                                            tvLog.post(new LogAppender(this,
                                                    "read empty"));
                                            if (next) {
                                                writeBytes(prev);
                                            }
                                            continue;
                                        }

                                        data = UtilsJNI.omsProceedPara(read);
                                        next = false;
                                        if (data.length == 0)
                                            continue;

                                        if (isOkResponse(data) || isErrorResponse(data))
                                            break session;

                                        prev = consumeResponse(data, false);
                                        readResponse(false);
                                        writeBytes(prev);
                                        deadline = 2000 + System.currentTimeMillis();
                                        next = true;
                                    }
                                } else {
                                    BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                                    msg = getString(R.string.BTConnectionProblems);
                                }

                                showStatus(msg);
                            } catch (Exception e) {
                                BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                                showStatus(e.getMessage());
                            }
                        }
                    } else if (!reading) {
                        try {
                            byte[] msg;

                            // The direct write sends frames as they come from the native step,
                            // with no '|' parsing. The level counts the frames exchanged, and each
                            // wait has a 500 ms deadline.
                            UtilsJNI.omsInitPara(spFactor.getSelectedItemPosition() - 1, edZNRModule
                                            .getText().toString(), edZW1Stand.getText()
                                            .toString(),
                                    false, 0, "", "");
                            msg = UtilsJNI.omsProceedPara(new byte[0]);

                            readResponse(false);
                            writeBytes(msg);

                            int level = 0;
                            long deadline = 500 + System.currentTimeMillis();
                            showStatus(getString(R.string.Level)
                                    + Integer.toString(level));
                            while (true) {
                                if (deadline < System.currentTimeMillis()) {
                                    BarcodeUtils.speak(tts, getString(R.string.TimeOut));
                                    showStatus(getString(R.string.TimeOut));
                                    break;
                                }
                                msg = readResponse(true);
                                if (msg.length == 0)
                                    continue;

                                msg = UtilsJNI.omsProceedPara(msg);
                                if (msg.length == 0)
                                    continue;

                                if (isOkResponse(msg) || isErrorResponse(msg))
                                    break;

                                ++level;
                                showStatus(getString(R.string.Level)
                                        + Integer.toString(level));

                                // The frame goes out unchanged, and a new 500 ms deadline starts
                                // below.
                                outputStream.write(msg);
                                outputStream.flush();

                                deadline = 500 + System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                            showStatus(e.getMessage());
                        }
                    } else {
                        /* read parameters */
                        try {
                            // The direct read ends through isReadResponse, which fills the form
                            // from an "ok;module;factor;value" answer.
                            UtilsJNI.omsInitParaRead(false, 0);

                            byte[] data = UtilsJNI.omsProceedPara(new byte[0]);
                            readResponse(false);
                            writeBytes(data);

                            int level = 0;
                            long deadline = 500 + System.currentTimeMillis();
                            showStatus(getString(R.string.Level)
                                    + Integer.toString(level));
                            while (true) {
                                if (deadline < System.currentTimeMillis()) {
                                    BarcodeUtils.speak(tts, getString(R.string.TimeOut));
                                    showStatus(getString(R.string.TimeOut));
                                    break;
                                }
                                byte[] read = readResponse(true);
                                if (read.length == 0)
                                    continue;

                                data = UtilsJNI.omsProceedPara(read);
                                if (data.length == 0)
                                    continue;

                                if (isReadResponse(data) || isErrorResponse(data))
                                    break;

                                ++level;
                                showStatus(getString(R.string.Level)
                                        + Integer.toString(level));

                                outputStream.write(data);
                                outputStream.flush();

                                deadline = 500 + System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            BarcodeUtils.speak(tts, getString(R.string.BTConnectionProblems));
                            showStatus(e.getMessage());
                        }
                    }
                }

                // Runs after the session block however it ended, whether by timeout, ok, err or an
                // exception.
                disconnect();
            }
            // Posted after every run, even when prepare failed, so the form never stays locked
            // after a press.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    btInstall.setEnabled(true);
                    btRead.setEnabled(true);
                }
            });
        }
    }

    /**
     * Static and read without null checks by onCreate, onClick and finishInstall, so both must be
     * set before this activity starts.
     */
    public static String deviceAddress, deviceName;

    /**
     * True means read configuration and false means write parameters. onCreate overrides this
     * initial value from the device name.
     */
    public boolean reading = true;

    /**
     * The 1-based channel as text, taken from the intent in onCreate and updated in finishInstall.
     */
    public String channel;

    /**
     * Created along with the activity, so its posts run on the thread that built it, the main
     * thread.
     */
    public Handler uiHandler = new Handler();

    /**
     * The id must name a Button in the layout, since the view is cast and this activity becomes
     * its click listener.
     */
    public Button bind(int id) {
        Button button = (Button) findViewById(id);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK || data == null)
            return;

        switch (requestCode) {
            case 1: {
                String line = BarcodeUtils.getScanResult(data);
                if (line.length() > 14)
                    line = line.substring(0, 14);
                edZNR.setText(line);

                if (!BarcodeUtils.isBlank(edZNRModule.getText().toString()))
                    break;
                line = line.substring(Math.max(0, line.length() - 8));
                edZNRModule.setText(line);
            }
            break;
            case 2: {
                String line = BarcodeUtils.getScanResult(data);
                if (line.length() > 14)
                    line = line.substring(0, 14);
                line = line.substring(Math.max(0, line.length() - 8));
                edZNRModule.setText(line);
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btScan) {
            BarcodeUtils.startScan(this, 1);
        } else if (view == btScanModule) {
            BarcodeUtils.startScan(this, 2);
        } else if (view == btInstall) {
            btCancel.setText(android.R.string.cancel);
            btInstall.setEnabled(false);
            btRead.setEnabled(false);

            // On other devices the install button always writes; reading is set only by btRead,
            // which onCreate shows just for them. On MiCon the current mode is kept: read first,
            // then write after finishInstall switches it.
            if (!deviceName.startsWith("MiCon")) {
                reading = false;
            }

            if (!reading) {
                // Saved only before a write. "iFactor" becomes onCreate's default spinner
                // position, and onLongClick restores "ZNRModule".
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(this).edit();
                editor.putInt("iFactor",
                        spFactor.getSelectedItemPosition());
                editor.putString("ZNRModule", edZNRModule.getText()
                        .toString());
                editor.apply();
            }

            // Both start buttons stay disabled until run posts them back on, so these buttons
            // start one thread at a time.
            new InstallThread().start();
        } else if (view == btRead) {
            reading = true;
            btCancel.setText(android.R.string.cancel);
            btInstall.setEnabled(false);
            btRead.setEnabled(false);
            new InstallThread().start();
        } else if (view == btCancel) {
            // After a successful write this button reads OK, and finishing then returns the result
            // set by finishInstall.
            finish();
        }
    }

    static {
        // Loaded once when the class is initialised, before onCreate runs.
        System.loadLibrary("dgRadio");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JNI.init(this);
		JNI.attach(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.oms_para);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        btScan = bind(R.id.btnScanZNR);
        btScanModule = bind(R.id.btnScanZNRModule);
        btInstall = bind(R.id.btnInstall);
        btCancel = bind(R.id.btnCancel);
        btRead = bind(R.id.btnRead);

        spFactor = (Spinner) findViewById(R.id.spFactor);
        spChannel = (Spinner) findViewById(R.id.spChannel);
        edZNR = (EditText) findViewById(R.id.edZNR);
        edZNRModule = (EditText) findViewById(R.id.edZNRModule);
        edZW1Stand = (EditText) findViewById(R.id.edZW1Stand);
        edScale = (EditText) findViewById(R.id.edScale);
        edFixedDate = (EditText) findViewById(R.id.edFixedDate);
        tvLog = (TextView) findViewById(R.id.tvLog);
        svLog = (ScrollView) findViewById(R.id.scrollView);
        trSN = (TableRow) findViewById(R.id.tableRowSN);
        trModule = (TableRow) findViewById(R.id.tableRowModule);
        trValue = (TableRow) findViewById(R.id.tableRowValue);
        trFactor = (TableRow) findViewById(R.id.tableRowFactor);
        trChannel = (TableRow) findViewById(R.id.tableRowChannel);
        trScale = (TableRow) findViewById(R.id.tableRowScale);
        trFixedDate = (TableRow) findViewById(R.id.tableRowFixedDate);

        String factor;
        String zNR = getIntent().getStringExtra("ZNR");
        // A given serial number locks the field and hides its scan button.
        if (!BarcodeUtils.isBlank(zNR)) {
            edZNR.setText(zNR);
            edZNR.setEnabled(false);
            btScan.setVisibility(View.GONE);
        }

        zNR = getIntent().getStringExtra("RSNR");
        if (!BarcodeUtils.isBlank(zNR))
            edZNRModule.setText(zNR);
        edZNRModule.setOnLongClickListener(this);

        factor = getIntent().getStringExtra("factor");
        // The factor extra is stored as factor+1: "2" selects position 3. Without it the saved
        // position is used, defaulting to 1.
        spFactor.setSelection(BarcodeUtils.isBlank(factor) ? PreferenceManager
                .getDefaultSharedPreferences(this).getInt(
                        "iFactor", 1) : Integer.parseInt(factor) + 1);

        channel = getIntent().getStringExtra("channel");
        if (BarcodeUtils.isBlank(channel)) {
            channel = "1"; // default to 1 if empty
        }
        // Converts the 1-based channel to a spinner position: "3" selects position 2.
        spChannel.setSelection(Integer.parseInt(channel) - 1);

        tts = new TextToSpeech(this, this);

        // Scale and date rows start hidden; only a firmware line with the "27 HCA" marker shows
        // them.
        trScale.setVisibility(View.GONE);
        trFixedDate.setVisibility(View.GONE);

        // A MiCon device starts in read mode on the install button, with the separate read button
        // hidden. Other devices start in write mode with the read button shown and the channel row
        // hidden.
        if (deviceName.startsWith("MiCon")) {
            reading = true;
            btInstall.setText(R.string.readConfig);
            btRead.setVisibility(View.GONE);
        } else {
            reading = false;
            btInstall.setText(R.string.install);
            btRead.setVisibility(View.VISIBLE);
            trChannel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            // Polls every 100 ms until speech ends before stopping, so a last announcement is not
            // cut off; interruptions are ignored.
            while (tts.isSpeaking()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            tts.stop();
            tts.shutdown();
            tts = null;
        }

        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Hands the init status, the language string resource and the engine to
        // BarcodeUtils.initTts.
        BarcodeUtils.initTts(status, getString(R.string.lang), tts);
    }

    @Override
    public boolean onLongClick(View view) {
        // Acts only on an empty module field. A filled field returns false, so the default
        // long-click behaviour goes ahead.
        if (view != edZNRModule)
            return false;
        Editable text = edZNRModule.getText();
        if (!BarcodeUtils.isBlank(text.toString()))
            return false;

        String line;

        text = edZNR.getText();
        // With no serial, the saved "ZNRModule" value fills both the serial and the module field.
        // With a serial, the module takes its last 8 characters: "12345678901234" gives
        // "78901234".
        if (BarcodeUtils.isBlank(text.toString())) {
            line = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("ZNRModule", "");
            /* if empty */
            if (BarcodeUtils.isBlank(line))
                return true;
            edZNR.setText(line);
        } else {
            line = text.toString();
            line = line.substring(Math.max(0, line.length() - 8));
        }
        edZNRModule.setText(line);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as back. Every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }
}
