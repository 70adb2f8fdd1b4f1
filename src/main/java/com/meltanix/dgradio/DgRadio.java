/*
 * Main screen of a meter-reading app. It loads radio MAC addresses and names from native calls
 * into static fields of five service classes and three parameter screens. It shows a row of
 * start/stop, parameter and read controls for each radio, and starts or stops the matching
 * service. Services report back through "com.meltanix.dgradio.update" broadcasts, which redraw the
 * buttons and add colored HTML lines to a log that is cleared periodically. When launched with an
 * "act" extra, it runs one read or parameter task directly, then finishes and passes back results
 * where the task gives them. Native calls follow a prepare, getStr, finalize sequence, and any
 * non-empty text from finalize is shown as an error.
 */
package com.meltanix.dgradio;

import shared.app.common.util.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.barcode.BarcodeUtils;
import app.tasks.BackgroundLocationClickListener;
import app.tasks.DgRadioScrollTask;

import com.meltanix.shared.JNI;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This activity is the single click listener for every toggle and button set up through findButton
 * and findToggle, and onClick tells them apart by object identity.
 */
public class DgRadio extends Activity implements View.OnClickListener
{
  /**
   * Each radio has a toggle, a parameter button and a read button; refreshButtonStates sets the
   * toggle's checked state from whether the service instance exists, and sets all enabled states.
   */
  public ToggleButton omsToggle;
  public Button omsParaButton;
  public Button omsReadButton;

  public ToggleButton wavenisToggle;
  public Button wavenisParaButton;
  public Button wavenisReadButton;

  public ToggleButton aquaToggle;
  public Button aquaParaButton;
  public Button aquaReadButton;

  public ToggleButton sontexToggle;
  public Button sontexParaButton;
  public Button sontexReadButton;

  public ToggleButton itronToggle;
  public Button itronParaButton;
  public Button itronReadButton;

  public TextView logView;
  public ScrollView logScroll;

  /**
   * Set in onCreate; a null default adapter means the device has no Bluetooth, and the activity
   * finishes.
   */
  public BluetoothAdapter bluetoothAdapter;

  /**
   * Registered in onCreate before any of its early finish() calls, so the unregisterReceiver in
   * onDestroy has a registered receiver to remove; unregistering one that was never registered
   * throws IllegalArgumentException.
   */
  public UpdateReceiver receiver=new UpdateReceiver();
  /**
   * Uses the same action string that UpdateReceiver checks, so only these broadcasts reach it.
   */
  public IntentFilter updateFilter=new IntentFilter("com.meltanix.dgradio.update");

  /**
   * HTML built up from logged broadcasts; the whole string is parsed again each time a line is
   * added.
   */
  public String logText="";
  /**
   * Starting above 100 makes the first logged message clear the buffer right away.
   */
  public int logLines=101;

  static
  {
    // Loads the native library when the class is first initialized, so it is in place before
    // onCreate runs.
    System.loadLibrary("dgRadio");
  }

  public class UpdateReceiver extends BroadcastReceiver
  {
    /**
     * Every update broadcast refreshes the buttons, even one without a log line; only a "log"
     * extra adds text to the log.
     */
    @Override public void onReceive(Context context,Intent intent)
    {
      if(intent.getAction().equals("com.meltanix.dgradio.update"))
      {
        refreshButtonStates();

        if(intent.hasExtra("log"))
        {
          String str=intent.getStringExtra("log");
          String logColor=intent.getStringExtra("color");

          logText=logText+"<br/>";    //zeilenumbruch

          // The check runs after the "<br/>" is appended, so a cleared log starts without a
          // leading break. Trace: logLines starts at 101, the first message finds 101>100 and
          // resets to 0, and later messages count up from 0 by one each.
          if(logLines++>100)          //text nach 100 zeilen wieder entleeren
          {
            logText="";
            logLines=0;
          }

          // With color "red" and text "ok", the added piece is <font color='red'>ok</font>; a
          // blank color adds the text as it is.
          if(BarcodeUtils.isBlank(logColor))logText=logText+str;
          else
          {
            logText=logText+"<font color='"+logColor+"'>";
            logText=logText+str;
            logText=logText+"</font>";
          }

          // SPANNABLE keeps the styling and links parsed from the HTML as spans in the view.
          logView.setText(Html.fromHtml(logText),TextView.BufferType.SPANNABLE);
          // Posting defers DgRadioScrollTask until the current UI-thread work is done, so it runs
          // after the new text has been set.
          logScroll.post(new DgRadioScrollTask(DgRadio.this));
        }
      }
    }
  };//entscheiden was zu tun ist

  /**
   * The order matters: views and receiver first, then native init, then the path and Bluetooth
   * checks (each of which can end the activity), then radio loading, and the act dispatch last.
   */
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main);

    // The handle from prepare is used for getStr and then passed to finalize, which returns error
    // text that is empty on success.
    long nativeJni=JNI.prepare("getVersion");
    String product=JNI.getStr(nativeJni);
    String jniErr=JNI.finalize(nativeJni);

    if(!jniErr.isEmpty()){JNI.showError(this,jniErr);}

    // A null result is treated as empty, so the title then shows only the app name and a trailing
    // space.
    if(null==product)product="";

    //extrahiere kurze version
    if(product.indexOf("+")>0){
      product=product.substring(0,product.indexOf("+")-1);
      // The short version keeps everything up to two characters before the first "+", then closes
      // the bracket. For example, "dgRadio 3.1 (r5 +abc)" becomes "dgRadio 3.1 (r5)". A version
      // without a "+" is shown whole.
      product=product+")";
    }
    // The title shows the app name followed by the version text after any shortening.
    String title=getString(R.string.app_name)+" "+product;
    setTitle(title);

    // These helpers also attach this activity as click listener, so the fields are set before any
    // onClick can compare against them.
    omsToggle=findToggle(R.id.toggleOMS);
    omsParaButton=findButton(R.id.btnOMSPara);
    omsReadButton=findButton(R.id.btnOMSRead);

    wavenisToggle=findToggle(R.id.toggleWavenis);
    wavenisParaButton=findButton(R.id.btnWavenisPara);
    wavenisReadButton=findButton(R.id.btnWavenisRead);

    aquaToggle=findToggle(R.id.toggleAqua);
    aquaParaButton=findButton(R.id.btnAquaPara);
    aquaReadButton=findButton(R.id.btnAquaRead);

    sontexToggle=findToggle(R.id.toggleSontex);
    sontexParaButton=findButton(R.id.btnSontexPara);
    sontexReadButton=findButton(R.id.btnSontexRead);

    itronToggle=findToggle(R.id.toggleItron);
    itronParaButton=findButton(R.id.btnItronPara);
    itronReadButton=findButton(R.id.btnItronRead);

    // The log view and its scroll container are used by UpdateReceiver and by the start methods at
    // the end of the class.
    logView=(TextView)findViewById(R.id.edLog);
    logScroll=(ScrollView)findViewById(R.id.edScroll);

    // From Android 13 the flag is available, and it keeps broadcasts from other apps out of this
    // receiver.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
    {
      registerReceiver(receiver,updateFilter,Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      registerReceiver(receiver,updateFilter);
    }

    // The language code, for example "en", is passed to NDK.init along with the serial, the id and
    // the storage directory.
    String locale=Locale.getDefault().getLanguage();
    String serial=AppUtils.getSerial(this);
    String ndkid=AppUtils.getNdkId(this,"com.meltanix.dgradio");

    String dir=null;

    try
    {
      //suche nicht entfernbares externes verzeichnis des dgRadio
      Context ctx=createPackageContext("com.meltanix.dgradio",CONTEXT_IGNORE_SECURITY);

      // getExternalFilesDirs returns one entry per storage volume, with null for a volume that is
      // not available; the loop takes the first entry that is not removable and is mounted.
      File dirs[]=ctx.getExternalFilesDirs(null);

      for(File file:dirs)
      {
        if(null!=file)
        {
          if(!Environment.isExternalStorageRemovable(file))
          {
            if(Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(file)))
            {
              dir=file.getAbsolutePath()+"/";
              break;
            }
          }
        }
      }
    }
    catch(PackageManager.NameNotFoundException e){}

    // If no volume qualifies, or the package lookup threw, dir stays null and NDK.init receives
    // null.
    if(null!=dir)
    {
      // A fixed subfolder is added and created before the native side is given the path.
      dir=dir+"Zenner/";
      AppUtils.makeDirs(dir);
    }

    NDK.init(locale,serial,ndkid,dir);

    // A blank update path or an empty backup path closes the screen with a toast before Bluetooth
    // is checked.
    if(BarcodeUtils.isBlank(JNI.getUpdatePath(this)))
    {
      Toast.makeText(this,R.string.nodUpdate,Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    if(JNI.getBackupPath(this).isEmpty())
    {
      String err=getString(R.string.dgBackupMissingOrNoSdcard);
      Toast.makeText(this,err,Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    // getDefaultAdapter returns null on devices without Bluetooth.
    bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

    if(bluetoothAdapter==null)
    {
      Toast.makeText(this,getString(R.string.BluetoothNotAvail),Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    if(!bluetoothAdapter.isEnabled())
    {
      Intent enableBtIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // Request code 1 comes back in onActivityResult; only RESULT_OK keeps the activity open
      // there.
      startActivityForResult(enableBtIntent,1);
    }

    // This must run before the act dispatch below, because each branch there tests a MAC or
    // address field that loadRadios fills.
    loadRadios();

    nativeJni=JNI.prepare("getProduct");
    String productInfo=JNI.getStr(nativeJni);
    jniErr=JNI.finalize(nativeJni);

    if(!jniErr.isEmpty()){JNI.showError(this,jniErr);}

    if(null==productInfo)productInfo="";

    // The log view shows two links and the native product info until the first logged broadcast
    // replaces it, because logText starts out empty.
    logView.setText(Html.fromHtml(
      "<a href=\"https://www.vendor.example/\">www.vendor.example</a><br>"+
      "<a href=\"https://legal.vendor.example/privacy.html\">legal.vendor.example/privacy.html</a><br><br>"+
      productInfo),
      TextView.BufferType.SPANNABLE);

    // When this returns false, neither the act extra nor checkLicense is handled here;
    // onRequestPermissionsResult calls checkLicense after all results for request 1234 are
    // granted.
    if(AppUtils.checkPermissions(this,android.Manifest.permission.READ_PHONE_STATE,
      android.Manifest.permission.ACCESS_FINE_LOCATION))
    {
      String act=getIntent().getStringExtra("act");

      if(null!=act)
      {
        String znr=getIntent().getStringExtra("ZNR");
        String rsnr=getIntent().getStringExtra("RSNR");
        String channel=getIntent().getStringExtra("channel");
        String meterFactor=getIntent().getStringExtra("factor");
        String digits=getIntent().getStringExtra("digits");
        String relay=getIntent().getStringExtra("relay");
        // Missing extras fall back to a meterId of 5 and a rowid of 0.
        int meterId=getIntent().getIntExtra("meterId",5);
        int rowId=getIntent().getIntExtra("rowid",0);

        // refreshButtonStates finishes a read launch while the matching running flag is true and
        // no instance exists. Resetting the flags here stops a value left over from an earlier run
        // from ending this launch at once.
        OMSService.running=WavenisService.running=AquaService.running=false;

        // Each branch runs only if loadRadios found a MAC or address for that radio. An unknown
        // act or a blank MAC starts nothing, and checkLicense still runs.
        if(act.equals("readOMS") && !BarcodeUtils.isBlank(OMSService.radioMac))
        {
          MeterList.clearAll();

          // If background location is missing, a dialog is shown and the service is not started.
          if(requireBackgroundLocation(false))
          {
            startService(new Intent(this,OMSService.class));
          }
        }
        else if(act.equals("readWavenis") && !BarcodeUtils.isBlank(WavenisService.radioMac))
        {
          // The start methods store these arguments in the service's static fields before
          // restarting it.
          startWavenisService(rsnr,relay,rowId);
        }
        else if(act.equals("readAqua") && !BarcodeUtils.isBlank(AquaService.radioMac))
        {
          startAquaService(rsnr,rowId);
        }
        else if(act.equals("readSontex") && !BarcodeUtils.isBlank(SontexService.radioMac))
        {
          startSontexService(rsnr,meterId,rowId);
        }
        else if(act.equals("readItron") && !BarcodeUtils.isBlank(ItronService.radioMac))
        {
          startItronService(rsnr,meterId,rowId);
        }
        else if(act.equals("paramOMS") && !BarcodeUtils.isBlank(OMSPara.deviceAddress))
        {
          // Request codes 4, 5 and 6 send the parameter screen's result back through
          // onActivityResult, which copies it into this activity's result and finishes.
          startActivityForResult(new Intent(this,OMSPara.class)
            .putExtra("RSNR",rsnr)
            .putExtra("factor",meterFactor)
            .putExtra("ZNR",znr)
            .putExtra("channel",channel),4);
        }
        else if(act.equals("paramWavenis") && !BarcodeUtils.isBlank(WavenisPara.radioMac))
        {
          startActivityForResult(new Intent(this,WavenisPara.class)
            .putExtra("RSNR",rsnr)
            .putExtra("factor",meterFactor)
            .putExtra("ZNR",znr)
            .putExtra("relay",relay)
            .putExtra("channel",channel),5);
        }
        else if(act.equals("paramAqua") && !BarcodeUtils.isBlank(AquaPara.radioMac))
        {
          startActivityForResult(new Intent(this,AquaPara.class)
            .putExtra("RSNR",rsnr)
            .putExtra("factor",meterFactor)
            .putExtra("ZNR",znr)
            .putExtra("digits",digits)
            .putExtra("channel",channel),6);
        }
      }

      // Reached on every path through this branch, whether or not an act was handled.
      checkLicense();
    }
  }

  @Override public void onDestroy()
  {
    // Matches the registration in onCreate, which comes before every early return there.
    unregisterReceiver(receiver);

    // Empties the shared meter list so no readings are kept once this screen is gone.
    MeterList.clearAll();

    super.onDestroy();
  }

  @Override public void onResume()
  {
    // Radios are reloaded before the buttons are refreshed, because the OMS parameter button's
    // state depends on OMSPara.deviceAddress, which loadRadios sets.
    loadRadios();
    refreshButtonStates();

    super.onResume();
  }

  @Override public void onBackPressed()
  {
    // Finishes directly instead of using the default back handling.
    finish();
  }

  /**
   * Request codes 2, 3, 7 and 8 return from test readings and keep the activity open. Codes 4, 5
   * and 6 return from parameter screens and close it. Code 1 closes it unless Bluetooth was turned
   * on. Any other code is ignored.
   */
  @Override public void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    // A declined Bluetooth request leaves the if-chain and reaches finish() at the end.
    if(requestCode==1)
    {
      if(resultCode==Activity.RESULT_OK)
      {
        refreshButtonStates();
        return;
      }
    }

    else if(requestCode==2) //testlesung wavenis
    {
      if(resultCode==Activity.RESULT_OK)
      {
        // The RSNR and relay chosen in the RSNR screen are used, with rowId fixed at 0 for a
        // manual test reading.
        startWavenisService(data.getStringExtra("RSNR"),data.getStringExtra("relay"),0);
      }
      return;
    }

    else if(requestCode==7) //testlesung sontex
    {
      if(resultCode==Activity.RESULT_OK)
      {
        // The meterId extra (default 5) is passed as the radioChannel argument of
        // startSontexService.
        startSontexService(data.getStringExtra("RSNR"),data.getIntExtra("meterId",5),0);
      }
      return;
    }

    else if(requestCode==8) //testlesung itron
    {
      if(resultCode==Activity.RESULT_OK)
      {
        // The meterId extra (default 9) is passed as the radioType argument of startItronService.
        startItronService(data.getStringExtra("RSNR"),data.getIntExtra("meterId",9),0);
      }
      return;
    }

    else if(requestCode==3) //testlesung aqua
    {
      if(resultCode==Activity.RESULT_OK)
      {
        startAquaService(data.getStringExtra("RSNR"),0);
      }
      return;
    }

    else if(requestCode==5 || requestCode==6 || requestCode==4)
    {
      if(resultCode==Activity.RESULT_OK && data!=null)
      {
        // Extras the child screen did not return are copied as null, because getStringExtra
        // returns null for a missing key.
        setResult(resultCode,new Intent()
          .putExtra("RSNR",data.getStringExtra("RSNR"))
          .putExtra("factor",data.getStringExtra("factor"))
          .putExtra("channel",data.getStringExtra("channel"))
          .putExtra("digits",data.getStringExtra("digits")));

      }
    }

    else
    {
      // Unknown request codes leave the activity open.
      return;
    }

    finish();
  }

  /**
   * The license counts as valid only if the license file path is not blank, the file exists and
   * the native check yields a parsed value of 0. Without a valid license a toast is shown and
   * finish() is called.
   */
  public void checkLicense()
  {
    boolean bZenner=false,licenseOK=false;
    String deviceId=BarcodeUtils.getDeviceId(this);
    String licfile=AppUtils.getLicenseFile(this);

    if(!BarcodeUtils.isBlank(licfile))
    {
      if(new File(licfile).exists())
      {
        // The device id and the license file path are passed to the native check as named string
        // parameters.
        long nativeJni=JNI.prepare("checkLicense");
        JNI.paramStr(nativeJni,"id",deviceId);
        JNI.paramStr(nativeJni,"file",licfile);
        String result=JNI.getStr(nativeJni);
        final String err=JNI.finalize(nativeJni);

        if(!err.isEmpty()){JNI.showError(this,err);}

        int lic=0;

        try
        {
          if(null==result)result="";
          lic=Integer.parseInt(result);
        }
        catch(Exception x){;}

        if(0==lic)              //0 = lizenz gueltig
        {
          licenseOK=true;
        }
      }
    }

    if(!licenseOK)
    {
      Toast.makeText(this,R.string.noLicense,Toast.LENGTH_LONG).show();
      finish();
    }

    // The result of this second license check chooses which of two label strings the tvWavenis
    // view shows.
    bZenner=AppUtils.hasLicense(this,"Zenner");

    ((TextView)findViewById(R.id.tvWavenis)).setText(bZenner ? R.string.wavenisZenner : R.string.wavenis);

    // The "bg.Loc" preference records whether the background-location notice has been shown.
    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);

    if(prefs.getInt("bg.Loc",0)==0)
    {
      // The flag is saved before the dialog is shown, so the dialog appears only once for the
      // stored preferences, even if it is cancelled.
      prefs.edit().putInt("bg.Loc",1).apply();
      requireBackgroundLocation(true);
    }
  }

  /**
   * Reads each radio's MAC and name through native calls and stores null results as "". It then
   * shows or hides each radio row and the extra-RF checkbox, and shows a notice when no MAC is
   * configured. It runs from onCreate and from every onResume.
   */
  public void loadRadios()
  {
    long nativeJni=JNI.prepare("getRadioMac");
    String str=JNI.getStr(nativeJni);
    String err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    OMSService.radioMac=(str==null) ? "" : str;

    //---------------------------------------
    //hier Typ auf Sensus hin untersuchen
    nativeJni=JNI.prepare("getRadioName");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    OMSService.radioName=(str==null) ? "" : str;

    // A non-blank name that does not start with "MiCon" means the parameter screen gets its own
    // address and name from the infra calls; otherwise it reuses the radio's values.
    if(!BarcodeUtils.isBlank(OMSService.radioName) && !OMSService.radioName.startsWith("MiCon"))
    {
      nativeJni=JNI.prepare("getInfraMac");
      str=JNI.getStr(nativeJni);
      err=JNI.finalize(nativeJni);

      if(!err.isEmpty()){JNI.showError(this,err);}
      OMSPara.deviceAddress=(str==null) ? "" : str;

      nativeJni=JNI.prepare("getInfraName");
      str=JNI.getStr(nativeJni);
      err=JNI.finalize(nativeJni);

      if(!err.isEmpty()){JNI.showError(this,err);}
      OMSPara.deviceName=(str==null) ? "" : str;
    }
    else      //kopiere radio mac und name auf bt adresse
    {
      OMSPara.deviceAddress=OMSService.radioMac;
      OMSPara.deviceName=OMSService.radioName;
    }

    //---------------------------------------
    nativeJni=JNI.prepare("getRadioMacWavenis");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    WavenisService.radioMac=(str==null) ? "" : str;
    // The parameter screens share the service's values, so both always point at the same radio.
    WavenisPara.radioMac=WavenisService.radioMac;

    nativeJni=JNI.prepare("getRadioNameWavenis");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    WavenisService.radioName=(str==null) ? "" : str;
    WavenisPara.radioName=WavenisService.radioName;

    //---------------------------------------
    nativeJni=JNI.prepare("getRadioMacAqua");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    AquaService.radioMac=(str==null) ? "" : str;
    AquaPara.radioMac=AquaService.radioMac;

    nativeJni=JNI.prepare("getRadioNameAqua");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    AquaService.radioName=(str==null) ? "" : str;
    AquaPara.radioName=AquaService.radioName;

    //---------------------------------------
    nativeJni=JNI.prepare("getRadioMacSensus");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}

    nativeJni=JNI.prepare("getRadioNameSensus");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}

    nativeJni=JNI.prepare("getRadioMacSontex");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    SontexService.radioMac=(str==null) ? "" : str;

    nativeJni=JNI.prepare("getRadioNameSontex");
    str=JNI.getStr(nativeJni);
    err=JNI.finalize(nativeJni);

    if(!err.isEmpty()){JNI.showError(this,err);}
    SontexService.radioName=(str==null) ? "" : str;

    // Only with this license are the three ItronService fields read; otherwise they keep their
    // earlier values, and the row visibility below uses whatever radioMac then holds.
    if(AppUtils.hasLicense(this,"Itron"))
    {
      nativeJni=JNI.prepare("getRadioMacItron");
      str=JNI.getStr(nativeJni);
      err=JNI.finalize(nativeJni);

      if(!err.isEmpty()){JNI.showError(this,err);}
      ItronService.radioMac=(str==null) ? "" : str;

      nativeJni=JNI.prepare("getRadioNameItron");
      str=JNI.getStr(nativeJni);
      err=JNI.finalize(nativeJni);

      if(!err.isEmpty()){JNI.showError(this,err);}
      ItronService.radioName=(str==null) ? "" : str;

      nativeJni=JNI.prepare("getRadioGUIDItron");
      str=JNI.getStr(nativeJni);
      err=JNI.finalize(nativeJni);

      if(!err.isEmpty()){JNI.showError(this,err);}
      ItronService.guid=(str==null) ? "" : str;
    }

    // Only radio names starting with "SIRT" show the checkbox; any other name hides it and forces
    // useRfExtern to false.
    if(!BarcodeUtils.isBlank(OMSService.radioName) && OMSService.radioName.startsWith("SIRT"))
    {
      CheckBox cb=(CheckBox)findViewById(R.id.SensusRFExtern);
      cb.setVisibility(View.VISIBLE);
      // Copies the checkbox state at once, so the flag is current after each reload even before
      // the box is clicked.
      OMSService.useRfExtern=cb.isChecked();

      // Setting the listener again on each reload replaces the old one, so only one listener stays
      // attached.
      cb.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View checkbox)
        {
          OMSService.useRfExtern=((CheckBox)checkbox).isChecked();
        }
      });
    }
    else
    {
      findViewById(R.id.SensusRFExtern).setVisibility(View.GONE);
      OMSService.useRfExtern=false;
    }

    // The OMS row depends only on its MAC; the other four rows also need location providers.
    findViewById(R.id.llOMS).setVisibility(BarcodeUtils.isBlank(OMSService.radioMac) ? View.GONE : View.VISIBLE);

    boolean bHaveLoc=false;
    LocationManager l=(LocationManager)getSystemService(Context.LOCATION_SERVICE);

    // getAllProviders lists providers whether or not they are enabled, so this tests that both the
    // network and GPS providers exist, not that location is turned on.
    if(l.getAllProviders().indexOf(LocationManager.NETWORK_PROVIDER)>=0 &&
      l.getAllProviders().indexOf(LocationManager.GPS_PROVIDER)>=0)
    {
      bHaveLoc=true;
    }

    findViewById(R.id.llWavenis).setVisibility(
      BarcodeUtils.isBlank(WavenisService.radioMac) || !bHaveLoc ? View.GONE : View.VISIBLE);

    findViewById(R.id.llAqua).setVisibility(
      BarcodeUtils.isBlank(AquaService.radioMac) || !bHaveLoc ? View.GONE : View.VISIBLE);

    findViewById(R.id.llSontex).setVisibility(
      BarcodeUtils.isBlank(SontexService.radioMac) || !bHaveLoc ? View.GONE : View.VISIBLE);

    findViewById(R.id.llItron).setVisibility(
      BarcodeUtils.isBlank(ItronService.radioMac) || !bHaveLoc ? View.GONE : View.VISIBLE);

    // The notice appears only when all five MACs are blank, not when rows are hidden only because
    // location providers are missing.
    if(BarcodeUtils.isBlank(OMSService.radioMac) &&
      BarcodeUtils.isBlank(WavenisService.radioMac) &&
      BarcodeUtils.isBlank(AquaService.radioMac) &&
      BarcodeUtils.isBlank(ItronService.radioMac) &&
      BarcodeUtils.isBlank(SontexService.radioMac))
    {
      findViewById(R.id.tvNoMacAddr).setVisibility(View.VISIBLE);
    }
    else
    {
      findViewById(R.id.tvNoMacAddr).setVisibility(View.GONE);
    }
  }

  /**
   * Any request code other than 1234 leaves bOK true and goes straight to checkLicense; for 1234,
   * one denied permission ends the activity after a toast.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);

    boolean bOK=true;

    if(requestCode==1234)
    {
      ArrayList<String> permsMissing=new ArrayList<String>();

      for(int i=0;i<grantResults.length;i++)
      {
        if(grantResults[i]!=PackageManager.PERMISSION_GRANTED)
        {
          permsMissing.add(permissions[i]);
        }
      }

      if(permsMissing.size()>0)
      {
        String deniedPermissions=null;

        for(String perm : permsMissing)
        {
          if(null==deniedPermissions)deniedPermissions="";
          else                    deniedPermissions=deniedPermissions+",\n";

          // For example, "android.permission.READ_PHONE_STATE" becomes "READ_PHONE_STATE", and two
          // denials are joined as "READ_PHONE_STATE,\nACCESS_FINE_LOCATION".
          int lastDot=perm.lastIndexOf('.');

          if(lastDot>0)perm=perm.substring(lastDot+1);
          deniedPermissions=deniedPermissions+perm;
        }

        String message=getString(R.string.permissionsDenied)+'\n'+deniedPermissions;

        bOK=false;
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
      }
    }

    if(!bOK)finish();
    else    checkLicense();
  }

  /**
   * Called on each update broadcast, on resume and after Bluetooth is enabled. For each radio, the
   * toggle is enabled while Bluetooth is on and checked while the service instance exists. In act
   * launches, this method also ends the screen once the service has run and its instance is gone.
   */
  public void refreshButtonStates()
  {
    //OMS
    boolean bEnabled;
    String act=getIntent().getStringExtra("act");

    bEnabled=(bluetoothAdapter.isEnabled());
    omsToggle.setEnabled(bEnabled);
    omsToggle.setChecked(OMSService.instance!=null);
    // The OMS read button needs only Bluetooth, so it stays enabled while the service runs and can
    // still open the meter list.
    omsReadButton.setEnabled(bEnabled);

    findViewById(R.id.SensusRFExtern).setEnabled(bEnabled);

    boolean configGeminiEnabled=AppUtils.hasLicense(this,"ZennerP");
    boolean configCorona_Evo_Ultra_3EnabledT=AppUtils.hasLicense(this,"DiehlP");

    // The OMS parameter button also needs a device address, no running service, and either of the
    // two licenses checked above.
    bEnabled=(
    bEnabled &&
      !BarcodeUtils.isBlank(OMSPara.deviceAddress) &&
      OMSService.instance==null &&
      (configGeminiEnabled || configCorona_Evo_Ultra_3EnabledT));
    omsParaButton.setEnabled(bEnabled);

    // In a readOMS launch, the screen closes once the service has run and its instance is gone,
    // without setting a result.
    if(act!=null && act.equals("readOMS") && OMSService.running && OMSService.instance==null)
    {
      finish();
    }

    //Wavenis
    bEnabled=(bluetoothAdapter.isEnabled());
    wavenisToggle.setEnabled(bEnabled);
    wavenisToggle.setChecked(WavenisService.instance!=null);

    bEnabled=(bEnabled && WavenisService.instance==null);
    wavenisParaButton.setEnabled(bEnabled && AppUtils.hasLicense(this,"WavenisP"));
    wavenisReadButton.setEnabled(bEnabled);

    if(act!=null && act.equals("readWavenis") && WavenisService.running && WavenisService.instance==null)
    {
      // lastResult is returned as "DATA" with RESULT_OK only when it is not blank; otherwise the
      // screen closes with whatever result was set before.
      if(!BarcodeUtils.isBlank(WavenisService.lastResult))
      {
        setResult(Activity.RESULT_OK,new Intent().putExtra("DATA",WavenisService.lastResult));
      }

      finish();
    }

    //Aqua
    bEnabled=(bluetoothAdapter.isEnabled());
    aquaToggle.setEnabled(bEnabled);
    aquaToggle.setChecked(AquaService.instance!=null);

    bEnabled=(bEnabled && AquaService.instance==null);
    aquaParaButton.setEnabled(bEnabled);
    aquaReadButton.setEnabled(bEnabled);

    if(act!=null && act.equals("readAqua") && AquaService.running && AquaService.instance==null)
    {
      // Same pattern as above, with AquaService.result as the "DATA" extra.
      if(!BarcodeUtils.isBlank(AquaService.result))
      {
        setResult(Activity.RESULT_OK,new Intent().putExtra("DATA",AquaService.result));
      }

      finish();
    }

    //Sontex
    bEnabled=(bluetoothAdapter.isEnabled());
    sontexToggle.setEnabled(bEnabled);
    sontexToggle.setChecked(SontexService.instance!=null);

    bEnabled=(bEnabled && SontexService.instance==null);
    // The Sontex parameter button stays disabled whatever the state.
    sontexParaButton.setEnabled(false);
    sontexReadButton.setEnabled(bEnabled);

    //Itron
    bEnabled=(bluetoothAdapter.isEnabled());
    itronToggle.setEnabled(bEnabled);
    itronToggle.setChecked(ItronService.instance!=null);

    bEnabled=(bEnabled && ItronService.instance==null);
    // The Itron parameter button stays disabled whatever the state.
    itronParaButton.setEnabled(false);
    itronReadButton.setEnabled(bEnabled);
  }

  /**
   * Returns true only when background location is already granted and no dialog was asked for.
   * Otherwise it shows a dialog and returns false, so callers can skip starting a service. When
   * bForDialog is true and the permission is held, the dialog is only informational.
   */
  public boolean requireBackgroundLocation(boolean bForDialog)
  {
    boolean bThirdPermOK=AppUtils.hasPermission(this,"android.permission.ACCESS_BACKGROUND_LOCATION");

    if(bForDialog || !bThirdPermOK)
    {
      TextView titleText=new TextView(DgRadio.this);
      titleText.setText(R.string.backgroundGPSTitle);
      titleText.setTextSize(18);
      // Text sizes given without a unit are in scaled pixels, so the title is 18sp and the message
      // 16sp.
      titleText.setTypeface(null,Typeface.BOLD);

      TextView messageText=new TextView(DgRadio.this);
      messageText.setText(R.string.backgroundGPSText);
      messageText.setTextSize(16);
      messageText.setTypeface(null,Typeface.BOLD);

      // Only the dialog shown when the permission is missing wires OK to
      // BackgroundLocationClickListener; the informational one has no action on OK.
      AlertDialog.Builder builder=bThirdPermOK ?
        new AlertDialog.Builder(DgRadio.this)
          .setCustomTitle(titleText)
          .setView(messageText)
          .setNegativeButton(android.R.string.cancel,null)
          .setPositiveButton(android.R.string.ok,null) :
        new AlertDialog.Builder(DgRadio.this)
          .setCustomTitle(titleText)
          .setView(messageText)
          .setNegativeButton(android.R.string.cancel,null)
          .setPositiveButton(android.R.string.ok,new BackgroundLocationClickListener(DgRadio.this));

      builder.show();
      return false;
    }

    return true;
  }

  /**
   * Casts the view to Button, so the id must refer to a Button.
   */
  public Button findButton(int resId)
  {
    Button button=(Button)findViewById(resId);
    button.setOnClickListener(this);

    return button;
  }

  /**
   * The toggle starts unchecked; refreshButtonStates later sets the real checked state from the
   * service instance.
   */
  public ToggleButton findToggle(int resId)
  {
    ToggleButton toggle=(ToggleButton)findViewById(resId);
    toggle.setTextOn(getString(R.string.stop));
    toggle.setTextOff(getString(R.string.start));
    toggle.setOnClickListener(this);
    toggle.setChecked(false);

    return toggle;
  }

  /**
   * A ToggleButton has already flipped its checked state before this listener runs, so isChecked
   * gives the new state: checked means start, unchecked means stop.
   */
  @Override public void onClick(View view)
  {
    Intent intent;

    if(view==omsToggle)
    {
      if(omsToggle.isChecked())
      {
        intent=new Intent(this,OMSService.class);
        startService(intent);
      }
      else
      {
        intent=new Intent(this,OMSService.class);
        stopService(intent);
      }
    }

    else if(view==omsParaButton)
    {
      intent=new Intent(this,OMSPara.class);
      startActivity(intent);
    }

    else if(view==omsReadButton)
    {
      // The service is started only if none is running; in either case the meter list is cleared
      // and opened, even when the location check blocked the start.
      if(OMSService.instance==null)
      {
        MeterList.clearAll();

        if(requireBackgroundLocation(false))
        {
          startService(new Intent(this,OMSService.class));
        }
      }

      MeterList.clearAll();     //datenreset
      intent=new Intent(this,MeterList.class);
      startActivity(intent);
    }

    else if(view==wavenisToggle)
    {
      if(wavenisToggle.isChecked())
      {
        // Clearing these fields makes a toggle start run without the meter, route and count that
        // startWavenisService would set.
        WavenisService.meterId=null;
        WavenisService.repeaterRoute=null;
        WavenisService.hopCount=0;

        // If this returns false, the toggle stays checked with no service running until the next
        // refresh sets it from the instance.
        if(!requireBackgroundLocation(false))return;

        intent=new Intent(this,WavenisService.class);
        startService(intent);
      }
      else
      {
        intent=new Intent(this,WavenisService.class);
        stopService(intent);
      }
    }

    else if(view==wavenisParaButton)
    {
      intent=new Intent(this,WavenisPara.class);
      startActivity(intent);
    }

    else if(view==wavenisReadButton)
    {
      if(!requireBackgroundLocation(false))return;

      // Request code 2 brings the chosen RSNR and relay back to onActivityResult, which calls
      // startWavenisService.
      final int ACTIVITY_REQUEST=2;

      startActivityForResult(
        new Intent(this,RSNR.class)
          .putExtra("title",getString(R.string.wavenis_test_reading))
          .putExtra("bRelay",true),
        ACTIVITY_REQUEST
      );
    }

    else if(view==sontexToggle)
    {
      if(sontexToggle.isChecked())
      {
        // A toggle start resets meterId to null, radioChannel to 5 and meterIndex to 0, so any
        // values from the last targeted reading are dropped.
        SontexService.meterId=null;
        SontexService.radioChannel=5;
        SontexService.meterIndex=0;

        if(!requireBackgroundLocation(false))return;

        intent=new Intent(this,SontexService.class);
        startService(intent);
      }
      else
      {
        intent=new Intent(this,SontexService.class);
        stopService(intent);
      }
    }

    else if(view==sontexReadButton)
    {
      if(!requireBackgroundLocation(false))return;

      // Request code 7 comes back to onActivityResult, which calls startSontexService.
      final int ACTIVITY_REQUEST=7;

      startActivityForResult(
        new Intent(this,RSNR.class)
          .putExtra("title",getString(R.string.sontex_test_reading))
          .putExtra("bMeterId",true),
        ACTIVITY_REQUEST
      );
    }

    else if(view==itronToggle)
    {
      if(itronToggle.isChecked())
      {
        // A toggle start clears serialNumber and sets radioType to 9 before starting.
        ItronService.serialNumber=null;
        ItronService.radioType=9;

        if(!requireBackgroundLocation(false))return;

        intent=new Intent(this,ItronService.class);
        startService(intent);
      }
      else
      {
        intent=new Intent(this,ItronService.class);
        stopService(intent);
      }
    }

    else if(view==itronReadButton)
    {
      if(!requireBackgroundLocation(false))return;

      // Request code 8 comes back to onActivityResult, which calls startItronService.
      final int ACTIVITY_REQUEST=8;

      startActivityForResult(
        new Intent(this,RSNR.class)
          .putExtra("title",getString(R.string.itron_test_reading))
          .putExtra("bMeterId",true),
        ACTIVITY_REQUEST
      );
    }

    else if(view==aquaToggle)
    {
      if(aquaToggle.isChecked())
      {
        // Here meterId becomes an empty string rather than null, and radioChannel becomes 0.
        AquaService.meterId="";
        AquaService.radioChannel=0;

        if(!requireBackgroundLocation(false))return;

        intent=new Intent(this,AquaService.class);
        startService(intent);
      }
      else
      {
        intent=new Intent(this,AquaService.class);
        stopService(intent);
      }
    }

    else if(view==aquaParaButton)
    {
      intent=new Intent(this,AquaPara.class);
      startActivity(intent);
    }

    else if(view==aquaReadButton)        //suche die RSNR
    {
      if(!requireBackgroundLocation(false))return;

      // Request code 3 comes back to onActivityResult, which calls startAquaService with rowId 0.
      final int ACTIVITY_REQUEST=3;

      startActivityForResult(
        new Intent(this,RSNR.class)
          .putExtra("title",getString(R.string.aqua_test_reading)),
        ACTIVITY_REQUEST
      );
    }
  }

  /**
   * The service is stopped first so that it starts again after the static fields below are
   * changed. rowId is stored in radioChannel.
   */
  public void startAquaService(String RSNR,int rowId)
  {
    Intent intent=new Intent(this,AquaService.class);
    stopService(intent);

    AquaService.meterId=RSNR;
    AquaService.radioChannel=rowId;

    // setText replaces what the log view shows without changing logText, so the next logged
    // message draws the full logText over this line.
    logView.setText("RSNR: "+AquaService.meterId);

    // When requireBackgroundLocation returns false, a dialog is shown and the service stays
    // stopped, because it was stopped above.
    if(requireBackgroundLocation(false))
    {
      intent=new Intent(this,AquaService.class);
      startService(intent);
    }
  }

  /**
   * Stops any running instance, stores the RSNR as serialNumber and radioType as given, and starts
   * the service again only if background location is granted.
   */
  public void startItronService(String RSNR,int radioType,int rowId)
  {
    Intent intent=new Intent(this,ItronService.class);
    stopService(intent);

    ItronService.serialNumber=RSNR;

    ItronService.radioType=radioType;

    logView.setText("RSNR: "+ItronService.serialNumber);

    if(requireBackgroundLocation(false))
    {
      intent=new Intent(this,ItronService.class);
      startService(intent);
    }
  }

  /**
   * Stops any running instance, then stores RSNR in meterId, rowId in meterIndex and radioChannel
   * as given, before the same location-gated restart.
   */
  public void startSontexService(String RSNR,int radioChannel,int rowId)
  {
    Intent intent=new Intent(this,SontexService.class);
    stopService(intent);

    SontexService.meterId=RSNR;
    SontexService.meterIndex=rowId;
    SontexService.radioChannel=radioChannel;

    logView.setText("RSNR: "+SontexService.meterId);

    if(requireBackgroundLocation(false))
    {
      intent=new Intent(this,SontexService.class);
      startService(intent);
    }
  }

  /**
   * RSNR is stored in meterId, relay in repeaterRoute and rowId in hopCount.
   */
  public void startWavenisService(String RSNR,String relay,int rowId)
  {
    Intent intent=new Intent(this,WavenisService.class);
    // Stopping first means that, once the fields are set, a new start picks them up instead of
    // reaching an instance that is already running.
    stopService(intent);

    WavenisService.meterId=RSNR;
    WavenisService.repeaterRoute=relay;
    WavenisService.hopCount=rowId;

    logView.setText("RSNR: "+WavenisService.meterId);

    if(requireBackgroundLocation(false))
    {
      intent=new Intent(this,WavenisService.class);
      startService(intent);
    }
  }
}
