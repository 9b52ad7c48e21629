/*
 * Keeps static, process-wide caches of bitmaps decoded from assets and of WWWBitmap objects
 * fetched from the web. Create must run first: it stores the asset manager, base URL and context
 * and makes both maps. SetPlaceHolder then loads the placeholder images through the asset cache.
 * Each cache is keyed by the path string, so repeated requests for a path share one object.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

public class BitmapManager {

	final static String TAG = "BitmapManager";
	
	public static HashMap<String, Bitmap> dicAssetBitmap;
	public static HashMap<String, WWWBitmap> dicWWWBitmap;
	
	public static AssetManager mAssetManager;
	public static String mBaseURL;
	
	public static Bitmap mBannerPlaceHolder, mIconPlaceHolder;
	public static Bitmap mBannerPlaceHolder_Landscape;
	
	public static Context mContext;
	
	public static void Create ( Context context, AssetManager assetManager, String baseURL ) {
		mAssetManager = assetManager;
		mBaseURL = baseURL;
		mContext = context;
		dicAssetBitmap = new HashMap<String, Bitmap>();
		dicWWWBitmap = new HashMap<String, WWWBitmap>();
	}
	
	public static void SetPlaceHolder(String sharedBanner, String sharedBanner_landscape, String sharedIcon) {
		mBannerPlaceHolder = GetAssetBitmap( sharedBanner );
		mIconPlaceHolder = GetAssetBitmap( sharedIcon );
		mBannerPlaceHolder_Landscape = GetAssetBitmap (sharedBanner_landscape);
	}
	
	/**
	 * Failed loads are not cached, so a later call for the same path tries to decode again.
	 */
	public static Bitmap GetAssetBitmap( String Path ) {
		Bitmap bmp = dicAssetBitmap.get( Path );
		if ( bmp == null ) {
			bmp = LoadAssetBitmap( Path );
			if ( bmp != null ) {
				dicAssetBitmap.put( Path, bmp );
			} else {
				Log.e( TAG, "LoadAssetBitmap fail : " + Path );
			}
		}
		return bmp;
	}
	
	/**
	 * The placeholder only matters on a path's first request; later calls return the cached object
	 * whatever placeholder they pass.
	 */
	public static WWWBitmap GetWWWBitmap( String Path, Bitmap PlaceHolder ) {
		
		WWWBitmap bmp = dicWWWBitmap.get( Path );
		if ( bmp == null ) {
			bmp = new WWWBitmap();
			// The URL is plain concatenation, so mBaseURL must end with any separator the path
			// needs.
			bmp.Create( mContext, mBaseURL + Path, PlaceHolder );
			dicWWWBitmap.put( Path, bmp );
		}
		return bmp;
	}
	
	
	/**
	 * Any exception from opening or reading the asset leaves bmp null, and BitmapFactory returns
	 * null for undecodable data.
	 */
	private static Bitmap LoadAssetBitmap( String Path ) {		
		Bitmap bmp = null;
		try {
	        InputStream is = mAssetManager.open(Path);
	        bmp = BitmapFactory.decodeStream(is);
	        is.close();
		} catch (Exception ex) {
			// missing or unreadable asset: the caller gets null
	    }
		return bmp;
	}
	
}
