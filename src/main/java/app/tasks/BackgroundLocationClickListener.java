/*
 * Dialog click handler that requests the background location permission for dgRadio through
 * AppHelper. The button index is ignored, so any button it is set on triggers the request.
 */
package app.tasks;

import android.content.DialogInterface;

import app.util.AppHelper;

import com.meltanix.dgradio.DgRadio;

public final class BackgroundLocationClickListener implements DialogInterface.OnClickListener {
    public final DgRadio dgRadio;

    public BackgroundLocationClickListener(DgRadio dgRadio) {
        this.dgRadio = dgRadio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppHelper.requestPermission(this.dgRadio, "android.permission.ACCESS_BACKGROUND_LOCATION");
    }
}
