package app.tasks;

import com.meltanix.dgradio.WavenisPara;

/**
 * Scrolls the installer log to the bottom of its text view. AppendLogTask and AppendBoldLogTask
 * post it.
 */
public final class WavenisScrollRunnable implements Runnable {
    public final WavenisPara.MeterInstaller owner;

    public WavenisScrollRunnable(WavenisPara.MeterInstaller meterInstaller) {
        this.owner = meterInstaller;
    }

    @Override
    public final void run() {
        owner.para.logScroll.smoothScrollTo(0, owner.para.logView.getBottom());
    }
}
