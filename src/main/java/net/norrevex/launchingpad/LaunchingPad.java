/*
 * Static entry point that the host Activity drives. Initialize must come first: it sets up
 * BitmapManager and ConfigData and creates a hidden MainView. Show attaches that view to the
 * activity on its first call only, then fades it in; Hide fades it out and afterwards sends
 * CALLBACK_END_HIDE to the caller's handler. Configuration changes are forwarded so that the
 * layout follows the screen orientation.
 */
package net.norrevex.launchingpad;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class LaunchingPad {
	
	public static Activity mActivity;
	public static MainView mMainView = null;
	/**
	 * Keeps addContentView to one call per Initialize; Show checks it before attaching.
	 */
	public static boolean mViewAttached = false;
	public static Handler mCallbackHandler; 
	
	/**
	 * Sent as msg.what to mCallbackHandler once the hide fade has finished.
	 */
	public static final int CALLBACK_END_HIDE = 0;
	
    public static void Initialize( Activity activity, Handler callbackHandler ) {
		mActivity = activity;
		mCallbackHandler = callbackHandler;
		mViewAttached = false;
		
		BitmapManager.Create(activity, activity.getAssets(), "http://games.example");
		ConfigData.Initialize(activity, "http://games.example/dslp", false);
		
		mMainView = new MainView(activity);
		// Stays hidden and unattached until Show is called.
		mMainView.setVisibility(View.INVISIBLE);
	}
    
    public static void SetForceToWeb( boolean b ) {
        ConfigData.mForceToWeb = b;
    }
	
	/**
	 * Only cancels MainView's timers, and it needs Initialize to have run first.
	 */
	public static void Uninitialize() {
		mMainView.Release();
	}
	
	public static void onConfigurationChanged( Configuration newConfig ) {
		// Other orientation values are ignored.
		if ( mMainView != null && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			mMainView.rebuildLayout();
		}
	}
	
    public static void Show() {
        if ( !mViewAttached ) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            mViewAttached = true;
            mActivity.addContentView(mMainView, params);
            // Rebuilds after attaching, so the layout matches the display at that moment.
            mMainView.rebuildLayout();
        }
        
        mMainView.setVisibility(View.VISIBLE);
        // Fades from transparent to opaque over 500 ms on every Show, including repeat calls while
        // already visible.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        mMainView.startAnimation(anim);
        
        ConfigData.LogEvent("open dslp","","");
    }
    
    public static void Hide() {

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            // The view is hidden only when the fade ends; hiding it earlier would cut the fade
            // short.
            public void onAnimationEnd(Animation animation) {
                mMainView.setVisibility(View.INVISIBLE);
                if ( mCallbackHandler != null ) {
                    mCallbackHandler.sendEmptyMessage(CALLBACK_END_HIDE);
                }
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        mMainView.startAnimation(anim);
    } 
}
