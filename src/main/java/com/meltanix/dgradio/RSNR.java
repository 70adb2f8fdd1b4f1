/*
 * Collects an RSNR value, an optional relay and an optional meter id, and returns them to the
 * caller as an activity result. The RSNR field can also be filled by a barcode scan. The title and
 * the visibility of the relay and meter id fields come from the launching intent. Static fields
 * remember the last entries so the next launch is prefilled.
 */
package com.meltanix.dgradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.barcode.BarcodeUtils;

public class RSNR extends Activity implements android.view.View.OnClickListener
{
	public EditText rsnrField;
	public EditText relayField;
	public EditText meterIdField;
	public Button okButton;
	public Button cancelButton;
	public Button scanButton;

	/**
	 * Static, so the values outlive this activity instance and prefill the next launch in the same
	 * process.
	 */
	public static String rsnr, relay, meterIdText;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 matches the one given to startScan below.
		if (requestCode == 1)
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				rsnrField.setText(BarcodeUtils.getScanResult(data));
			}
	}

	@Override
	public void onClick(View view)
	{
		if (view == okButton)
		{
			rsnr = rsnrField.getText().toString();
			if (rsnr.isEmpty())
			{
				new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(getString(R.string.Error))
						.setMessage(getString(R.string.InvalidRSNR)).setPositiveButton(android.R.string.ok, null).show();
				return;
			}

			relay = relayField.getText().toString();
			meterIdText = meterIdField.getText().toString();
			// A blank or unparsable entry falls back to 5, so "abc" returns 5 and is remembered as
			// "5".
			int meterId = 5;
			if (!BarcodeUtils.isBlank(meterIdText))
			{
				try
				{
					meterId = Integer.parseInt(meterIdText);
				}
				catch (NumberFormatException e)
				{
				}
			}
			meterIdText = Integer.toString(meterId);

			setResult(Activity.RESULT_OK, new Intent().putExtra("RSNR", rsnr).putExtra("relay", relay).putExtra("meterId", meterId));
		}
		else if (view == cancelButton)
		{
			// close without a result
		}
		else if (view == scanButton)
		{
			BarcodeUtils.startScan(this, 1);
			// Returns without finish() so the dialog stays open for the scan result.
			return;
		}
		else
			return;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rsnr);
		setTitle(getIntent().getStringExtra("title"));
		rsnrField = (EditText)findViewById(R.id.edRSNR);
		relayField = (EditText)findViewById(R.id.edRelay);
		relayField.setVisibility(getIntent().getBooleanExtra("bRelay", false) ? View.VISIBLE : View.GONE);
		scanButton = (Button)findViewById(R.id.btnScan);
		okButton = (Button)findViewById(R.id.btnOK);
		cancelButton = (Button)findViewById(R.id.btnCancel);
		meterIdField = (EditText)findViewById(R.id.edMeterId);
		meterIdField.setVisibility(getIntent().getBooleanExtra("bMeterId", false) ? View.VISIBLE : View.GONE);

		scanButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		if (!BarcodeUtils.isBlank(rsnr))
			rsnrField.setText(rsnr);
		if (!BarcodeUtils.isBlank(relay))
			relayField.setText(relay);
		if (!BarcodeUtils.isBlank(meterIdText))
			meterIdField.setText(meterIdText);

		// CANCELED is the default result. Only OK with a non-empty RSNR replaces it, so Cancel or
		// Back return no data.
		setResult(Activity.RESULT_CANCELED);
	}
}
