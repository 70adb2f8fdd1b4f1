/*
 * Holds one Bluetooth RFCOMM serial link and leaves status reporting to the subclass through
 * showStatus. Callers run prepare, which stores the context, gets the adapter and resolves the
 * device from its mac. Then they run connect, which opens the socket and both streams that the
 * read and write helpers use. disconnect closes and clears all of it, adapter included, so the
 * next prepare starts over.
 */
package app.barcode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.meltanix.dgradio.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

abstract public class BluetoothSerialThread extends Thread {
    public abstract void showStatus(String status);

    public BluetoothSocket    socket;
    public BluetoothDevice    device;
    public BluetoothAdapter   adapter;
    public OutputStream       outputStream;
    public InputStream        inputStream;
    public String             deviceName;
    public Context            context;

    /**
     * Status lines are shown only while adapter is set, and prepare sets it after storing context.
     * Stream close errors are ignored; a socket close error is reported.
     */
    public void disconnect() {
        if (adapter != null) {
            showStatus(context.getString(R.string.disconnecting) + " " + deviceName);
        }
        if (inputStream != null) {
            try { inputStream.close(); } catch (IOException e) {}
        }
        if (outputStream != null) {
            try { outputStream.close(); } catch (IOException e) {}
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                showStatus(e.getMessage());
            }
        }
        inputStream = null; outputStream = null; socket = null; device = null;
        if (adapter != null) {
            showStatus(context.getString(R.string.disconnected));
        }
        // Clearing adapter and device makes the next prepare fetch both again.
        adapter     = null;
    }

    /**
     * Needs the device from prepare. Returns true at once if the socket and both streams are
     * already open.
     */
    public boolean connect(boolean secure) {
        if (socket != null && inputStream != null && outputStream != null) {
            return true;
        }
        try {
            showStatus(context.getString(R.string.connecting) + " " + deviceName);
            // A socket left from an earlier call is reused. Both variants use the same fixed
            // service UUID, and secure chooses the encrypted one.
            if (socket == null) {
                if (secure) {
                    socket       = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } else {
                    socket       = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
            }
            socket.connect();
            inputStream  = socket.getInputStream();
            outputStream = socket.getOutputStream();
            showStatus(context.getString(R.string.connected));
            return true;
        } catch (IOException e) {
            showStatus(e.getMessage());
        } catch (IllegalArgumentException e) {
            showStatus(e.getMessage());
        }
        // A socket whose connect failed can't connect again, so the next call makes a new one.
        if (socket != null) {
            try { socket.close(); } catch (IOException e) {}
        }
        socket = null;
        return false;
    }

    /**
     * Returns false when Bluetooth is off or missing. The device is resolved only once, so a
     * different mac is ignored until disconnect clears it.
     */
    public boolean prepare(Context context, String mac, String name) {
        this.context = context;
        deviceName = name != null && !name.isEmpty() ? name + " (" + mac + ")" : mac;
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        if (device == null) {
            // A running discovery scan slows RFCOMM connections, so it is stopped first.
            adapter.cancelDiscovery();
            device = adapter.getRemoteDevice(mac);
        }
        return device != null;
    }

    /**
     * With once true it checks up to ten times, sleeping 50 ms after each empty check, so it waits
     * about 500 ms. With once false it returns an empty array as soon as nothing is buffered. It
     * returns one read of at most 1024 bytes, trimmed to its length.
     */
    public byte[] readResponse(boolean once) throws IOException, InterruptedException {
        byte[] buffer = new byte[1024];

        for (int k = 0; k < 10; k++) {
            if (inputStream.available() <= 0) {
                if (!once) {
                    break;
                }
                // sleep is Thread.sleep, so it pauses the calling thread.
                sleep(50);
            } else {
                int n = inputStream.read(buffer);
                if (n > 0) {
                    return Arrays.copyOf(buffer, n);
                }
            }
        }
        return new byte[0];
    }
    /**
     * Like readResponse with once true, but with two checks, so it gives up after about 100 ms.
     */
    public byte[] readPending() throws IOException, InterruptedException {
        byte[] buffer = new byte[1024];

        for (int k = 0; k < 2; k++) {
            if (inputStream.available() <= 0) {
                sleep(50);
            } else {
                int n = inputStream.read(buffer);
                if (n > 0) {
                    return Arrays.copyOf(buffer, n);
                }
            }
        }
        return new byte[0];
    }

    public void writeString(String string) throws IOException {
        // getBytes uses the platform default charset.
        writeBytes(string.getBytes());
    }
    public void writeBytes(byte[] bytes) throws IOException {
        outputStream.write(bytes);
        outputStream.flush();
    }
    public void writeWithoutLastByte(byte[] bytes) throws IOException {
        // bytes must not be empty, since copyOfRange would get an end of -1 and throw
        // IllegalArgumentException. For {1, 2, 3} it sends {1, 2}.
        writeBytes(Arrays.copyOfRange(bytes, 0, bytes.length - 1)); // exclude last byte
    }
}
