/*
 * Holds a bitmap for a URL, showing a placeholder until a copy cached in app-private storage
 * decodes. Create tries that file first; otherwise it starts an HttpCallImage for the same file
 * name, whose message makes the handler retry the disk load.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.util.List;

public class WWWBitmap 
{
	static final String TAG = "WWWBitmap";
	Context mContext;
	Bitmap bmBitmap;
	String mURL;
	
	/**
	 * Runs on the thread that created this object; msg.obj must be the HttpCallImage, and on
	 * mSuccess the saved file is re-read to replace the placeholder.
	 */
	Handler mWWWHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			HttpCallImage call = (HttpCallImage)msg.obj;
			if (call.mSuccess)
			{
				if (!LoadFromDisk())
				{
					Log.e(TAG, "download completed.. but load fail : " + mURL + " -> " + MakeFilename(mURL));
				}
			}
		}
		
	};
	
	public void Create(Context context, String URL, Bitmap bm_place_holder)
	{
		mContext = context;
		bmBitmap = bm_place_holder;
		mURL = URL;
		// Until a load succeeds, getBitmap returns the placeholder.
		if (!LoadFromDisk())
		{
			LoadFromWWW();
		}
	}
	
	public Bitmap getBitmap()
	{
		return bmBitmap;
	}
	
	public boolean LoadFromDisk()
	{
		String file_name = MakeFilename(mURL);
		
		// Any exception, such as a missing file, is swallowed, leaving success false and the
		// current bitmap unchanged.
		boolean success = false;
		try
		{
			FileInputStream fis = mContext.openFileInput(file_name);
			if (fis != null)
			{
				Bitmap bm = BitmapFactory.decodeStream(fis);
				if (bm != null)
				{
					bmBitmap = bm;
					success = true;
					Log.i(TAG, "load image success : " + file_name);
				}
			}
			
			fis.close();
		}
		catch (Exception e) 
		{
		}
		
		return success;
	}
	
	public void LoadFromWWW()
	{
		String file_name = MakeFilename(mURL);
		
		HttpCallImage call = new HttpCallImage(mWWWHandler, mURL, file_name, 0, mContext);
		call.start();
	}
	
	// Joins the URL's path segments with "_" to form a local file name
	private String MakeFilename(String URL)
	{
		Uri uri = Uri.parse(URL);
		List<String> segs = uri.getPathSegments();
		
		String file_name = new String();
		for (int i=0; i<segs.size() - 1; i++)
		{
			file_name += segs.get(i);
			file_name += "_";
		}
		file_name += uri.getLastPathSegment();
		
		return file_name;
	}
	
	public int getWidth()
	{
		return bmBitmap.getWidth();
	}
	
	public int getHeight()
	{
		return bmBitmap.getHeight();
	}
}
