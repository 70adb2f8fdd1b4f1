/*
 * Appends the trimmed text to the owner's log view as a bold line, with the newline in a separate
 * append before the HTML-formatted text.
 */
package app.tasks;

import android.text.Html;

import com.meltanix.dgradio.WavenisPara;

public final class AppendBoldLogTask implements Runnable {
    public final WavenisPara.MeterInstaller owner;
    public final String text;

    public AppendBoldLogTask(WavenisPara.MeterInstaller meterInstaller, String text) {
        this.owner = meterInstaller;
        this.text = text;
    }

    @Override
    public final void run() {
        owner.para.logView.append("\n");
        owner.para.logView.append(Html.fromHtml("<b>" + text.trim() + "</b>"));
        // Posting the scroll lets it run after the new line is laid out.
        owner.para.logScroll.post(new WavenisScrollRunnable(owner));
    }
}
