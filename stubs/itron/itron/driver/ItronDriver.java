package itron.driver;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import itron.aidl.ItronCallback;
import itron.aidl.ItronServiceApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Itron driver app, for tests under Robolectric only: not the maker's driver.
 * The real driver owns the Bluetooth link to the radio head and reads the meters; this binder
 * answers its JSON commands from what each command carries: OpenBluetooth opens a link to a
 * well-formed MAC address, ReadCyble and ReadEnhanced24FDR read the meter with that serial number
 * from the meters in reach (handed in by whoever plays the radio), CloseBluetooth closes the link.
 * Answers come through the callback on the main looper, as {"Success":{}}, {"Data":{"Data":{…}}}
 * or {"Error":{"ErrorMessage":"…"}}. The host hands it to bindService.
 */
public class ItronDriver extends ItronServiceApi.Stub {
    /** The meters in reach, by nine-digit serial number. */
    public final Map<String, JSONObject> meters;
    public final List<String> commands = new ArrayList<>();
    public String settings;
    public String linkedMac;

    public ItronDriver(Map<String, JSONObject> meters) {
        this.meters = meters;
    }

    @Override
    public void setDriverSettings(String settings) {
        this.settings = settings;
    }

    @Override
    public int initDevice(String applicationId, String command, ItronCallback callback) {
        if (applicationId == null)
            return 4;
        if (callback == null)
            return 2;
        try {
            JSONObject request = new JSONObject(command).getJSONObject("Request");
            commands.add(command);
            for (JSONObject answer : run(request.getString("Command"), request.optString("Driver"),
                    request.optJSONObject("Parameters")))
                answer(callback, answer.toString());
            return 0;
        } catch (JSONException e) {
            return 1;
        }
    }

    List<JSONObject> run(String command, String driver, JSONObject parameters) throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        String mac = parameters == null ? "" : parameters.optString("MacAddress");
        String serial = parameters == null ? "" : parameters.optString("SerialNumber");
        boolean read = command.equals("ReadCyble") || command.equals("ReadEnhanced24FDR");
        if (command.equals("OpenBluetooth") && BluetoothAdapter.checkBluetoothAddress(mac)) {
            linkedMac = mac;
        } else if (command.equals("CloseBluetooth")) {
            linkedMac = null;
        } else if (!read) {
            return List.of(error("Invalid command " + command + " for " + mac));
        } else if (linkedMac == null) {
            return List.of(error("Invalid type connection"));
        } else if (command.equals("ReadEnhanced24FDR") != driver.equals("ItronWHDriverIntelis")) {
            return List.of(error(command + " is not a command of " + driver));
        } else if (!meters.containsKey(serial)) {
            return List.of(error("No answer from meter " + serial));
        } else {
            answers.add(new JSONObject().put("Data", new JSONObject().put("Data", meters.get(serial))));
        }
        answers.add(new JSONObject().put("Success", new JSONObject()));
        return answers;
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("Error", new JSONObject().put("ErrorMessage", message));
    }

    static void answer(ItronCallback callback, String answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onResult(answer);
            } catch (RemoteException e) {
                // the caller is gone
            }
        });
    }
}
