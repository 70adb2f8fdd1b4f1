package com.meltanix.dgradio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts dgRadio under Robolectric, the host, as Android would start it from the launcher or from
 * dgUpdate. The radio settings come from -D properties named like the settings (RadioMac,
 * RadioName, RadioMacWavenis, ...); -Dact and the call's extras (RSNR, ZNR, factor, channel,
 * digits, relay) start it as a call from the host app. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class DgRadioStart {
    static final String[] SETTINGS = {"RadioMac", "RadioName", "InfraMac", "InfraName", "RadioMacWavenis",
            "RadioNameWavenis", "RadioMacAqua", "RadioNameAqua", "RadioMacSontex", "RadioNameSontex",
            "RadioMacItron", "RadioNameItron", "RadioGUIDItron", "ItronMeters"};
    static final String[] EXTRAS = {"act", "RSNR", "ZNR", "factor", "channel", "digits", "relay"};

    @Test
    public void start() throws Exception {
        List<String> settings = new ArrayList<>();
        for (String name : SETTINGS)
            if (System.getProperty(name) != null)
                settings.add(name + "=" + System.getProperty(name));
        Host.prepare(settings.toArray(new String[0]));

        Intent intent = new Intent(Host.app(), DgRadio.class);
        for (String name : EXTRAS)
            if (System.getProperty(name) != null)
                intent.putExtra(name, System.getProperty(name));
        DgRadio dgRadio = Robolectric.buildActivity(DgRadio.class, intent).setup().get();

        System.out.println("title: " + dgRadio.getTitle());
        int[] rows = {R.id.llOMS, R.id.llWavenis, R.id.llAqua, R.id.llSontex, R.id.llItron, R.id.tvNoMacAddr};
        String[] names = {"OMS", "Wavenis", "Aqua", "Sontex", "Itron", "no radio hint"};
        for (int i = 0; i < rows.length; i++)
            if (dgRadio.findViewById(rows[i]).getVisibility() == View.VISIBLE)
                System.out.println("shows: " + names[i]);
        System.out.println("log: " + ((TextView) dgRadio.findViewById(R.id.edLog)).getText());
        if (ShadowToast.shownToastCount() > 0)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + dgRadio.isFinishing() + ", result: " + shadowOf(dgRadio).getResultCode());
    }
}
