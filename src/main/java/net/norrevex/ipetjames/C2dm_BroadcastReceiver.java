/*
 * Receives C2DM registration results and pushed messages, and offers a static entry point that
 * forwards the current registration id to the game's server. onReceive keeps the id in a static
 * field that RegisterC2DM reads, so a registration must arrive before RegisterC2DM can succeed. An
 * unregistration clears the id; an error leaves it as it was. A pushed message's "message" extra
 * becomes the text of a notification that opens MainActivity.
 */
package net.norrevex.ipetjames;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Receives Google's C2DM answers: the registration id that InitC2DM asked for, and pushed
 * messages, which are shown as notification 1.
 */
public class C2dm_BroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "C2DM";

	// Written on the main thread, read by RegisterC2DM on Unity's thread.
	private static volatile String registration_id = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if( "com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()) )
		{
			// Error is checked first, so an intent carrying both an error and an id keeps the
			// previous id.
			if( intent.getStringExtra("error") != null )
			{
				Log.e(TAG, "registration error : " + intent.getStringExtra("error"));
			}
			else if( intent.getStringExtra("unregistered") != null )
			{
				registration_id = null;
			}
			else if( intent.getStringExtra("registration_id") != null )
			{
				registration_id = intent.getStringExtra("registration_id");
				Log.i(TAG, "registration_id : " + registration_id);
			}
		}
		else if( "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()) )
		{
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
			Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id of 1, so each new push replaces the previous notification instead of
			// stacking.
			nm.notify(1, notification);
		}
	}

	/**
	 * Sends the registration to the game's server; true only when it answered 200.
	 */
	public static boolean RegisterC2DM( String url, String udid )
	{
		// Read once so an unregistration arriving mid-call cannot turn the token null after the
		// check.
		String token = registration_id;
		if( token == null )
		{
			return false;
		}

		try
		{
			// The url must not already hold a query, since "?" is appended. For example, udid "a
			// b" and token "t" give "<url>?udid=a+b&token=t&platform=android".
			URL address = new URL(url + "?udid=" + URLEncoder.encode(udid, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8") + "&platform=android");
			HttpURLConnection http = (HttpURLConnection)address.openConnection();
			// Only connecting is limited, to 5 seconds; a timeout or any other network error ends
			// in the IOException branch and returns false.
			http.setConnectTimeout(5000);
			http.setUseCaches(false);
			// getResponseCode sends the GET; any status other than 200 returns false.
			int code = http.getResponseCode();
			http.disconnect();
			return code == 200;
		}
		catch( IOException e )
		{
			Log.e(TAG, "RegisterC2DM fail : " + e);
			return false;
		}
	}
}
