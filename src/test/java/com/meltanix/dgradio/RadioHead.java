package com.meltanix.dgradio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Plays a radio head, and the meter or module behind it, on the far side of a Bluetooth socket
 * shadowed by Robolectric: every line the app writes is kept and handed to the script, whose
 * answer (if not null) is sent back.
 */
public class RadioHead extends Thread {
    public final BluetoothSocket socket;
    public final Function<String, String> script;
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    public RadioHead(BluetoothSocket socket, Function<String, String> script) {
        this.socket = socket;
        this.script = script;
        setDaemon(true);
        start();
    }

    /** The socket that a secure connect to this MAC address gets (one per test). */
    public static BluetoothSocket secureSocket(String mac) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Override
    public void run() {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder line = new StringBuilder();
        try {
            for (int b; (b = sink.read()) >= 0; ) {
                if (b != '\n') {
                    line.append((char) b);
                    continue;
                }
                String text = line.toString().trim();
                line.setLength(0);
                lines.add(text);
                String answer = script.apply(text);
                if (answer != null)
                    send(answer.getBytes());
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    public void send(byte[] bytes) {
        try {
            shadowOf(socket).getInputStreamFeeder().write(bytes);
            shadowOf(socket).getInputStreamFeeder().flush();
        } catch (IOException e) {
            // the app's reader is gone
        }
    }

    /** True once a line containing the text has been written by the app. */
    public boolean heard(String text) {
        synchronized (lines) {
            for (String line : lines)
                if (line.contains(text))
                    return true;
        }
        return false;
    }
}
