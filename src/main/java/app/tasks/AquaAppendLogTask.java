/*
 * Appends the trimmed text as a bold line to the install screen's log view and then scrolls that
 * log to its bottom.
 */
package app.tasks;

import android.text.Html;

import com.meltanix.dgradio.AquaPara;

public class AquaAppendLogTask implements Runnable {
    public final AquaPara.InstallTask owner;
    public final String text;

    public AquaAppendLogTask(AquaPara.InstallTask installTask, String str) {
        this.owner = installTask;
        this.text = str;
    }

    @Override
    public void run() {
        this.owner.para.logView.append("\n");
        this.owner.para.logView.append(Html.fromHtml("<b>" + this.text.trim() + "</b>"));
        // Posted so getBottom already reflects the appended line when the scroll runs.
        this.owner.para.logScroll.post(new Runnable() {
            @Override
            public void run() {
                AquaPara para = AquaAppendLogTask.this.owner.para;
                para.logScroll.smoothScrollTo(0, para.logView.getBottom());
            }
        });
    }
}
