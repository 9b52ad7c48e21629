/*
 * Horizontal scroll view that snaps to fixed-width pages. A fast swipe, detected by a
 * GestureDetector, moves exactly one page; any other touch sequence snaps to the nearest page when
 * the finger lifts. SetupPage must give a page count and width before the snapping works; while
 * either is zero, touches fall through to the normal scrolling. Every page change sends the new
 * index as msg.what to mPagingHandler, and scrollToNextPage gives a wrapping auto-advance.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PageSnappedHorizontalScrollView extends HorizontalScrollView {
    
    /**
     * The distance is in pixels between the start and end of the swipe, and the velocity is in
     * pixels per second as GestureDetector reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    GestureDetector mGestureDetector;
    /**
     * Kept across SetupPage calls and clamped there, so a rebuild keeps the same page where it
     * can.
     */
    int             mActivePage = 0;
    int             mPageCount = 0;
    int             mPageWidth = 0;
    Handler         mPagingHandler;
    static final String TAG = "PageSnappedHorizontalScrollView";
    
    public PageSnappedHorizontalScrollView(Context context) {
        super(context);
        
        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setSmoothScrollingEnabled(true);
        
        this.setOnTouchListener(new OnTouchListener() {
            
            public boolean onTouch(View v, MotionEvent event) {
                
                if (mPageCount == 0 || mPageWidth == 0) {
                    // don't handle
                    return false;
                }
                
                // The detector sees every event first. A fling that moves a page is consumed, so
                // the snap-on-release step below is skipped for it.
                if (mGestureDetector.onTouchEvent(event)) {
                    // the GestureDetector handled the event (a fling), consume it
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollX = getScrollX();
                    // Rounds to the nearest page. With a width of 780, scrollX 400 gives (400 +
                    // 390) / 780 = 1, and scrollX 389 gives 0.
                    mActivePage = (scrollX + (mPageWidth / 2)) / mPageWidth;
                    smoothScrollTo(mActivePage * mPageWidth, 0);
                    if ( mPagingHandler != null ) {
                        mPagingHandler.sendEmptyMessage(mActivePage);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        
        mGestureDetector= new GestureDetector(new SwipeGestureDetector());
    }
    
    /**
     * The active page is clamped into the new range; for example, page 4 with 3 pages becomes 2.
     * With zero pages nothing happens, and the old active page is kept.
     */
    public void SetupPage(int page_count, int page_width) {
        mPageCount = page_count;
        mPageWidth = page_width;
        if ( mPageCount > 0 ) {
            if ( mActivePage > mPageCount - 1 ) {
                mActivePage = mPageCount - 1;
            }
            if ( mPagingHandler != null ) {
                mPagingHandler.sendEmptyMessage(mActivePage);
            }
            smoothScrollTo(mPageWidth * mActivePage, 0);
        }
    } 
    
    /**
     * Advancing from the last page wraps to page 0.
     */
    public void scrollToNextPage() {
        if ( mPageCount == 0 ) {
            return;
        }
        mActivePage+=1;
        if ( mActivePage > mPageCount - 1 ) {
            mActivePage = 0;
        }
        if ( mPagingHandler != null ) {
            mPagingHandler.sendEmptyMessage(mActivePage);
        }
        smoothScrollTo(mPageWidth * mActivePage, 0);
        Log.i(TAG,"scrollToNextPage : " + Integer.toString(mActivePage));
    }
    
    public void SetPagingHandler(Handler handler) {
        mPagingHandler = handler;
    }
    
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, final float velocityY) {

            if (mPageCount == 0 || mPageWidth == 0) {
                // don't handle
                return false;
            }
            
            try {
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Right to left
                    mActivePage = mActivePage < mPageCount - 1 ? mActivePage + 1 : mPageCount - 1;
                    smoothScrollTo(mActivePage * mPageWidth, 0);              
                    if ( mPagingHandler != null ) {
                        mPagingHandler.sendEmptyMessage(mActivePage);
                    }
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Left to right
                    // Stops at page 0.
                    mActivePage = mActivePage > 0 ? mActivePage - 1 : 0;
                    smoothScrollTo(mActivePage * mPageWidth, 0);
                    if ( mPagingHandler != null ) {
                        mPagingHandler.sendEmptyMessage(mActivePage);
                    }
                    return true;
                }
            } catch (Exception e) {
                // nothing
            }
            return false;
        }
    }
}
