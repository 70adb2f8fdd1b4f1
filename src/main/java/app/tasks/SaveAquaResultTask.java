/*
 * Records a finished radio installation. It relabels the cancel button OK and appends a
 * semicolon-separated line to radioinstall.csv in the app data path. It then returns the module
 * number, factor, channel and digits to the caller as the activity result.
 */
package app.tasks;

import android.app.Activity;
import android.content.Intent;

import app.barcode.BarcodeUtils;
import app.util.AppHelper;

import com.meltanix.dgradio.AquaPara;

public class SaveAquaResultTask implements Runnable {

    public final AquaPara.InstallTask owner;

    public SaveAquaResultTask(AquaPara.InstallTask installTask) {
        owner = installTask;
    }

    @Override
    public void run() {
        owner.para.cancelButton.setText(android.R.string.ok);
        // factor is the 0-based spinner position and channel the 1-based one. digits is the
        // position plus 4 with a 0 appended, so position 2 gives "60".
        String factor = Integer.toString(owner.para.factorSpinner.getSelectedItemPosition());
        String channel = Integer.toString(owner.para.channelSpinner.getSelectedItemPosition() + 1);
        String digits = Integer.toString(owner.para.digitsSpinner.getSelectedItemPosition() + 4) + "0";

        // Fields are znrEdit; znrModuleEdit; the constant 8; zw1StandEdit; factor; channel;
        // digits.
        String result = owner.para.znrEdit.getText().toString() + ";"
                + owner.para.znrModuleEdit.getText().toString() + ";"
                + "8" + ";"
                + owner.para.zw1StandEdit.getText().toString()
                + ";" + factor
                + ";" + channel
                + ";" + digits;
        BarcodeUtils.appendLog(AppHelper.getDataPath(owner.para) + "radioinstall.csv", result);

        owner.para.setResult(Activity.RESULT_OK, new Intent()
                .putExtra("RSNR", owner.para.znrModuleEdit.getText().toString())
                .putExtra("factor", factor)
                .putExtra("channel", channel)
                .putExtra("digits", digits)
        );
    }
}
