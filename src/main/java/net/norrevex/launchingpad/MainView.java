/*
 * Full-screen dimmed overlay holding a fixed-size centred container (800x480 in landscape, 480x800
 * in portrait) with a background image, a close button, a BannerView and a LauncherView.
 * InitLayout picks the orientation from the display and computes the banner and launcher
 * rectangles; rebuildLayout re-runs it and pushes new layout params and content into the existing
 * views. ConfigData reports finished data through mConfigEventHandler, which triggers a rebuild. A
 * Timer posts messages to mTaskHandler so that the banner advances and the config is fetched again
 * on the handler's thread instead of the timer thread.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class MainView extends RelativeLayout {
    
    static final String    TAG = "MainView";
    static final int            PROTOCOL_VERSION = 100;
    static final float          LANDSCAPE_SPACE_X = 20;
    static final float          LANDSCAPE_SPACE_Y = 60;
    static final float          PORTRAIT_SPACE_X = 20;
    static final float          PORTRAIT_SPACE_Y = 60;
    static final float          PORTRAIT_TITLE_HEIGHT = 37;
    static final float          EDGE_PADDING = 3;
    
    /**
     * Values for the static orientation field, which LauncherView.PageView also reads.
     */
    static final int            ORIENTATION_LANDSCAPE = 0;
    static final int            ORIENTATION_PORTRAIT = 1;
    
    Context                     mContext;
    RectF                       rectBanner;
    RectF                       rectLauncher;
    Timer                       mTimer;
    RelativeLayout              viewMainContainer;
    BannerView                  viewBanner;
    LauncherView                viewLauncher;
    ImageView                   viewBackground;
    ImageButton                 btnClose;
    
    Bitmap                      bmBackground;
    Bitmap                      bmClose;
    
    /**
     * These are static, so every instance shares them, and InitLayout overwrites them on each
     * call.
     */
    static float                screenWidth;
    static float                screenHeight;
    static int                  orientation;
    static Display              currentDisplay;
    
    public MainView(Context context) {
        super(context);
        
        mContext = context;
        // InitLayout must run before LoadAssetBitmaps, because orientation picks the background,
        // and before the views below, because they are sized from rectBanner and rectLauncher.
        InitLayout();
        LoadAssetBitmaps();
        
        // Alpha 200 of 255 dims whatever is behind the overlay, and being clickable lets the
        // overlay take touches that land outside its children.
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        this.setClickable(true);
        
        viewMainContainer = new RelativeLayout(context);
        // The container has a fixed logical size and is centred; it is not scaled to the real
        // display size.
        RelativeLayout.LayoutParams container_layout = new RelativeLayout.LayoutParams((int) screenWidth, (int) screenHeight);
        container_layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewMainContainer.setLayoutParams(container_layout); 
         
        this.addView(viewMainContainer);
        
        viewBackground = new ImageView(context);
        viewBackground.setImageBitmap(bmBackground);
        
        RelativeLayout.LayoutParams backgroundLayoutParams = new  RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        
        viewMainContainer.addView(viewBackground, backgroundLayoutParams);

        btnClose = new ImageButton(context);
        btnClose.setImageBitmap(bmClose);
        // Removing the default button background leaves only the close bitmap visible.
        btnClose.setBackgroundDrawable(null);
        btnClose.setOnClickListener(CloseBtnClickListener);
        
        RelativeLayout.LayoutParams btnCloseLayoutParams = new  RelativeLayout.LayoutParams(
                bmClose.getWidth(), bmClose.getHeight());
        btnCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btnCloseLayoutParams.setMargins(0, 10, 10, 0);

        viewMainContainer.addView(btnClose, btnCloseLayoutParams);
        
        viewBanner = new BannerView(context);
        RelativeLayout.LayoutParams viewBannerLayoutParams = new  RelativeLayout.LayoutParams((int) rectBanner.width(), (int) rectBanner.height());
        viewBannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        viewBannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewBannerLayoutParams.setMargins(0,(int) rectBanner.top,0,0);

        viewMainContainer.addView(viewBanner, viewBannerLayoutParams);
        
        viewLauncher = new LauncherView(context, rectLauncher);
        RelativeLayout.LayoutParams viewLauncherLayoutParams = new  RelativeLayout.LayoutParams((int) rectLauncher.width(), (int) rectLauncher.height());
        viewLauncherLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        viewLauncherLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        viewLauncherLayoutParams.setMargins(0,(int) rectLauncher.top,0,0);

        viewMainContainer.addView(viewLauncher, viewLauncherLayoutParams);
        
        // When the config data is ready, a message to this handler causes rebuildLayout.
        ConfigData.StartBuildData(mConfigEventHandler);
        
        mTimer = new Timer();
        // The banner first advances after 1 s, then every 4 s. The config refresh first runs after
        // 10 s, then every 7,200,000 ms, which is 2 hours.
        mTimer.schedule(new TaskBanner(), 1000, 4000);
        mTimer.schedule(new TaskConfigData(), 10000, 7200000);
    }
    
    /**
     * Any message, whatever its what value, triggers a full rebuild.
     */
    Handler mConfigEventHandler = new Handler() {
        public void handleMessage(Message msg) {
            rebuildLayout();
        }
    };
    
    /**
     * Stops both timer tasks; a cancelled java.util.Timer cannot schedule new tasks.
     */
    public void Release() {
        mTimer.cancel();
    }
    
    /**
     * Does nothing until ConfigData.mConfigDataValid is true. Otherwise it re-reads the display,
     * so an orientation change swaps the rectangles and background, then applies fresh layout
     * params and refills the banner and launcher with the new sizes.
     */
    public void rebuildLayout() {
        if ( ConfigData.mConfigDataValid ) {
            InitLayout();
            LoadAssetBitmaps();
            
            RelativeLayout.LayoutParams container_layout = new RelativeLayout.LayoutParams((int) screenWidth, (int) screenHeight);
            container_layout.addRule(RelativeLayout.CENTER_IN_PARENT);
            viewMainContainer.setLayoutParams(container_layout);
            
            viewBackground.setImageBitmap(bmBackground);

            RelativeLayout.LayoutParams viewBannerLayoutParams = new  RelativeLayout.LayoutParams((int) rectBanner.width(), (int) rectBanner.height());
            viewBannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            viewBannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            viewBannerLayoutParams.setMargins(0,(int) rectBanner.top,0,0);
            
            viewBanner.setLayoutParams(viewBannerLayoutParams);

            RelativeLayout.LayoutParams viewLauncherLayoutParams = new  RelativeLayout.LayoutParams((int) rectLauncher.width(), (int) rectLauncher.height());           
            viewLauncherLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            viewLauncherLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            viewLauncherLayoutParams.setMargins(0,(int) rectLauncher.top,0,0);

            viewLauncher.setLayoutParams(viewLauncherLayoutParams);
            viewBanner.updateList(rectBanner);
            viewLauncher.updateList(rectLauncher);
 
            this.requestLayout();
        }
    }
    
    private void InitLayout() {
        currentDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        // Only a display wider than it is tall counts as landscape, so a square display takes the
        // portrait branch.
        if ( currentDisplay.getWidth() > currentDisplay.getHeight() ) {
            // landscape
            screenWidth = 800;
            screenHeight = 480;
            orientation = ORIENTATION_LANDSCAPE;
            
            float spaceX = LANDSCAPE_SPACE_X;
            float spaceY = LANDSCAPE_SPACE_Y;
            float banner_width = 775;
            float banner_height = 118;
            // Left is (800-775)/2 = 12.5 and right is (800+775)/2 = 787.5, giving a rect 775 wide
            // and 118 high starting at y=60.
            rectBanner = new RectF((screenWidth - banner_width ) / 2, spaceY, (screenWidth + banner_width) / 2, spaceY + banner_height);
            // Landscape launcher: left 10, top 60 + 118 + 10 = 188, right 790, bottom 470, giving
            // 780x282. Only half of spaceX is used at each side here.
            rectLauncher = new RectF(spaceX/2, spaceY + banner_height + 10, screenWidth - spaceX/2, screenHeight - 10);
            Log.i(TAG,"InitLayout Landscape");
        } else {
            // portrait
            screenWidth = 480;
            screenHeight = 800;
            orientation = ORIENTATION_PORTRAIT;
            
            float spaceX = PORTRAIT_SPACE_X;
            float spaceY = PORTRAIT_SPACE_Y;
            float banner_width = 454;
            float banner_height = 169;
            rectBanner = new RectF((screenWidth - banner_width ) / 2, spaceY, (screenWidth + banner_width) / 2, spaceY + banner_height);
            // Portrait launcher: left 20, top 60 + 169 + 10 = 239, right 460, bottom 790, giving
            // 440x551. The full spaceX is used at each side here.
            rectLauncher = new RectF(spaceX, spaceY + banner_height + 10, screenWidth - spaceX, screenHeight - 10);
            Log.i(TAG,"InitLayout Portrait");
        }
    }
    
    private void LoadAssetBitmaps() {
        if (orientation == ORIENTATION_LANDSCAPE) {
            bmBackground = BitmapManager.GetAssetBitmap("DSLP/wall_android_landscape.png");
        } else {
            bmBackground = BitmapManager.GetAssetBitmap("DSLP/wall_android.png");
        }
        BitmapManager.SetPlaceHolder("DSLP/banner_placeholder_android.png", "DSLP/banner_placeholder_landscape_android.png", "DSLP/icon_placeholder@2x.png");
        bmClose = BitmapManager.GetAssetBitmap("DSLP/button_close_android.png");
    }
    
    /**
     * Runs on the thread whose Looper this handler was created with. what 0 advances the banner
     * and what 1 fetches the config again.
     */
    Handler mTaskHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch ( msg.what ) {
            case 0:
                viewBanner.scrollToNextPage();
                break;
            case 1:
                ConfigData.ParseFromWWW();
                break;
            }
        }
    };
    
    /**
     * TimerTask.run executes on the Timer's own background thread, so it only posts a message and
     * leaves the view work to mTaskHandler.
     */
    private class TaskBanner extends TimerTask {
        @Override
        public void run() {
            mTaskHandler.sendEmptyMessage(0);
            Log.i(TAG,"timer banner");
        }
    };
    
    private class TaskConfigData extends TimerTask {
        @Override
        public void run() {
            mTaskHandler.sendEmptyMessage(1);
            Log.i(TAG,"timer parse from www"); 
        }
    }
    
    View.OnClickListener CloseBtnClickListener = new View.OnClickListener() {
        public void onClick( View v ) {
            LaunchingPad.Hide();
        }
    };
    
    /**
     * Returning true on ACTION_DOWN means this listener also receives the matching ACTION_UP,
     * which clears the tint and hides the overlay.
     */
    View.OnTouchListener CloseBtnTouchListener = new View.OnTouchListener() {
        public boolean onTouch( View v, MotionEvent event ) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btnClose.setColorFilter(Color.argb(150, 155, 155, 155));
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                btnClose.setColorFilter(Color.argb(0, 155, 155, 155));
                LaunchingPad.Hide();
                return true;
            }           
            return false;
        }
    };
}
