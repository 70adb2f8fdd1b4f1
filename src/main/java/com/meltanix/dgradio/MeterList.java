/*
 * Shows a live list of meter readings that arrive as XML broadcasts, are turned into JSON by
 * native code and kept in static maps keyed by manufacturer, generation, energy and id. A
 * receiver, registered only while the activity is resumed, either merges each reading into meters
 * and visibleMeters or parks it in pendingMeters while refreshing is off; turning refresh back on
 * flushes the parked readings. Filtering rebuilds visibleMeters from meters, sorting reorders it
 * in place, and the adapter reads visibleMeters directly, so changes to it are followed by
 * notifyDataSetChanged or a direct getView rebind. Tapping a row renders its XML to HTML with a
 * localized template and shows it in a dialog.
 */
package com.meltanix.dgradio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.barcode.BarcodeUtils;

import com.meltanix.shared.JNI;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MeterList extends ListActivity implements AdapterView.OnItemClickListener
{
	static { System.loadLibrary("dgRadio"); }
	/**
	 * One parsed reading; every field but html is filled from the JSON, and html is rendered
	 * lazily on first tap and cached here.
	 */
	public class MeterData
	{
		public String rawXml;
		public String id;
		public String manufacturer;
		public String generation;
		public String ci;
		public String status;
		public String mode;
		public String energy;
		public String rtime;
		public int rssi;
		public String key;
		public String html;
	
		public MeterData(String rawXml, JSONObject json) throws JSONException
		{
			this.rawXml = rawXml;
			this.id = json.getString("id");
			this.manufacturer = json.getString("manufacturer");
			this.generation = json.getString("generation");
			this.ci = json.getString("ci");
			this.status = json.getString("status");
			this.mode = json.getString("mode");
			this.energy = json.getString("energy");
			this.rtime = json.getString("rtime");
			// rssi comes as a string in the JSON and is parsed to an int, which getView compares
			// against 50 to pick the icon.
			this.rssi = Integer.parseInt(json.getString("rssi"));
			// Readings with the same four parts count as the same meter, e.g. manufacturer "ABC",
			// generation "1", energy "Water", id "123" give "ABC_1_Water_123", and a later reading
			// with that key replaces the earlier one.
			this.key = this.manufacturer + "_" + this.generation + "_" + this.energy + "_" + this.id;
		}
	}
	/**
	 * LinkedHashMap keeps first-insertion order, and put on an existing key keeps its position, so
	 * an unsorted applyFilter lists meters in the order they were first seen; being static, the
	 * data outlives this activity instance until clearAll.
	 */
	public static HashMap<String, MeterData> meters = new LinkedHashMap<String, MeterData>();
	/**
	 * Readings received while refreshing is off, under the same keys, so only the latest reading
	 * per meter waits to be flushed.
	 */
	public static HashMap<String, MeterData> pendingMeters = new LinkedHashMap<String, MeterData>();
	/**
	 * The filtered and sorted rows the adapter shows; positions here are adapter positions.
	 */
	public static List<MeterData> visibleMeters = new ArrayList<MeterData>();
	
	public MeterAdapter adapter;
	
	/**
	 * When false, the receiver buffers readings instead of updating the list.
	 */
	public boolean refreshing = true;
	public boolean filterEnabled = false;
	public String filterManufacturer = "";
	public String filterSerial = "";
	public int sortMode = 0;  // 0 - as is, 1 - by RTime, 2 - by SN, 3 - by manufacturer
	
	public static void clearAll()
	{
		meters.clear();
		pendingMeters.clear();
		visibleMeters.clear();
	}
	
	/**
	 * Rebuilds from meters in map order, dropping any previous sort and newest-first placement, so
	 * callers run sortVisible afterwards.
	 */
	public void applyFilter()
	{
		visibleMeters.clear();
		for (MeterData data : meters.values())
		{
			if (matchesFilter(data))
				visibleMeters.add(data);
		}
	}
	
	/**
	 * Both criteria must hold, and an empty criterion is ignored; the serial matches as prefix or
	 * suffix, so "45" matches "4512" and "1245" but not "1452".
	 */
	public boolean matchesFilter(MeterData data)
	{
		boolean res = true;
		
		if (filterEnabled)
		{
			if (!filterManufacturer.isEmpty()) res &= data.manufacturer.equals(filterManufacturer);
			// &= binds loosest, so this is res = res & (startsWith || endsWith).
			if (!filterSerial.isEmpty()) res &= data.id.startsWith(filterSerial) || data.id.endsWith(filterSerial);
		}
		
		return res;
	}
	
	public void sortVisible()
	{
		// Mode 0 leaves the current order, where new meters sit at the top.
		if (sortMode == 0) return;
		
		// Collections.sort is stable, so equal keys keep their current relative order.
		Collections.sort(visibleMeters, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs)
			{
				int res = 0;
				MeterData l = (MeterData)lhs;
				MeterData r = (MeterData)rhs;
				switch (sortMode)
				{
				// Negated, so rtime strings sort in descending string order.
				case 1: res = -l.rtime.compareTo(r.rtime); break;
				case 2: res = l.id.compareTo(r.id); break;
				case 3: res = l.manufacturer.compareTo(r.manufacturer); break;
				}
				return res;
			}});
	}
	
	public String template;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		JNI.init(this);
		JNI.attach(this);
		super.onCreate(savedInstanceState);
		setTitle(R.string.MeterList);
		getListView().setOnItemClickListener(this);
		setListAdapter(adapter = new MeterAdapter());
		
		String template = null;
		try (InputStream is = getResources().openRawResource(R.raw.template))
		{
			byte[] data = new byte[is.available()];
			is.read(data);
			template = new String(data);
		} catch (Exception ex) {}
		// Fills the template placeholders once with localized headings, so xml2html gets a ready,
		// localized template.
		this.template = template.replace("%%generalMeterData%%", getString(R.string.tmpl_generalMeterData))
				.replace("%%currentValues%%", getString(R.string.tmpl_currentValues))
				.replace("%%register%%", getString(R.string.tmpl_register))
				.replace("%%value%%", getString(R.string.tmpl_value))
				.replace("%%unit%%", getString(R.string.tmpl_unit))
				.replace("%%historicalValues%%", getString(R.string.tmpl_historicalValues))
				.replace("%%historicalValue%%", getString(R.string.tmpl_historicalValue))
				.replace("%%additionalRadioData%%", getString(R.string.tmpl_additionalRadioData))
				.replace("%%rawData%%", getString(R.string.tmpl_rawData))
				.replace("%%profile%%", getString(R.string.tmpl_profile))
				;
	}
	
	public class MeterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only broadcasts with the list action and an "xml" extra are handled.
			if (intent.getAction().equals("com.meltanix.dgradio.list") && intent.hasExtra("xml"))
			{
				String xml = intent.getStringExtra("xml");
				String json = UtilsJNI.parse(xml);
				MeterData md = null;
				try
				{
					// If the native parse yields invalid JSON, the error is shown and the reading
					// dropped, since md stays null.
					md = new MeterData(xml, new JSONObject(json));
				} catch (JSONException ex)
				{
	    			JNI.showError(MeterList.this, ex.getMessage());
				}
				if (md != null)
				{
					// While refresh is paused, meters and the list stay untouched until the menu
					// flushes the buffer.
					if (!refreshing)
					{
						pendingMeters.put(md.key, md);
						return;
					}
					// put returns the previous reading for this key, used to find the row it
					// occupies.
					MeterData oldData = meters.put(md.key, md);
					
					if (matchesFilter(md))
					{
						int index = -1;
						// MeterData does not override equals, so indexOf finds the exact old
						// object; it is -1 for a new meter or one the filter had hidden.
						if (oldData != null) index = visibleMeters.indexOf(oldData);
						if (index >= 0)
							visibleMeters.set(index, md);
						else
							visibleMeters.add(0, md);
						
						sortVisible();
						// A sort or an inserted row can shift positions, so the whole list is
						// refreshed; otherwise only the replaced row is rebound.
						if (sortMode != 0 || index == -1)
							adapter.notifyDataSetChanged();
						else
						{
			    			// Converts the adapter position to a child index; for an off-screen
			    			// row this is null and getView just inflates a detached view.
			    			View v = getListView().getChildAt(index - getListView().getFirstVisiblePosition());
			    			adapter.getView(index, v, null);
						}
					}
				}
			}
		}
	}
	public MeterReceiver receiver = new MeterReceiver();
	public IntentFilter intentFilter = new IntentFilter("com.meltanix.dgradio.list");
	
	@Override
	public void onPause()
	{
		unregisterReceiver(receiver);
		
		// Pausing sets native "g_bFilter" to 1 and resuming sets it back to 0; a non-empty
		// finalize result is shown as an error.
		long req = JNI.prepare("g_bFilter");
		JNI.paramInt(req, "v", 1);
		JNI.getStr(req);
		String err = JNI.finalize(req);
		if (!err.isEmpty()) JNI.showError(this, err);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onPause();
	}
	
	@Override  // screen is on only when in list
	public void onResume()
	{
		registerReceiver(receiver, intentFilter);
		
		long req = JNI.prepare("g_bFilter");
		JNI.paramInt(req, "v", 0);
		JNI.getStr(req);
		String err = JNI.finalize(req);
		if (!err.isEmpty()) JNI.showError(this, err);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.meter_list, menu);
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes visibleMeters, the same list the adapter shows.
		MeterData md = visibleMeters.get(position);
		if (md.html == null)
		{
			// Cached per reading; a replacing reading is a new object, so it renders again on its
			// first tap.
			md.html = UtilsJNI.xml2html(md.rawXml, template);
		}

		// one single frame to show HTML details
		WebView wv = new WebView(this);
		wv.setFitsSystemWindows(true);
		try
		{
			// The HTML is percent-encoded so characters such as '#' and '%' survive loadData;
			// URLEncoder writes spaces as '+', which would show literally, so they become %20.
			wv.loadData(URLEncoder.encode(md.html, "utf-8").replaceAll("\\+", "%20"), "text/html", "utf-8");
		} catch (UnsupportedEncodingException ex) {}
		new AlertDialog.Builder(this).setView(wv).show();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.mnuRefresh:
			// Turning refresh on merges the buffered readings the same way the receiver does, with
			// one sort and one notify at the end.
			refreshing = !refreshing;
			item.setIcon(refreshing ? R.drawable.refresh : R.drawable.refresh_grey);
			if (refreshing)
			{
				// Pending readings are applied in arrival order and each new meter goes to the
				// front, so when unsorted the last one received ends up on top.
				for (MeterData md : pendingMeters.values())
				{
					MeterData oldData = meters.put(md.key, md);
					if (!matchesFilter(md)) continue;
					int index = -1;
					if (oldData != null) index = visibleMeters.indexOf(oldData);
					if (index >= 0)
						visibleMeters.set(index, md);
					else
						visibleMeters.add(0, md);
				}
				sortVisible();
				pendingMeters.clear();
				adapter.notifyDataSetChanged();
			}
			return true;
		case R.id.mnuSort: {
	    	AlertDialog.Builder b = new AlertDialog.Builder(this)
	    		.setTitle(R.string.Sort)
	    		.setSingleChoiceItems(R.array.sort, sortMode, new DialogInterface.OnClickListener() { @Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    			// which is used directly as the sortMode code, so the entries of R.array.sort
	    			// must be ordered 0 to 3 as sortMode defines.
	    			sortMode = which;
		    		item.setIcon(sortMode > 0 ? R.drawable.sort : R.drawable.sort_grey);
	    			sortVisible();
	    			adapter.notifyDataSetChanged();
	    		}})
	    		.setNegativeButton(android.R.string.cancel, null)
	    		;
	    	b.show();
	    	break; }
		case R.id.mnuFilter:

			final View view = LayoutInflater.from(this).inflate(R.layout.filter, null);
			final EditText edManufacturer = (EditText)view.findViewById(R.id.edManufacturer);
			final EditText edSerial = (EditText)view.findViewById(R.id.edSerial);
			edManufacturer.setText(filterManufacturer);
			edSerial.setText(filterSerial);
			new AlertDialog.Builder(this)
				.setTitle(R.string.Filter)
    			.setView(view)
	    		.setPositiveButton(R.string.Set, new DialogInterface.OnClickListener() { @Override
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			filterEnabled = true;
		    		item.setIcon(R.drawable.filter);
	    			// The manufacturer filter is uppercased and then compared exactly, while the
	    			// serial is kept as typed.
	    			filterManufacturer = edManufacturer.getText().toString().toUpperCase(Locale.US);
	    			filterSerial = edSerial.getText().toString();
	    			applyFilter();
	    			sortVisible();
	    			adapter.notifyDataSetChanged();
	    		}})
	    		.setNegativeButton(R.string.Remove, new DialogInterface.OnClickListener() { @Override
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			// Remove keeps the stored text, so reopening the dialog pre-fills the last
	    			// criteria.
	    			filterEnabled = false;
		    		item.setIcon(R.drawable.filter_grey);
	    			applyFilter();
	    			sortVisible();
	    			adapter.notifyDataSetChanged();
	    		}})
	    		.show();
			break;
		}
		// Every item, handled or not, reports the event as consumed.
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Icons are rebuilt from state each time the menu is prepared, so they stay in step with
		// refreshing, filterEnabled and sortMode.
		menu.findItem(R.id.mnuRefresh).setIcon(refreshing ? R.drawable.refresh : R.drawable.refresh_grey);
		menu.findItem(R.id.mnuFilter).setIcon(filterEnabled ? R.drawable.filter : R.drawable.filter_grey);
		menu.findItem(R.id.mnuSort).setIcon(sortMode > 0 ? R.drawable.sort : R.drawable.sort_grey);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Row views looked up once per inflated row and stored as its tag, so recycled rows skip
	 * findViewById.
	 */
	public class ViewHolder
	{
		public ImageView icon;
		public TextView manufacturerView;
		public TextView serialView;
		public TextView ciView;
		public TextView statusView;
		public TextView modeView;
		public TextView rssiView;
		public TextView energyView;
		public TextView rtimeView;
	}
	
	public class MeterAdapter extends BaseAdapter
	{
		@Override public int getCount() { return visibleMeters.size(); }
		@Override public Object getItem(int position) { return visibleMeters.get(position); }
		/**
		 * Ids are positions, so they change when rows are inserted or resorted.
		 */
		@Override public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.meter_item, null, true);
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.img);
				holder.rtimeView = (TextView)convertView.findViewById(R.id.tvRtime);
				holder.manufacturerView = (TextView)convertView.findViewById(R.id.tvManufacturer);
				holder.energyView = (TextView)convertView.findViewById(R.id.tvEnergy);
				holder.serialView = (TextView)convertView.findViewById(R.id.tvSerial);
				holder.ciView = (TextView)convertView.findViewById(R.id.tvCI);
				holder.statusView = (TextView)convertView.findViewById(R.id.tvStatus);
				holder.modeView = (TextView)convertView.findViewById(R.id.tvMode);
				holder.rssiView = (TextView)convertView.findViewById(R.id.tvRSSI);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();
			
			MeterData md = visibleMeters.get(position);
			// Strictly above 50 is green, so an rssi of 50 shows red.
			holder.icon.setImageResource(md.rssi > 50 ? R.drawable.star_green : R.drawable.star_red);
			holder.rtimeView.setText(md.rtime);
			holder.manufacturerView.setText(md.manufacturer + " " + md.generation);
			holder.energyView.setText(md.energy);
			holder.serialView.setText(md.id);
			holder.ciView.setText(BarcodeUtils.isBlank(md.ci) ? "" : getString(R.string.CI) + md.ci);
			// Blank status shows nothing; a status starting with "!" is shown as is, without the
			// Stat prefix.
			holder.statusView.setText(BarcodeUtils.isBlank(md.status) ? "" : (md.status.startsWith("!") ? md.status : getString(R.string.Stat) + md.status));
			holder.modeView.setText(md.mode);
			holder.rssiView.setText(md.rssi + "%");
			return convertView;
		}
	}
}
