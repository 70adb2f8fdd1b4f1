/*
 * Adds the trimmed text as a new plain line to the owner's log view, then scrolls the log down.
 */
package app.tasks;

import com.meltanix.dgradio.WavenisPara;

public final class AppendLogTask implements Runnable {
    public final WavenisPara.MeterInstaller owner;
    public final String text;

    public AppendLogTask(WavenisPara.MeterInstaller meterInstaller, String text) {
        this.owner = meterInstaller;
        this.text = text;
    }

    @Override
    public final void run() {
        if (text == null)
            return; // an error without a message adds no line
        owner.para.logView.append("\n" + text.trim());
        // Posted so the scroll sees the bottom after the new line is laid out.
        owner.para.logScroll.post(new WavenisScrollRunnable(owner));
    }
}
