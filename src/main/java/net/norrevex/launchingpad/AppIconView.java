/*
 * Builds one launcher tile for an app entry from the version returned by getValidVersion: a
 * rounded, shadowed icon, a single-line name, an optional badge, and a click action. The
 * constructor picks the layout once from MainView.orientation, and later orientation changes do
 * not rebuild the tile. Both click paths share one rule set: they do nothing when the version's
 * bundleid equals ConfigData.mPackageName. Otherwise they launch an installed package or open an
 * install page, and log the matching event. The inner IconView reads the outer tile's mVersion and
 * mIconSizeX, so it depends on the constructor having set them.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Tile for one app entry. In landscape, the icon sits at the left with
 * the name and a play/install button to its right. Otherwise the icon is centred at the bottom and
 * the whole tile is clickable.
 */
public class AppIconView extends RelativeLayout
{
    static final String TAG = "AppIconView";

    Context mContext;
    
    ConfigData.App mApp;
    ConfigData.Version mVersion;
    
    int mSizeX, mSizeY;
    int mIconSizeX, mIconSizeY;
    
    public AppIconView (Context context, ConfigData.App app,
		int SizeX, int SizeY)
    {
        super (context);
        
        mApp = app;
        // Every child view, the badge choice and both click handlers read this one version rather
        // than the app object.
        mVersion = app.getValidVersion ();
        mContext = context;
        mSizeX = SizeX;
        mSizeY = SizeY;
        
        // The icon box is a fixed 114x114 px whatever the tile size; IconView draws into the
        // 106x106 area left after its 8 px inset.
        mIconSizeX = 114;
        mIconSizeY = 114;
        
        //
        // Portrait & Landscape has different logic
        // First case is for Landscape, Second case is for Portrait
        //
        switch (MainView.orientation)
        {
        	case MainView.ORIENTATION_LANDSCAPE:
        	{
        		IconView icon_view = new IconView(context);
		        RelativeLayout.LayoutParams icon_layout =
		         	new RelativeLayout.LayoutParams(mIconSizeX, mIconSizeY);
		        icon_layout.addRule (ALIGN_PARENT_LEFT);
		        icon_layout.addRule (ALIGN_PARENT_TOP);
		        icon_layout.setMargins (20, 20, 0, 0);
		        
		        icon_view.setLayoutParams (icon_layout);
		        addView (icon_view);
		        
		        // Name width is the tile width minus the icon and a 2 px gap, e.g. a 400 px tile
		        // gives 400 - 114 - 2 = 284. The height is half the icon image's height.
		        int name_width = mSizeX - mIconSizeX - 2;
		        int name_height = mVersion.refIconImage.getHeight () / 2;
		        
		        TextView name = new TextView(context);
				RelativeLayout.LayoutParams name_layout =
				new RelativeLayout.LayoutParams(name_width, name_height);
				name_layout.addRule (ALIGN_PARENT_LEFT);
				name_layout.addRule (ALIGN_PARENT_TOP);
				// Left margin 114 + 20 + 2 = 136 puts the name past the icon's 20 px margin and
				// the 2 px gap; 36 px from the top.
				name_layout.setMargins (mIconSizeX + 20 + 2, 36, 0, 0);
				
				name.setLayoutParams(name_layout);
				name.setTransformationMethod(SingleLineTransformationMethod
						.getInstance());
				name.setText(mVersion.version_name);
				name.setSingleLine();
				name.setShadowLayer(2, 2, 1.2f, 0xFF000000);
				name.setTextColor(0xffffffff);
				name.setTextSize(14);
				addView(name);

				ImageButton button = new ImageButton(context);
		        Bitmap bm;
		        
		        // The installed flag picks the image, and that bitmap's size also sets the
		        // button's layout size below.
		        if (mVersion.installed == true)
		        {
		        	bm = BitmapManager.GetAssetBitmap ("DSLP/button_play_android.png");
		        }
		        else
		        {
		        	bm = BitmapManager.GetAssetBitmap ("DSLP/button_install_android.png");
		        }
		        
		        button.setImageBitmap (bm);
		        button.setBackgroundDrawable(null);
		        button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Tiles whose bundleid equals ConfigData.mPackageName ignore clicks, so no
						// launch, store page or event happens for them.
						if( !ConfigData.mPackageName.equals( mVersion.bundleid ) ) {
							if( mVersion.installed == true ) {
								// The launch lookup uses url_scheme as the package name, while the
								// logged event carries bundleid.
								Intent LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage( mVersion.url_scheme );
								// Null once the package is gone or has no launcher activity.
								if( LaunchIntent != null ) {
									mContext.startActivity(LaunchIntent);
									ConfigData.LogEvent( "play", mVersion.bundleid, "grid" );
								}
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// With mForceToWeb set, every install click opens the fixed web
								// address instead of the version's market URL.
								if( ConfigData.mForceToWeb == true ) {
									intent.setData(Uri.parse( "http://apps.example" ) );
								} else {
									intent.setData(Uri.parse( mVersion.app_url_of_market ) );
								}
								mContext.startActivity(intent);				
								ConfigData.LogEvent( "install", mVersion.bundleid, "grid" );
							}
						}
					}
				});        

				RelativeLayout.LayoutParams button_layout =
				new RelativeLayout.LayoutParams(bm.getWidth(), bm.getHeight());
				button_layout.addRule (ALIGN_PARENT_LEFT);
				button_layout.addRule (ALIGN_PARENT_TOP);
				// The button lines up with the name's left edge, 78 px down, so it sits under the
				// name row.
				button_layout.setMargins (mIconSizeX + 20 + 2, 78, 0, 0);
				
				button.setLayoutParams(button_layout);
				addView (button);
				
				Bitmap bmBadge = null;
				
				// A null badge or any value other than exactly "hot" or "new" leaves bmBadge null
				// and adds no badge view.
				if( mVersion.badge != null )
				{
					// Only "hot" and "new" show a badge. In landscape it sits at the tile's
					// top-left corner, over the icon's margin.
					if( mVersion.badge.compareTo( "hot" ) == 0 )
					{
						bmBadge = BitmapManager.GetAssetBitmap ("DSLP/badge_hot@2x.png");
					}
					else if( mVersion.badge.compareTo( "new" ) == 0 )
					{
						bmBadge = BitmapManager.GetAssetBitmap ("DSLP/badge_new@2x.png");
					}		        	
				}
				
				if( bmBadge != null )
				{
					ImageView viewBadge = new ImageView( context );
					viewBadge.setImageBitmap( bmBadge );
					
					RelativeLayout.LayoutParams badge_layout =
					new RelativeLayout.LayoutParams(bmBadge.getWidth(), bmBadge.getHeight());
					badge_layout.addRule (ALIGN_PARENT_LEFT);
					badge_layout.addRule (ALIGN_PARENT_TOP);
					badge_layout.setMargins (0, 0, 0, 0);
					viewBadge.setLayoutParams( badge_layout );
					
					addView( viewBadge );
				}        
				break;
        	}
        	
        	//Portrait
        	default:
        	{
        		IconView icon_view = new IconView(context);
		        RelativeLayout.LayoutParams icon_layout =
		         	new RelativeLayout.LayoutParams(mIconSizeX, mIconSizeY);
		        icon_layout.addRule (CENTER_HORIZONTAL);
		        icon_layout.addRule (ALIGN_PARENT_BOTTOM);
		        icon_layout.setMargins (0, 0, 0, 30);
		        
		        icon_view.setLayoutParams (icon_layout);
		        addView (icon_view);
		        
		        TextView name = new TextView(context);
				RelativeLayout.LayoutParams name_layout =
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				name_layout.addRule(CENTER_HORIZONTAL);
				name_layout.addRule(ALIGN_PARENT_BOTTOM);
				
				name.setLayoutParams(name_layout);
				name.setTransformationMethod(SingleLineTransformationMethod
						.getInstance());
				name.setText(mVersion.version_name);
				name.setSingleLine();
				name.setShadowLayer(2, 2, 1.2f, 0xFF000000);
				name.setTextColor(0xffffffff);
				addView(name);
				Bitmap bmBadge = null;
				if( mVersion.badge != null ) {
					if( mVersion.badge.compareTo( "hot" ) == 0 ) {
						bmBadge = BitmapManager.GetAssetBitmap ("DSLP/badge_hot@2x.png");
					}
					else if( mVersion.badge.compareTo( "new" ) == 0 ) {
						bmBadge = BitmapManager.GetAssetBitmap ("DSLP/badge_new@2x.png");
					}
				}
				
				if (bmBadge != null ) {
					ImageView viewBadge = new ImageView( context );
					viewBadge.setImageBitmap( bmBadge );
					
					RelativeLayout.LayoutParams badge_layout =
						new RelativeLayout.LayoutParams(bmBadge.getWidth(), bmBadge.getHeight());
					
					badge_layout.addRule( ALIGN_PARENT_LEFT );
					badge_layout.addRule( ALIGN_PARENT_BOTTOM );
					
					// Centres the badge 5 px right of the icon's right edge and 5 px below its top
					// edge. Example: mSizeX 200 and a 40x40 badge give a left margin of 100 + 57 -
					// 20 + 5 = 142, so the badge centre is at 162, and the icon's right edge is at
					// 157. The bottom margin is 30 + 114 - 20 - 5 = 119, so the badge centre is
					// 139 up, and the icon's top edge is 144 up.
					badge_layout.setMargins (mSizeX / 2 + mIconSizeX / 2 - bmBadge.getWidth() / 2 + 5, 0, 0, 30 + mIconSizeY - bmBadge.getHeight() / 2 - 5);
					
					viewBadge.setLayoutParams( badge_layout );
					
					addView( viewBadge );
				}
				
				// Portrait has no button; the whole tile takes the click.
				setClickable( true );
				// This has the same launch/install logic as the landscape button's handler;
				// changes to one must be mirrored in the other.
				setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if( !ConfigData.mPackageName.equals( mVersion.bundleid ) ) {
							if( mVersion.installed == true ) {
								Intent LaunchIntent = mContext.getPackageManager().getLaunchIntentForPackage( mVersion.url_scheme );
								// Null once the package is gone or has no launcher activity.
								if( LaunchIntent != null ) {
									mContext.startActivity(LaunchIntent);
									ConfigData.LogEvent( "play", mVersion.bundleid, "grid" );
								}
							} else {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								if( ConfigData.mForceToWeb == true ) {
									intent.setData(Uri.parse( "http://apps.example" ) );
								} else {
									intent.setData(Uri.parse( mVersion.app_url_of_market ) );
								}
								mContext.startActivity(intent);				
								ConfigData.LogEvent( "install", mVersion.bundleid, "grid" );
							}
						}
					}
				});
        	}
        }
	}
    
    public class IconView extends View {
        
        Path mClipPath;
        public IconView (Context context)
        {
            super(context);
        }
        
        /**
         * The clip path is rebuilt only when changed is true. It is 8 px smaller than the view and
         * has 15 px corners.
         */
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            if (changed)
            {    // size to fill
                // The path is in view-local coordinates, so it starts at 0,0; a 114 px view gives
                // a 106x106 rect.
                RectF rect = new RectF (0, 0, right - left - 8, bottom - top - 8);
                // Eight values are x/y radius pairs for the four corners, so every corner gets a
                // 15 px circular radius.
                float[] caps = {15, 15, 15, 15, 15, 15, 15, 15};
                mClipPath = new Path ();
                mClipPath.addRoundRect (rect, caps, Path.Direction.CW);
            }
            super.onLayout (changed, left, top, right, bottom);
        }

        public void onDraw (Canvas canvas) {
            
            Paint Pnt = new Paint ();
            Bitmap bm = mVersion.refIconImage.getBitmap ();
            
            Pnt.setShadowLayer (4.0f, 2f, 2f, 0xff444444);
            Pnt.setColor (0xFF000000);
            // A filled black path is drawn first with the shadow on, giving a dark rounded backing
            // whose shadow falls 2 px down and right. This needs mClipPath, which exists only
            // after onLayout has run with changed true.
            canvas.drawPath (mClipPath, Pnt);
            
            // The shadow is cleared so the icon bitmap itself draws without one.
            Pnt.clearShadowLayer ();
            Pnt.setFilterBitmap (true);
            // The clip is set only after the backing is drawn, so the backing's shadow outside the
            // path stays visible.
            canvas.clipPath (mClipPath);
            // The whole bitmap is scaled into a square whose sides come from mIconSizeX, not the
            // view's size, so it matches the clip path only while the view is 114 px square.
            canvas.drawBitmap (bm, new Rect (0, 0, bm.getWidth (), bm.getHeight ()),
                    new RectF (0, 0, mIconSizeX - 8, mIconSizeX - 8), Pnt );
        }
    }
}
