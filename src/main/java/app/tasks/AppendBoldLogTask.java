package app.tasks;

import android.text.Html;

import com.meltanix.dgradio.WavenisPara;

/**
 * Appends a trimmed line in bold, then posts a scroll to the end of the log.
 */
public final class AppendBoldLogTask implements Runnable {
    public final WavenisPara.MeterInstaller owner;
    public final String text;

    public AppendBoldLogTask(WavenisPara.MeterInstaller meterInstaller, String str) {
        this.owner = meterInstaller;
        this.text = str;
    }

    @Override
    public final void run() {
        WavenisPara.MeterInstaller meterInstaller = this.owner;
        String str = this.text;
        // The newline is added as plain text, since HTML parsing would treat it as whitespace.
        meterInstaller.para.logView.append("\n");
        meterInstaller.para.logView.append(Html.fromHtml("<b>" + str.trim() + "</b>"));
        meterInstaller.para.logScroll.post(new WavenisScrollRunnable2(meterInstaller));
    }
}
