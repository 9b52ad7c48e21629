/*
 * Downloads the bytes at mAddr on its own thread into an app-private file named mFilePath,
 * replacing any earlier file of that name. mSuccess becomes true only after the whole body is
 * copied and the streams are closed. Whatever the outcome, the call posts itself as msg.obj with
 * what set to mWhat, so mHandler must not be null. On failure the streams and connection are
 * closed and the error is logged.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCallImage extends Thread 
{
	static final String TAG = "HttpCallImage";
	public String		mAddr;
	public String        mFilePath;
	public Handler		mHandler;
	public int			mWhat;
	public Boolean		mSuccess;
	public Context		mContext;

	public HttpCallImage(Handler callback_handler, String addr, String filepath, int what, Context context)
	{
		mAddr = addr;
		mHandler = callback_handler;
		mWhat = what;
		mFilePath = filepath;
		mContext = context;
	}
	public void run() 
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;

		// Boxed, and null until run starts.
		mSuccess = false;

		try 
		{
			URL url = new URL(mAddr);
			conn = (HttpURLConnection)url.openConnection();

			// Copies in 8 KB chunks.
			byte[] buffer = new byte[8192];
			is = conn.getInputStream();
			// The file is opened only after the input stream is obtained, so a connection failure
			// leaves any earlier file untouched.
			fos = mContext.openFileOutput(mFilePath, Context.MODE_PRIVATE);
			while(true) 
			{
				// Returns -1 at the end of the stream; a short read writes exactly the bytes
				// received.
				int read_length = is.read(buffer);
				if (read_length < 0)
				{
					break;
				}
				fos.write(buffer, 0, read_length);
			}
			is.close();
			fos.close();	                
			conn.disconnect();
			mSuccess = true;
            Log.i(TAG, "HttpCallImage success : " + mAddr + " ==> " + mFilePath);
		}
		catch(Exception e)
		{
			// error
			e.printStackTrace();
            Log.e(TAG, "HttpCallImage fail : " + mAddr);
			// The streams and the connection are released when a read or write fails too.
			try
			{
				if (is != null) is.close();
				if (fos != null) fos.close();
			}
			catch (IOException ce)
			{
			}
			if (conn != null) conn.disconnect();
		}
		// Sent on success and on failure alike; the receiver checks mSuccess.
		Message msg = new Message();
		msg.obj = this;
		msg.what = mWhat;
		mHandler.sendMessage(msg);
	}	
}
