package app.tasks;

import android.content.Intent;

import app.barcode.BarcodeUtils;
import app.util.AppHelper;

import com.meltanix.dgradio.WavenisPara;

/**
 * Appends the Wavenis install to radioinstall.csv and returns the same values as the activity
 * result.
 */
public final class SaveWavenisResultTask implements Runnable {
    public final WavenisPara wavenisPara;

    public SaveWavenisResultTask(WavenisPara wavenisPara2) {
        this.wavenisPara = wavenisPara2;
    }

    @Override
    public final void run() {
        WavenisPara wavenisPara2 = this.wavenisPara;
        wavenisPara2.cancelButton.setText(17039370);
        String num = Integer.toString(wavenisPara2.factorSpinner.getSelectedItemPosition());
        // Channel is stored one-based (spinner position 0 gives "1"). Factor keeps the zero-based
        // position.
        String num2 = Integer.toString(wavenisPara2.channelSpinner.getSelectedItemPosition() + 1);
        // Column order: znrEdit; moduleEdit; literal 11; standEdit; factor; channel.
        String line = wavenisPara2.znrEdit.getText().toString() + ";" + wavenisPara2.moduleEdit.getText().toString()
                + ";11;" + wavenisPara2.standEdit.getText().toString() + ";" + num + ";" + num2;
        BarcodeUtils.appendLog(AppHelper.getDataPath(wavenisPara2) + "radioinstall.csv", line);
        // -1 is Activity.RESULT_OK.
        wavenisPara2.setResult(-1, new Intent().putExtra("RSNR", wavenisPara2.moduleEdit.getText().toString()).putExtra("factor", num).putExtra("channel", num2).putExtra("relay", wavenisPara2.relayEdit.getText().toString()));
    }
}
