/*
 * Fills an Aqua install form from scans, launch extras and spinners, and on Install starts
 * InstallTask, a BluetoothSerialThread that talks to the radio head. The task reads the form, has
 * UtilsJNI.aquaInitPara set up the install, and then passes bytes back and forth between the link
 * and UtilsJNI.aquaProceedPara. It stops when the library answers ok or err, or when 4 s pass with
 * no processed response. The static radioMac and radioName must be set before Install is pressed,
 * because run hands them to prepare. The task runs off the UI thread, so every log line and the
 * result save are posted to logView.
 */
package com.meltanix.dgradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.barcode.BarcodeUtils;
import app.barcode.BluetoothSerialThread;
import app.tasks.AquaAppendLogTask;
import app.tasks.SaveAquaResultTask;

import com.meltanix.shared.JNI;

import org.json.JSONObject;

/**
 * Activity that installs an Aqua module over a Bluetooth serial link using the scanned numbers,
 * factor, stand, channel and digits.
 */
public class AquaPara extends Activity implements View.OnClickListener {
    static {
        // Runs once, when the class is first initialised.
        System.loadLibrary("dgRadio");
    }

	/**
	 * Used by prepare, so these must be set before the install button is pressed.
	 */
	public static String radioMac, radioName;
	public Button scanZnrButton;
	public Button scanModuleButton;
	public Button installButton;
	public Button cancelButton;
	public Spinner factorSpinner;
	public Spinner channelSpinner;
	public Spinner digitsSpinner;
	public EditText znrEdit;
	public EditText znrModuleEdit;
	public EditText zw1StandEdit;
	public ScrollView logScroll;
	public TextView logView;

    /**
     * Makes this activity the click listener, so onClick can tell the buttons apart by comparing
     * the view with these fields. An id that is missing from the layout gives null here, and the
     * call then throws.
     */
    public Button bindButton(int id) {
        Button btn = (Button) findViewById(id);
        btn.setOnClickListener(this);
        return btn;
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled scans and results without data are ignored. Codes 1 and 2 match the startScan
    	// calls in onClick, and getScanResult gives "" when the scanner sent no text.
    	if (resultCode == Activity.RESULT_OK && data != null)
    		switch (requestCode) {
    		case 1:
    			znrEdit.setText(BarcodeUtils.getScanResult(data));
    			break;
    		case 2:
    			znrModuleEdit.setText(BarcodeUtils.getScanResult(data));
    			break;
    		}
    }

	@Override
	public void onClick(View view) {
		if (view == scanZnrButton)
			BarcodeUtils.startScan(this, 1);
		else if (view == scanModuleButton)
			BarcodeUtils.startScan(this, 2);
		else if (view == installButton)
			new InstallTask().start();
		else if (view == cancelButton)
			finish();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge gets the application context and this activity as its current component
        // before the layout is built.
        JNI.init(this);
        JNI.attach(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.aqua_para);

        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        scanZnrButton = bindButton(R.id.btnScanZNR);
        scanModuleButton = bindButton(R.id.btnScanZNRModule);
        installButton = bindButton(R.id.btnInstall);
        cancelButton = bindButton(R.id.btnCancel);

        factorSpinner = (Spinner) findViewById(R.id.spFactor);
        channelSpinner = (Spinner) findViewById(R.id.spChannel);
        digitsSpinner = (Spinner) findViewById(R.id.spDigits);
        znrEdit = (EditText) findViewById(R.id.edZNR);
        znrModuleEdit = (EditText) findViewById(R.id.edZNRModule);
        zw1StandEdit = (EditText) findViewById(R.id.edZW1Stand);
        logView = (TextView) findViewById(R.id.tvLog);
        logScroll = (ScrollView) findViewById(R.id.scrollView);

        // The extras are the values SaveAquaResultTask returns: factor is the spinner position,
        // channel is 1-based and digits "40" is position 0.
        String ZNR = getIntent().getStringExtra("ZNR");
        // A ZNR from the caller locks the field and hides its scan button, so that number can't be
        // replaced.
        if (!BarcodeUtils.isBlank(ZNR)) {
	        znrEdit.setText(ZNR);
	        znrEdit.setEnabled(false);
	        scanZnrButton.setVisibility(View.GONE);
        }
        String RSNR = getIntent().getStringExtra("RSNR");
        if (!BarcodeUtils.isBlank(RSNR))
	        znrModuleEdit.setText(RSNR);
        String factor = getIntent().getStringExtra("factor");
        if (!BarcodeUtils.isBlank(factor))
        	factorSpinner.setSelection(Integer.parseInt(factor));
        String channelNo = getIntent().getStringExtra("channel");
        if (!BarcodeUtils.isBlank(channelNo))
        	channelSpinner.setSelection(Integer.parseInt(channelNo) - 1);
        String digits = getIntent().getStringExtra("digits");
        // Example: "70" gives 70 / 10 - 4 = 3, and the task turns position 3 back into "7" + "0".
        if (!BarcodeUtils.isBlank(digits))
        	digitsSpinner.setSelection(Integer.parseInt(digits) / 10 - 4);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true for every item, so no item is passed on to the default handling.
	    if (item.getItemId() == android.R.id.home) onBackPressed();
		return true;
	}

	public class InstallTask extends BluetoothSerialThread {
		public AquaPara para = AquaPara.this;

		/**
		 * Compares each leading byte with the char at the same index. This matches only ASCII
		 * text, and data shorter than str is false.
		 */
		public boolean startsWith(byte[] data, String str) {
			if (data.length < str.length()) return false;
			for (int i = 0; i < str.length(); ++i)
				if (data[i] != str.charAt(i)) return false;
			return true;
		}

	    @Override
	    public void showStatus(final String msg) {
	    	// Posting puts the append on the UI thread. A null message adds nothing.
	    	logView.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			if (msg != null)
	    				logView.append("\n" + msg.trim());
	    		}
	    	});
		}

		@Override
		public void run() {
			// When prepare fails the task returns at once, before connect, so disconnect is not
			// called.
			if (!prepare(AquaPara.this, radioMac, radioName)) return;

			try {
				if (connect(false)) {
					int level = 0;
					int factor = factorSpinner.getSelectedItemPosition();
					int channelNo = channelSpinner.getSelectedItemPosition() + 1;
					JSONObject form = new JSONObject()
							.put("ZNR", znrEdit.getText().toString())
							.put("RSNR", znrModuleEdit.getText().toString())
							.put("value", zw1StandEdit.getText().toString())
							.put("digits", Integer.toString(digitsSpinner.getSelectedItemPosition() + 4) + "0");
					// A module number that is not numeric throws NumberFormatException. The catch
					// below shows the message, and the link is still disconnected.
					int module = Integer.parseInt(znrModuleEdit.getText().toString());
					byte[] bytes;

					// A non-blank return is a message from the library. It is logged and ends the
					// install, and nothing is written to the head.
					String msg = UtilsJNI.aquaInitPara(factor, form.toString(), AquaService.latitude, module, channelNo);
					if (!BarcodeUtils.isBlank(msg)) {
						logView.post(new AquaAppendLogTask(this, msg));
					} else {
						// With empty input the library gives the first frame to send.
						bytes = UtilsJNI.aquaProceedPara(new byte[0]);
						writeBytes(bytes);

						// 4 s of silence ends the exchange. Every processed response restarts the
						// window.
						long timeout = System.currentTimeMillis() + 4000;
						showStatus(getString(R.string.Level) + Integer.toString(level));
						while (timeout >= System.currentTimeMillis()) {
							bytes = readResponse(true);
							// Empty reads and library calls that produce no output do not extend
							// the window, so only processed responses keep the loop alive.
							if (bytes.length == 0) continue;
							bytes = UtilsJNI.aquaProceedPara(bytes);
							if (bytes.length == 0) continue;
							timeout = System.currentTimeMillis() + 4000;

							showStatus(getString(R.string.Level) + Integer.toString(++level));

							// "next" means wait for more input without writing anything back.
							if (startsWith(bytes, "next")) continue;

							if (startsWith(bytes, "ok")) {
								logView.post(new AquaAppendLogTask(this, getString(R.string.meterInstalled)));
								logView.post(new SaveAquaResultTask(this));
								break;
							}

							if (startsWith(bytes, "err")) {
								logView.post(new AquaAppendLogTask(this, getString(R.string.meterInstallError)));
								break;
							}
							// Any other output is sent back to the head after a 50 ms pause.
							Thread.sleep(50);
							writeBytes(bytes);
						}
						// After a break on ok or err the window is still in the future, so TimeOut
						// is shown only when the loop ran out of time.
						if (timeout < System.currentTimeMillis()) showStatus(getString(R.string.TimeOut));
					}
				}
			}
			catch (Exception e) {
				showStatus(e.getMessage());
			}
			// Runs after success, err, timeout or a caught exception.
			disconnect();
		}
	}
}
