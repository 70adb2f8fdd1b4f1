/*
 * An activity with a form for installing a Wavenis meter through a Bluetooth serial radio. The
 * fields are preset from intent extras or filled by barcode scans, and Install starts a
 * MeterInstaller thread. That thread hands the form values to the native Wavenis parameter code,
 * then relays frames between the radio and the native state machine until it gets "ok", "err" or a
 * 4 s silence. Log lines are posted to logView so they are appended on the UI thread.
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
import app.tasks.AppendBoldLogTask;
import app.tasks.AppendLogTask;
import app.tasks.SaveWavenisResultTask;

import com.meltanix.shared.JNI;

public class WavenisPara extends Activity implements View.OnClickListener {
    static {
        System.loadLibrary("dgRadio");
    }
	
	/**
	 * Static and read by MeterInstaller when it prepares the serial link.
	 */
	public static String radioMac, radioName;
	public Button scanZnrButton;
	public Button scanModuleButton;
	public Button installButton;
	public Button cancelButton;
	public Spinner factorSpinner;
	public Spinner channelSpinner;
	public EditText znrEdit;
	public EditText moduleEdit;
	public EditText relayEdit;
	public EditText standEdit;
	public ScrollView logScroll;
	public TextView logView;
	
    /**
     * Registers this activity as the listener, so onClick tells buttons apart by comparing view
     * identity.
     */
    public Button bindButton(int id) {
        Button btn = (Button) findViewById(id);
        btn.setOnClickListener(this);
        return btn;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request codes 1 and 2 match the scans started in onClick: 1 fills the meter number field
    	// and 2 fills the module field.
    	if (resultCode == Activity.RESULT_OK && data != null)
    		switch (requestCode) {
    		case 1:
    			znrEdit.setText(BarcodeUtils.getScanResult(data));
    			break;
    		case 2:
    			moduleEdit.setText(BarcodeUtils.getScanResult(data));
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
			new MeterInstaller().start();
		else if (view == cancelButton)
			finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        JNI.init(this);
        JNI.attach(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wavenis_para);

        // Show the Up button in the action bar.
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        
        scanZnrButton = bindButton(R.id.btnScanZNR);
        scanModuleButton = bindButton(R.id.btnScanZNRModule);
        installButton = bindButton(R.id.btnInstall);
        cancelButton = bindButton(R.id.btnCancel);
        
        factorSpinner = (Spinner) findViewById(R.id.spFactor);
        
        znrEdit = (EditText) findViewById(R.id.edZNR);
        moduleEdit = (EditText) findViewById(R.id.edZNRModule);
        
        relayEdit = (EditText) findViewById(R.id.edRelay);
        standEdit = (EditText) findViewById(R.id.edZW1Stand);
        channelSpinner = (Spinner) findViewById(R.id.spChannel);
        
        logView = (TextView) findViewById(R.id.tvLog);
        logScroll = (ScrollView) findViewById(R.id.scrollView);

        // A preset ZNR locks its field and hides its scan button.
        String ZNR = getIntent().getStringExtra("ZNR");
        if (!BarcodeUtils.isBlank(ZNR)) {
	        znrEdit.setText(ZNR);
	        znrEdit.setEnabled(false);
	        scanZnrButton.setVisibility(View.GONE);
        }
        String RSNR = getIntent().getStringExtra("RSNR");
        if (!BarcodeUtils.isBlank(RSNR)) {
	        moduleEdit.setText(RSNR);
        }
        String factor = getIntent().getStringExtra("factor");
        if (!BarcodeUtils.isBlank(factor)) {
        	factorSpinner.setSelection(Integer.parseInt(factor));
        }
        String channelNo = getIntent().getStringExtra("channel");
        if (!BarcodeUtils.isBlank(channelNo)) {
        	// The channel extra is 1-based and the spinner is 0-based, so "3" selects position 2;
        	// the installer adds the 1 back.
        	channelSpinner.setSelection(Integer.parseInt(channelNo) - 1);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Consumes every item; only home triggers back navigation.
	    if (item.getItemId() == android.R.id.home) onBackPressed();
		return true;
	}	
	
	public class MeterInstaller extends BluetoothSerialThread {
		public WavenisPara para = WavenisPara.this;

		/**
		 * Compares leading bytes with the string's chars one by one; data shorter than str never
		 * matches.
		 */
		public boolean startsWith(byte[] data, String str) {
			if (data.length < str.length()) return false;
			for (int i = 0; i < str.length(); ++i)
				if (data[i] != str.charAt(i)) return false;
			return true;
		}

	    @Override
	    public void showStatus(String msg) {
	    	// Posting makes the append run on the UI thread, not this worker thread.
	    	logView.post(new AppendLogTask(this, msg));
		}
		
		@Override
		public void run() {
			// If returns true, the serial is ready for read
			if (!prepare(WavenisPara.this, radioMac, radioName)) return;
			
			try {
				// If returns true then handle is ready
				if (connect(true)) {
					int level = 0;
					int factor = factorSpinner.getSelectedItemPosition();
					String module = moduleEdit.getText().toString();
					String stand = standEdit.getText().toString(), msg;
					// An unparsable stand value is sent as 0.
					double standValue = 0;
					try { 
						standValue = Double.parseDouble(stand);
					}
					catch (Exception e) {}
					int channelNo = channelSpinner.getSelectedItemPosition() + 1;
					byte[] bytes;

				    UtilsJNI.wavenisInitPara(factor, module, standValue, channelNo);
				    // Waits 1 s after init before the first frame is built and sent.
				    Thread.sleep(1000);
				    
					bytes = UtilsJNI.wavenisProceedPara(new byte[0]);
					byte[] receivedOK = UtilsJNI.wavenisSendReceivedOK();
					writeBytes(bytes);
					
					// Each non-empty native reply renews the 4 s inactivity window; the reads in
					// between do not.
					long timeout = System.currentTimeMillis() + 4000;
					showStatus(getString(R.string.Level) + Integer.toString(level));
					while (timeout >= System.currentTimeMillis()) {
						bytes = readResponse(true);
						if (bytes.length == 0) continue;
						bytes = UtilsJNI.wavenisProceedPara(bytes);
						if (bytes.length == 0) continue;
						// The acknowledgment is written before the reply is checked, including for
						// "ok" and "err".
						writeBytes(receivedOK);
						timeout = System.currentTimeMillis() + 4000;

						showStatus(getString(R.string.Level) + Integer.toString(++level));

						if (startsWith(bytes, "next")) continue;

						if (startsWith(bytes, "ok")) { // done.
							msg = getString(R.string.meterInstalled);
							logView.post(new AppendBoldLogTask(this, msg));
							// The save task is queued after the bold message, so both run on the
							// UI thread in that order.
							logView.post(new SaveWavenisResultTask(WavenisPara.this));
							break;
						}

						if (startsWith(bytes, "err")) { // failed
							msg = getString(R.string.meterInstallError);
							logView.post(new AppendBoldLogTask(this, msg));
							break;
						}
						// Any other reply is itself a frame, sent 50 ms later straight through
						// outputStream.
						Thread.sleep(50);
						outputStream.write(bytes);
				        outputStream.flush();
					}
					// A break on "ok" or "err" comes right after the window was renewed, so this
					// message marks an expired wait.
					if (timeout < System.currentTimeMillis()) showStatus(getString(R.string.TimeOut));
				}
			}
			catch (Exception e) {
				showStatus(e.getMessage());
			}
			// Runs after success, failure or an exception whenever prepare succeeded.
			disconnect();
		}
	}
	
}
