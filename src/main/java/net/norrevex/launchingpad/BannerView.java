/*
 * Shows a rounded-corner, horizontally paged strip of featured-app banners built from
 * ConfigData.mFeatured. The constructor nests a horizontal LinearLayout inside a
 * PageSnappedHorizontalScrollView, but banners only appear once updateList runs. updateList
 * records the banner size, rebuilds one BannerItem per featured app, sets up paging and builds the
 * clip path that dispatchDraw applies. Each BannerItem draws its version's portrait or landscape
 * image at that shared size, and on click launches the app or opens a store or web page, logging
 * an event.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BannerView extends FrameLayout {

	final static String TAG = "BannerView";
	
	PageSnappedHorizontalScrollView	mScrollView;
	LinearLayout					mBannerContainerView;
	Path							mClipPath;
	Context							mContext;
	/**
	 * Banner width and height in pixels, zero until updateList runs; every BannerItem measures and
	 * draws itself at this size.
	 */
	int								mSizeX, mSizeY;
	
	public BannerView(Context context) {
		super(context);
		mContext = context;
		mSizeX = 0;
		mSizeY = 0;		
		mScrollView = new PageSnappedHorizontalScrollView( context );
		mScrollView.setLayoutParams( new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		addView(mScrollView);
		
		mBannerContainerView = new LinearLayout( mContext );
		mBannerContainerView.setLayoutParams( new LayoutParams ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
		mBannerContainerView.setOrientation(LinearLayout.HORIZONTAL);
		mScrollView.addView(mBannerContainerView);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// mClipPath stays null until updateList gets featured data, so children draw unclipped
		// before then.
		if ( mClipPath != null ) {
			canvas.clipPath(mClipPath);
		}
		super.dispatchDraw(canvas);
		
	}	
	

	/**
	 * Returns with nothing changed when no featured data is loaded, so earlier banners and clip
	 * stay in place.
	 */
	public void updateList( RectF rectBanner ) {
		ConfigData.Featured featured = ConfigData.mFeatured;
		if (featured == null) {
			return;
		}
		
		// banner size
		mSizeX = (int) rectBanner.width();
		// The cast truncates, so a 320.7 px wide rect gives 320.
		mSizeY = (int) rectBanner.height();
		
		// Clearing first lets repeated calls replace the banners instead of appending duplicates.
		mBannerContainerView.removeAllViews();
		
		Log.i(TAG, "featured count : " + featured.refApps.size());
		mScrollView.SetupPage( featured.refApps.size(), mSizeX );
		
		for ( int i = 0; i < featured.refApps.size(); ++i ) {
			BannerItem view = new BannerItem( mContext, featured.refApps.get(i).getValidVersion() );
			view.setLayoutParams( new LayoutParams ( (int) rectBanner.width(), (int) rectBanner.height() ) );
			mBannerContainerView.addView( view );
		}
		

        // The clip covers one banner at the view's origin, so it rounds the visible window rather
        // than each scrolled item.
        RectF rect  = new RectF(0, 0, mSizeX, mSizeY);
        // Four corners, each given as an x and a y radius, all 30 px.
        float[] outerR = new float[]{ 30, 30, 30, 30, 30, 30, 30, 30 };
        mClipPath = new Path();
        mClipPath.addRoundRect(rect, outerR, Path.Direction.CW);
		
        
	}
	
	
	/**
	 * Inner class so it can read the outer view's mContext, mSizeX and mSizeY.
	 */
	public class BannerItem extends View {
		
		ConfigData.Version mVersion;
		
		BannerItem( Context context, ConfigData.Version version ) {
			super(context);
			mVersion = version;
			
	        setClickable(true);
	        setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {              
	            	// A banner for the running app's own package does nothing when clicked.
	            	if ( !ConfigData.mPackageName.equals(mVersion.bundleid) ) {
		            	if ( mVersion.installed ) {
		            		// open
		        			Intent LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mVersion.url_scheme);
		        			// Null once the package is gone or has no launcher activity.
		        			if ( LaunchIntent != null ) {
		        				mContext.startActivity(LaunchIntent);  

		        				// The play event is logged only when a launch intent was found and
		        				// started.
		        				ConfigData.LogEvent( "play", mVersion.bundleid, "banner");
		        			}
		            	} else {
		            		// open the store or web page
		    		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    		    	// mForceToWeb sends every uninstalled banner to the fixed web page
		    		    	// instead of the store link.
		    		    	if ( ConfigData.mForceToWeb ) {
		    		    		intent.setData(Uri.parse("http://portal.example"));
		    		    	} else {
		    		    		intent.setData(Uri.parse(mVersion.app_url_of_market));
			    		    }
		    		    	mContext.startActivity(intent);
			    		    ConfigData.LogEvent( "install", mVersion.bundleid, "banner");
		            	}
	            	}
	            }
	        });			
		}
		
		public void onDraw( Canvas canvas ) {
			Paint Pnt = new Paint();
			Pnt.setFilterBitmap(true);
			
			WWWBitmap refBitmap;
			// The whole bitmap is stretched to the banner size without keeping its aspect ratio.
			if ( MainView.orientation == MainView.ORIENTATION_LANDSCAPE ) {
				refBitmap = mVersion.refBannerImage_Landscape;
				canvas.drawBitmap(refBitmap.getBitmap(), 
						new Rect( 0, 0, refBitmap.getWidth(), refBitmap.getHeight() ), 
						new RectF( 0, 0, mSizeX, mSizeY ), 
						Pnt);
			} else {
				refBitmap = mVersion.refBannerImage;
				canvas.drawBitmap(refBitmap.getBitmap(), 
						new Rect( 0, 0, refBitmap.getWidth(), refBitmap.getHeight() ), 
						new RectF( 0, 0, mSizeX, mSizeY ), 
						Pnt);				
			}
		}
		@Override		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's measure specs; with a 320x100 banner it always measures
			// 320x100.
			setMeasuredDimension(mSizeX, mSizeY);
		}
	}


	public void scrollToNextPage() {
		mScrollView.scrollToNextPage();
	}
	
}
