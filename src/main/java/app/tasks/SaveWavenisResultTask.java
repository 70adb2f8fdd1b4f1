/*
 * Records a finished installation from this screen. It sets the cancel button to OK and appends
 * znr;module;11;stand;factor;channel to radioinstall.csv. It then passes the module number,
 * factor, channel and relay text back as the activity result.
 */
package app.tasks;

import android.app.Activity;
import android.content.Intent;

import app.barcode.BarcodeUtils;
import app.util.AppHelper;

import com.meltanix.dgradio.WavenisPara;

public final class SaveWavenisResultTask implements Runnable {
    public final WavenisPara wavenisPara;

    public SaveWavenisResultTask(WavenisPara wavenisPara) {
        this.wavenisPara = wavenisPara;
    }

    @Override
    public final void run() {
        wavenisPara.cancelButton.setText(android.R.string.ok);
        // factor is the 0-based spinner position and channel is 1-based, so the first channel
        // entry is saved as 1.
        String factor = Integer.toString(wavenisPara.factorSpinner.getSelectedItemPosition());
        String channel = Integer.toString(wavenisPara.channelSpinner.getSelectedItemPosition() + 1);
        String line = wavenisPara.znrEdit.getText().toString() + ";" + wavenisPara.moduleEdit.getText().toString()
                + ";11;" + wavenisPara.standEdit.getText().toString() + ";" + factor + ";" + channel;
        BarcodeUtils.appendLog(AppHelper.getDataPath(wavenisPara) + "radioinstall.csv", line);
        // relay is returned to the caller but is not part of the CSV line.
        wavenisPara.setResult(Activity.RESULT_OK, new Intent().putExtra("RSNR", wavenisPara.moduleEdit.getText().toString()).putExtra("factor", factor).putExtra("channel", channel).putExtra("relay", wavenisPara.relayEdit.getText().toString()));
    }
}
