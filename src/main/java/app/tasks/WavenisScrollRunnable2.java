package app.tasks;

import com.meltanix.dgradio.WavenisPara;

/**
 * Same scroll as WavenisScrollRunnable. AppendBoldLogTask posts this one.
 */
public final class WavenisScrollRunnable2 implements Runnable {
    public final WavenisPara.MeterInstaller owner;

    public WavenisScrollRunnable2(WavenisPara.MeterInstaller meterInstaller) {
        this.owner = meterInstaller;
    }

    @Override
    public final void run() {
        owner.para.logScroll.smoothScrollTo(0, owner.para.logView.getBottom());
    }
}
