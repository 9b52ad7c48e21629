/*
 * Runs one HTTP request on its own thread and reads the whole response body as text into mResult.
 * mSuccess becomes true only for a 200 response whose body was fully read. Whatever the outcome,
 * the call posts itself as msg.obj, with what set to mWhat, to the handler when one was given.
 * Subclasses override send to write a request body before the response code is read.
 */
package net.norrevex.launchingpad;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCall extends Thread
{
	public String		mAddr;
	public Handler		mHandler;
	public int			mWhat;
	public String		mResult;
	/**
	 * Boxed, and null until run starts.
	 */
	public Boolean		mSuccess;

	public HttpCall(Handler callback_handler, String addr, int what)
	{
		mAddr = addr;
		mHandler = callback_handler;
		mWhat = what;
	}
	public void run() 
	{
		HttpURLConnection conn = null;
		BufferedReader br;
		StringBuilder html;

		int c;

		html = new StringBuilder();

		mSuccess = false;

		try 
		{
			URL url = new URL(mAddr);
			conn = (HttpURLConnection)url.openConnection();
			if (conn != null) 
			{
				// Two-second connect timeout; reads have no timeout set.
				conn.setConnectTimeout(2000);
				conn.setUseCaches(false);
				// Must come before getResponseCode, since a request body can no longer be written
				// once the response is read.
				send(conn);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					// Decodes with the platform's default charset.
					br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					while (true)
					{
						c = br.read();
						if (c == -1)
						{
							break; 
						}
						html.append((char)c);
					}
					br.close();
					mResult = html.toString();
					mSuccess = true;
				}
				conn.disconnect();
			}
		}
		catch(Exception e)
		{
			// error
			e.printStackTrace();
		}
		finally
		{
			// Closes the connection and its stream when a read fails too.
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		// A null handler means the outcome is never reported, as with LogEvent.
		if (mHandler != null) 
		{
			// The handler reads mResult and mSuccess on its own thread after this thread has
			// written them.
			Message msg = new Message();
			msg.obj = this;
			msg.what = mWhat;
			mHandler.sendMessage(msg);
		}
	}	

	// Nothing to send for a GET; HttpCallPost writes its form body here.
	protected void send(HttpURLConnection conn) throws IOException
	{
	}
}
