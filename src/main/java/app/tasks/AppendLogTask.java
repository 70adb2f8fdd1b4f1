package app.tasks;

import com.meltanix.dgradio.WavenisPara;

/**
 * Appends one trimmed line to the installer log. The scroll is posted so it runs after this
 * append.
 */
public final class AppendLogTask implements Runnable {
    public final WavenisPara.MeterInstaller owner;
    public final String text;

    public AppendLogTask(WavenisPara.MeterInstaller meterInstaller, String str) {
        this.owner = meterInstaller;
        this.text = str;
    }

    @Override
    public final void run() {
        WavenisPara.MeterInstaller meterInstaller = this.owner;
        String str = this.text;
        if (str == null)
            return; // an error without a message adds no line
        meterInstaller.para.logView.append("\n" + str.trim());
        meterInstaller.para.logScroll.post(new WavenisScrollRunnable(meterInstaller));
    }
}
