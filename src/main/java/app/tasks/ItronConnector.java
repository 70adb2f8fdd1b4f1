/*
 * Performs one connect attempt for the service. Without a driver API it writes an error to the log
 * file and the screen and stops the service. Otherwise it sends an open-Bluetooth request built
 * from a JSON template and leaves the result to the service's connectCallback.
 */
package app.tasks;

import android.os.RemoteException;

import app.barcode.BarcodeUtils;

import com.meltanix.dgradio.ItronService;
import com.meltanix.dgradio.R;

/**
 * Asks the Itron driver to open a Bluetooth link to ItronService.radioMac. It does nothing at
 * all while the service has no connection.
 */
public final class ItronConnector implements Runnable {
    public final ItronService itronService;

    public ItronConnector(ItronService itronService) {
        this.itronService = itronService;
    }

    @Override
    public final void run() {
        ItronService service = this.itronService;
        if (service.connection != null) {
            if (service.driverApi == null) {
                String message = service.getString(R.string.ItronDriverMissing);
                BarcodeUtils.appendLog(service.logFile, message);
                service.logMessage(message);
                service.stopSelf();
            } else {
                String radioName = ItronService.radioName;
                // The label is "name (mac)" when a radio name is set, else the mac alone.
                String name = radioName != null && !radioName.isEmpty()
                        ? radioName + " (" + ItronService.radioMac + ")"
                        : ItronService.radioMac;
                service.logMessage(service.getString(R.string.connecting) + " " + name);
                try {
                    // driver request template, placeholders are filled in below
                    String request = "{\"Request\":{\"RequestUserId\":\"1\",\"Driver\":\"ItronWHDriverCommon\",\"Command\":\"OpenBluetooth\",\"ConnectionId\":null,\"Guid\":\"%%GUID%%\",\"Parameters\":{\"MacAddress\":\"%%MAC%%\"}}}"
                            .replace("%%GUID%%", ItronService.guid).replace("%%MAC%%", ItronService.radioMac);
                    // The reply arrives through connectCallback, not as a return value here.
                    service.connection.sendCommand(request, service.connectCallback);
                } catch (RemoteException e) {
                    // A failed remote call is only logged, and the service is not stopped.
                    service.logMessage("itConnect: " + e.getMessage());
                }
            }
        }
    }
}
