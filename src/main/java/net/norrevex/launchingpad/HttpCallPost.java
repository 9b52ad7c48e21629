package net.norrevex.launchingpad;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * HttpCall that POSTs mBody as a form instead of a GET. The reply and the handler work as in
 * HttpCall, so with a null handler nothing is posted.
 */
public class HttpCallPost extends HttpCall
{
	public String		mBody;

	public HttpCallPost(Handler callback_handler, String addr, String body, int what)
	{
		super(callback_handler, addr, what);
		mBody = body;
	}

	@Override
	protected void send(HttpURLConnection conn) throws IOException
	{
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(mBody.getBytes("UTF-8"));
		os.close();
	}
}
