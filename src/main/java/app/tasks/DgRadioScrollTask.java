/*
 * Smoothly scrolls dgRadio's log scroll view down to the bottom edge of its log text view.
 */
package app.tasks;

import com.meltanix.dgradio.DgRadio;

public class DgRadioScrollTask implements Runnable {
    public final DgRadio dgRadio;

    public DgRadioScrollTask(DgRadio dgRadio) {
        this.dgRadio = dgRadio;
    }

    @Override
    public void run() {
        dgRadio.logScroll.smoothScrollTo(0, dgRadio.logView.getBottom());
    }
}
