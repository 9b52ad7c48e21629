/*
 * Hosts the Unity game and connects it to Android UI, ads, analytics and push registration. Public
 * methods such as showAd, AlertView and StartMoreGames only post a message code to handler, so the
 * view work runs on the thread that created it. Ad display depends on the "ad_hide" preference. If
 * it is missing, InitAdTask asks a server whether the device is a paid user, stores the answer and
 * may call setupAds_Uplus. The first setupAds_Uplus call opens a fullscreen ad, and
 * onActivityResult then calls it again to build the banner.
 */
package net.norrevex.ipetjames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.cauly.android.ad.AdListener;
import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.uplusad.dmpcontrol.LGUDMPAdView;

import net.norrevex.launchingpad.LaunchingPad;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements AdWhirlLayout.AdWhirlInterface, AdListener
{
	private static final String TAG = "iPetJames";
	
	private VoiceMan voice_man = null;  
	private IAPModule iap_module = null;
	
	private Activity mActivity;
	
	private ProgressDialog progress_bar;
	
	private AdWhirlLayout ad;
	private RelativeLayout cauly_ad;
	
	private LinearLayout ad_uplus_container;
	private LGUDMPAdView ad_uplus;
	
	/**
	 * True until the first setupAds_Uplus call, which clears it, so every later call builds the
	 * banner instead of the fullscreen ad.
	 */
	protected boolean uplus_fullscreen = true;
	
	/**
	 * Passed with the fullscreen ad and matched in onActivityResult to tell when that ad has
	 * closed.
	 */
	protected final int uplus_request_code = 1088;
	
	protected final String uplus_slotid_fullscreen = "YOUR_UPLUS_FULLSCREEN_SLOT_ID";
	protected final String uplus_slotid_banner = "YOUR_UPLUS_BANNER_SLOT_ID";
	
	
	// 현재 보여지고 있는 광고의 종류. -1 : 없음, 2: U+
	private int ad_type;
	/**
	 * Set only by SetPermanentelyHideAd; onResume reads it so a destroyed banner is not executed
	 * again after ads are turned off.
	 */
	protected boolean hide_ad = false;
	
	/**
	 * Carries AlertView's arguments through Message.obj to handler case 2, where the dialog
	 * buttons read them later.
	 */
	public class AlertViewData
	{
		public String title;
		public String msg;
		public String cancel_button_title; 
		public String other_button_title; 

	    public String callback_target;
	    public String callback_method;
	    public String callback_data;
	};
	
	/**
	 * Message codes: 0 show banner, 1 hide banner, 2 alert dialog, 3 show spinner, 4 dismiss
	 * spinner, 5 hide ads for good, 6 open the launching pad.
	 */
	private Handler handler = new Handler() 
    { 
      @Override 
      public void handleMessage(Message msg) 
      { 
    	  
    	switch( msg.what )
    	{
    	case 0:
    		// CheckAdHide returns 0 when the key is missing, so show and hide act unless ads were
    		// turned off; after that, both codes leave the container as SetPermanentelyHideAd left
    		// it.
    		if( CheckAdHide() != 1 )
    		{
    			if( ad_uplus_container != null )
    			{ 
    				ad_uplus_container.setVisibility(View.VISIBLE);  // 광고창을 보이게 하라.	
    			}
    		} 			
    		break;
    	case 1:
    		if( CheckAdHide() != 1 )
    		{
    			if( ad_uplus_container != null )
    			{
    				ad_uplus_container.setVisibility(View.GONE);  // 광고창을 숨기게 하라.
    			}
    		}
    		break;
    	case 2:
    		{
    			AlertViewData d = (AlertViewData)msg.obj;
    			new AlertDialog.Builder(MainActivity.this)
        		.setTitle(d.title)
        		.setMessage(d.msg)
        		.setPositiveButton(d.other_button_title, new DialogInterface.OnClickListener(){
        			public void onClick(DialogInterface dialog, int whichButton){
        				// callback_data is pasted in unquoted, so it must already be JSON text;
        				// for example callback_data "5" gives {"result":"other","user_data":5}.
        				String data = "{\"result\":\"other\",\"user_data\":" + d.callback_data +"}";  // 유니티 측에 전달할 JSON 데이터.
        				UnityPlayer.UnitySendMessage( d.callback_target, d.callback_method, data );  // 유니티로 전달된 데이터를 보내준다.
        				dialog.dismiss();
        			}
         	   })
         	   .setNegativeButton(d.cancel_button_title, new DialogInterface.OnClickListener(){
         	 	 	public void onClick(DialogInterface dialog, int whichButton){
         	 	 	String data = "{\"result\":\"cancel\",\"user_data\":" + d.callback_data +"}";// 유니티 측에 전달할 JSON 데이터.
     				UnityPlayer.UnitySendMessage( d.callback_target, d.callback_method, data );  // 유니티로 전달된 데이터를 보내준다.
     				dialog.dismiss();
         	 	 	}
         	   })
         	   .show();    		
    		}
    		break;
    	case 3:
    		{
    			// progress_bar is built in onCreate and cannot be cancelled by the user, so only
    			// code 4 closes it.
    			progress_bar.show();    			
    		}
    		break;
    	case 4:
    		{
    			progress_bar.dismiss();    			
    		}
    		break;
    	case 5:
    		SetPermanentelyHideAd();
    		break;
    	case 6:
    		LaunchingPad.Show();
    		break;
    	}
    	
      } 
    }; 

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mActivity = this;
		
		// Runs after super.onCreate, so any banner that setupAds_Uplus adds with addContentView
		// sits on top of the content already set.
		InitAd();

		progress_bar = new ProgressDialog(this);
		progress_bar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress_bar.setCancelable(false);
		progress_bar.setMessage("Waiting..");
		
		// Android 플러그인 초기화.
		
		voice_man = new VoiceMan();
		voice_man.Create();		
				
		iap_module = new IAPModule();
		iap_module.Create("james", this);
		
		InitC2DM();
		
		
		
		// The launching pad reports back through DSLPHandler, which turns code 0 into a
		// Stop_Moregames message to Unity.
		LaunchingPad.Initialize(mActivity, new DSLPHandler());
	}

	@Override
	public void onStart() {
	  super.onStart();
	 
	  // Paired with onEndSession in onStop, so a session spans each visible period of the
	  // activity.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	  Log.i(TAG, "onStart");
	  
	}

	@Override
	public void onStop() {
	  super.onStop();
	 
	  FlurryAgent.onEndSession(this);
	  
	  Log.i(TAG, "onStop");	  
	  
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.i(TAG, "onRestart");
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume");
		
		// onPause destroys the banner each time; this restarts it only if it was destroyed and ads
		// have not been turned off.
		if( null != ad_uplus && true == ad_uplus.isDestroyed() && !hide_ad )
		{
			ad_uplus.execute();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.i(TAG, "onPause");
		
		if( null != ad_uplus )
		{
			ad_uplus.destroy();
		}
	}

	
	@Override
	public void onDestroy()
	{
		if( null != voice_man )
		{
			voice_man.Release();
			voice_man = null;			
		}
		
		if( null != iap_module )
		{
			iap_module.Release();
			iap_module = null;
		}
		
		LaunchingPad.Uninitialize();
		
		if( this.isFinishing() )
		{
			if( null != ad_uplus )
			{
				ad_uplus.destroy();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		LaunchingPad.onConfigurationChanged(newConfig);
	}	
	
	/**
	 * Works in two phases keyed on uplus_fullscreen. The first call launches the fullscreen image
	 * with uplus_request_code, and a later call builds a horizontal LinearLayout holding the
	 * banner and adds it over the current content.
	 */
	public void setupAds_Uplus() 
	{
		if(true == uplus_fullscreen)   // Fullscreen 광고를 표시한다.
		{			
			LGUDMPAdView.fullscreenImage(this, uplus_request_code, uplus_slotid_fullscreen, false, null);
			
			uplus_fullscreen = false;
		}
		else
		{
			// Layout 작성.
			ad_uplus = new LGUDMPAdView(this);
			ad_uplus.setSlotID(uplus_slotid_banner);
			ad_uplus.setHouseAD(false);	
			ad_uplus.setBackgroundColor(Color.BLUE); 
			ad_uplus.setTextColor(Color.WHITE);			
			ad_uplus.setVisibility(View.VISIBLE);
	
			
			
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	       
			// Sizes are in dp and are scaled to pixels below; at density 1.5 the banner is 480 by
			// 75 px, and the int cast drops any fraction.
			int adWidth 	= 320;
			int adHeight 	= 50;
			final float scale = getResources().getDisplayMetrics().density;
			adWidth 	= (int) (adWidth * scale);
			adHeight 	= (int) (adHeight * scale);
	
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// 광고 가운데에 붙이기.
			p.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Centering comes from this gravity on the LinearLayout that holds the banner.
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
			layout.addView(ad_uplus, new ViewGroup.LayoutParams(adWidth, adHeight));	 
			
			// Kept so handler codes 0 and 1 and SetPermanentelyHideAd can change the banner's
			// visibility later.
			ad_uplus_container = layout;
			ad_type = 2;
			ad_uplus.execute();
		}
	}	
	
	@Override
	public void adWhirlGeneric()
	{
		// The AdWhirl callback only logs and does no ad work.
		Log.e("AdWhirl SDK", "In adWhirlGeneric()");
	}	
	  
    // 광고수신 실패시 호출.
	public void onFailedToReceiveAd(boolean paramBoolean)
	{
		Log.e("CaulyAd", "onFailedToReceiveAd");
	}
	
    //광고수신 성공시 호출.
	public void onReceiveAd()
	{
		Log.i("CaulyAd", "onReceiveAd");
	}
	
	public void showAd()
	{
		handler.sendEmptyMessage( 0 );
	}
	public void hideAd()
	{
		handler.sendEmptyMessage( 1 );
	}	
	
	public void hideAdPermanentely()
	{
		handler.sendEmptyMessage( 5 );	
	}
	
	/**
	 * Returns at once. The user's choice reaches Unity later, when handler case 2's dialog sends
	 * callback_method to callback_target with a result of "other" or "cancel".
	 */
	public void AlertView(String title, String msg, String cancel_button_title, String other_button_title, String callback_target, String callback_method, String callback_data )
	{   	
    	Message hmsg = new Message();
    	hmsg.what = 2; // AlertView
    	
    	AlertViewData d = new AlertViewData();
    	d.title = title;
    	d.msg = msg;
    	d.cancel_button_title = cancel_button_title;
    	d.other_button_title = other_button_title;
    	d.callback_target = callback_target;
    	d.callback_method = callback_method;
    	d.callback_data = callback_data;
    	
    	hmsg.obj = d;
    	
    	handler.sendMessage( hmsg );		
	}
	
	public void ShowActivityIndicator()
	{
		handler.sendEmptyMessage(3);
	}
	public void HideActivityIndicator()
	{
		handler.sendEmptyMessage(4);		
	}
	
    /**
     * param must not be null. An empty string logs the bare event. Otherwise param must be a JSON
     * object whose values are all read with getString, so {"item":"bone","count":2} becomes the
     * map item=bone, count=2. Invalid JSON is caught, and then no event is logged.
     */
    public void LogAnalyticsEvent( String ev, String param )
    {
    	Log.i(TAG, "event:" + ev + " param:" + param);
    	// param data parsing
    	if( param.length() > 0 )
    	{
			try 
			{			
		      	JSONObject j = new JSONObject(param); 
		      
		      	Map<String, String> dic = new HashMap<String, String>();
		      	      	
		      	Iterator<String> it = j.keys();
		      	while( it.hasNext() )
		      	{
		      		String key = it.next();
		      		String value = j.getString(key);
		      		   		
		      		Log.i(TAG, "event param : key(" + key + ") value (" + value + ")");
		      		
		      		dic.put(key, value);
		      	}
		      	
		      	FlurryAgent.logEvent( ev, dic );
			}
			catch( JSONException e )
			{
				
			}
    	}
    	else
    	{
    		FlurryAgent.logEvent( ev );
    	}
    }
	
    public void InitC2DM()
    {
		final NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any shown notification with id 1 before asking for a fresh registration.
		mNotificationManager.cancel(1);
    	
    	  // Register C2DM
    	  Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
    	  registrationIntent.setPackage("com.google.android.gsf");  // a service intent must be explicit

    	  // The broadcast PendingIntent identifies this app to the registration service; "sender"
    	  // names the account that pushes are sent from.
    	  registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
    	  registrationIntent.putExtra("sender", "push-sender@mail.example");

    	  startService(registrationIntent);
	  
    }
    
	/**
	 * Delegates to C2dm_BroadcastReceiver.RegisterC2DM and turns its boolean into 1 or 0 for
	 * callers that expect an int.
	 */
	public int TryToRegisterAPNS( String url, String udid )
	{
		if( true == C2dm_BroadcastReceiver.RegisterC2DM( url, udid ) )
		{
			return 1;
		}
		
		return 0;		
	}
	
	/**
	 * The "ad_hide" states are: 1 means set up no ads; missing (read as -1) means ask the server;
	 * any other value means go straight to setupAds_Uplus.
	 */
	public void InitAd()
	{
		ad_type = -1;
		
		SharedPreferences preferences = getSharedPreferences("james", Activity.MODE_PRIVATE);
		int ad_hide = preferences.getInt("ad_hide", -1);  // -1로 초기화.
		
		Log.i( TAG, "ad_hide : " + Integer.toString(ad_hide));
		
		if( ad_hide == 1 )
		{
			
		}
		else if( ad_hide == -1 )
		{
			// -1 일때에만 Paid user 인지 체크를 한다.
			TelephonyManager tm = (TelephonyManager)getSystemService(Activity.TELEPHONY_SERVICE);    
			String device_id = tm.getDeviceId();
			
			URL url = null;
			try
			{
				url = new URL("http://games.app-server.example/ipet_james/IsPaidUser?id="+device_id+"&platform=android");
			} 
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
				
			// The URL built here only decides the branch; if it cannot be formed, ads are set up
			// now without a server check.
			if( null != url )
			{
				new  InitAdTask().execute(url);
			}
	 		else
			{
				setupAds_Uplus();
			}
			
		}
		else
		{
			setupAds_Uplus();
		}
	}	
	
	/**
	 * Unlike InitAd, this reads a missing key as 0, so an unchecked device counts as not hidden.
	 */
	public int CheckAdHide()
	{
		SharedPreferences preferences = getSharedPreferences("james", Activity.MODE_PRIVATE);
		return preferences.getInt("ad_hide", 0);
	}	
	
	public void SetPermanentelyHideAd()
    {
    	SharedPreferences preferences = getSharedPreferences("james", Activity.MODE_PRIVATE);
    	
        Editor editor = preferences.edit();
        editor.putInt("ad_hide", 1);
        // commit writes synchronously, so the value is stored before the banner is hidden below.
        editor.commit();
            
        // 끝났으니 광고 지우기. hideAd() would no longer hide it once ad_hide is 1.
        if( ad_uplus_container != null )
        {
            ad_uplus_container.setVisibility(View.GONE);
        }
        hide_ad = true;
    }
	
    public void StartMoreGames()
    {
    	handler.sendEmptyMessage(6);
    }
    
    /**
     * Only code 0 is handled; other codes from the launching pad are ignored.
     */
    public class DSLPHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg) 
	    { 		
	    	if( 0 == msg.what )
	    	{
	    		UnityPlayer.UnitySendMessage( "james", "Stop_Moregames", "" );
	    	}
	    }
    };
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes are ignored. Because uplus_fullscreen is already false here, this
		// call builds the banner.
		if( uplus_request_code == requestCode )  // 풀스크린 광고가 끝나면 배너 광고를 띄운다.
		{
			Log.i(TAG, "onActivityResult");

			setupAds_Uplus();	
		}
	}	
	
    /**
     * Returns 1 when the server's "result" is "success", 0 for any other result, and -1 when the
     * request fails, the status is not 200, or the body is not valid JSON with a "result" key.
     */
    private class InitAdTask extends AsyncTask<URL, Integer, Long> 
    {
    	protected Long doInBackground(URL... params) 
		{
			long ret = -1;
			HttpURLConnection http = null;
			
        	// The device id is read again here rather than taken from params.
        	TelephonyManager tm = (TelephonyManager)getSystemService(Activity.TELEPHONY_SERVICE);
        	String device_id = tm.getDeviceId();
        	
        	try
        	{
	    		URL url = new URL("http://games.app-server.example/ipet_james/IsPaidUser?id="+device_id+"&platform=android");
	    		
	    		Log.i( TAG, url.getHost() );
	    		
	    		http = (HttpURLConnection)url.openConnection();
				Log.i( TAG, "openConnection" );
	    		
				http.setConnectTimeout(5000);	// 5초만에 응답 안오면 접속을 끊어라.
				http.setUseCaches(false);
				
	    		if( 200 == http.getResponseCode() )
	    		{
	    		  BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
  			   	  StringBuffer buffer = new StringBuffer();
  			   
  			   	  Log.i( TAG, "InputStream" );
  			   	  
				  // Reads one char at a time until end of stream, decoding with the platform
				  // default charset.
				  while (true) 
				  {
				      int ch = in.read();
				      if (ch==-1)
				      {
				          break;
				      }
				      else
					  {
						  buffer.append((char)ch);
					  }
				  }			   
				  
  			   	  Log.i( TAG, buffer.toString() );
				  
				  JSONObject result;
				  try
				  {
					result = new JSONObject(buffer.toString());
					// A missing "result" key throws JSONException, which is swallowed, so ret
					// stays -1.
					if (result.getString("result").compareTo("success") == 0)
					{
						ret = 1;
					}
					else
					{
					  	ret = 0;
					}
				  }
				  catch ( JSONException e ) 
				  {
				  }				  
	    		}
	    		else
	    		{
	    			http.disconnect();
	    		}
			} 
        	catch (MalformedURLException e)
			{
				e.printStackTrace();
			} 
        	catch (IOException e)
			{
				e.printStackTrace();
			} 
        	finally
        	{
        		// Closes the connection and its stream on every path.
        		if( null != http )
        		{
        			http.disconnect();
        		}
        	}
        	
        	Log.i( TAG, "doInBackground " + Long.toString(ret) );
        	
        	return ret;
		}
    	
		protected void onProgressUpdate(Integer... progress) 
		{

		}
    	
    	/**
    	 * Runs on the main thread. A result of 1 stores ad_hide=1 and sets up no ads. A result of
    	 * 0 stores 0, so the next launch skips the check. A result of -1 stores nothing, so the
    	 * next launch checks again. Both 0 and -1 set up ads now.
    	 */
    	protected void onPostExecute(Long result) 
		{
			Log.i( TAG, "onPostExecute " + Long.toString(result) );
			
			if( 1 == result )
			{
				// Paid user. Ad 안보여야 한다.
				Log.i( TAG, "check paid user success" );
				
				SharedPreferences preferences = getSharedPreferences("james", Activity.MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putInt("ad_hide", 1);
				editor.commit();
			}
			else if( 0 == result )
			{
				// check 실패시 다음 비교를 위해 ad_hide 를 0으로 명시적으로 초기화.
				SharedPreferences preferences = getSharedPreferences("james", Activity.MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putInt("ad_hide", 0);
				editor.commit();
			}			
			
			if( 1 != result )
			{
				setupAds_Uplus();
			}
		}
    }
}
