/*
 * Builds a horizontally paged grid of app icons from ConfigData.listGrids, with a row of page dots
 * that shows which page is current. The constructor only creates empty containers: a
 * PageSnappedHorizontalScrollView holding a horizontal LinearLayout, plus a dot row laid over the
 * bottom centre. updateList must be called to fill them. It splits each grid's apps into pages of
 * mMaxIconsPerPage, adds one PageView per page side by side, creates one dot per page, then tells
 * the scroll view the page count and width. The scroll view reports each page change to
 * mPagingHandler with the page index in msg.what, and the handler highlights the matching dot.
 */
package net.norrevex.launchingpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class LauncherView extends RelativeLayout {

    Context                             mContext;
    PageSnappedHorizontalScrollView     mScrollView;
    LinearLayout                        mContainerView;
    LinearLayout                        mPageDotContainerView;
    RectF                               mRect;
    int                                 mMaxIconsPerPage;
    int                                 mPageCount;
    ArrayList<ImageView>                mPageDots;
    Bitmap                              bmDotBlank;
    Bitmap                              bmDot;
    
    public LauncherView(Context context, RectF rectLauncher) {
        super(context);
        mContext = context;
        mRect = rectLauncher;
        
        // The dots are loaded once and reused. bmDot marks the current page and bmDotBlank every
        // other page. bmDotBlank's size also sets each dot's slot, and PageView reserves bmDot's
        // height at the bottom of every page.
        bmDotBlank = BitmapManager.GetAssetBitmap("DSLP/page_dot_blank@2x.png");
        bmDot = BitmapManager.GetAssetBitmap("DSLP/page_dot@2x.png");
         
        // Six icons fit both the 3x2 landscape grid and the 2x3 portrait grid in PageView, so
        // changing this value also means changing those column and row counts.
        mMaxIconsPerPage = 6;
        
        mScrollView = new PageSnappedHorizontalScrollView(context);
        RelativeLayout.LayoutParams scroll_layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        mScrollView.setLayoutParams(scroll_layout);
        // The scroll view sends the current page index as msg.what to this handler.
        mScrollView.SetPagingHandler(mPagingHandler);
        addView(mScrollView);
         
        mContainerView = new LinearLayout(context); 
        RelativeLayout.LayoutParams container_layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        mContainerView.setLayoutParams(container_layout);
        mContainerView.setOrientation(LinearLayout.HORIZONTAL);
        mScrollView.addView(mContainerView);
        
        mPageDotContainerView = new LinearLayout(context);
        mPageDotContainerView.setGravity(Gravity.NO_GRAVITY);
        RelativeLayout.LayoutParams page_dot_container_layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        page_dot_container_layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Both the scroll view and the dot row are children of this RelativeLayout, so the dots
        // sit over the bottom of the pages rather than below them.
        page_dot_container_layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mPageDotContainerView.setLayoutParams(page_dot_container_layout);
        mPageDots = new ArrayList<ImageView>();
        addView(mPageDotContainerView);
    }
    
    /**
     * Lights only the dot whose index equals msg.what and blanks the rest. An out-of-range index
     * leaves every dot blank, and with fewer than two pages the list is empty, so nothing changes.
     */
    Handler mPagingHandler = new Handler() {
        public void handleMessage(Message msg) {
            for (int i = 0; i < mPageDots.size(); i+=1) {
                ImageView view = mPageDots.get(i);
                if (msg.what == i) {
                    view.setImageBitmap(bmDot);
                } else {
                    view.setImageBitmap(bmDotBlank);
                }
            }
        }
    };
    
    /**
     * Rebuilds everything from scratch, so the old pages and dots are removed first. The first
     * loop counts pages with a rounded-up division: for example 13 apps gives 13/6 = 2 with
     * remainder 1, so 3 pages.
     */
    public void updateList(RectF rectLauncher) {
        mRect = rectLauncher;
        mContainerView.removeAllViews();
        mPageDotContainerView.removeAllViews();
        mPageDots.clear();
        
        int grid_count = ConfigData.listGrids.size();
        mPageCount = 0;
        for ( int i = 0; i < grid_count; i+=1 ) {
            
            int app_count = ConfigData.listGrids.get(i).refApps.size();
            int page_count = app_count / mMaxIconsPerPage;
            
            if ( app_count % mMaxIconsPerPage > 0 ) {
                page_count+=1;
            }
            mPageCount+=page_count;
        }
        
        // Creates the pages in grid order, and each page starts at app index page_index * 6; for
        // example, a grid's third page starts at index 12.
        for ( int i = 0; i < grid_count; i+=1 ) {
            
            ConfigData.Grid grid = ConfigData.listGrids.get(i);
            int app_count = grid.refApps.size();
            int page_count = app_count / mMaxIconsPerPage;
            
            if ( app_count % mMaxIconsPerPage > 0 ) {
                page_count+=1;
            }
            
            for ( int page_index = 0; page_index < page_count; page_index+=1 ) {
                PageView view = new PageView(mContext, grid, page_index * mMaxIconsPerPage);
                // Each page is exactly the launcher width, the same width later passed to
                // SetupPage, so the snap positions line up with the page edges.
                view.setLayoutParams(new RelativeLayout.LayoutParams((int) mRect.width(), (int) mRect.height()));
                mContainerView.addView(view);
            }
        }
        
        // A single page gets no dots at all.
        if ( mPageCount > 1 ) {
            for ( int i = 0; i < mPageCount; i+=1 ) {
                ImageView page_dot = new ImageView(mContext);
                
                if ( i == 0 ) {
                    page_dot.setImageBitmap(bmDot);
                } else {
                    page_dot.setImageBitmap(bmDotBlank);
                }
                
                // The extra 10 pixels of width space the dots apart.
                page_dot.setLayoutParams(new LinearLayout.LayoutParams(bmDotBlank.getWidth()+10, bmDotBlank.getHeight()));
                mPageDots.add(page_dot);
                mPageDotContainerView.addView(page_dot);
            }
        }
        
        // Runs after the dots exist, so the index message SetupPage sends can highlight the
        // clamped active page.
        mScrollView.SetupPage(mPageCount, (int) mRect.width());
        this.requestLayout();
        this.invalidate();
    }
    
    /**
     * One page of the grid. It places up to mMaxIconsPerPage AppIconViews, starting at base_index,
     * in a grid of fixed-size cells, using the outer view's mRect and the static
     * MainView.orientation.
     */
    public class PageView extends RelativeLayout
    {
        ConfigData.Grid grid;
        
        public PageView(Context context, ConfigData.Grid target_grid, int base_index) {
            super(context);
            grid = target_grid;
            
            int column_count;
            int row_count;
            
            // MainView.InitLayout sets this static value: landscape uses 3 columns by 2 rows,
            // portrait uses 2 columns by 3 rows.
            if ( MainView.orientation == MainView.ORIENTATION_LANDSCAPE )
            {
                column_count = 3;
                row_count = 2;
            }
            else
            {
                column_count = 2;
                row_count = 3;
            }

            int item_width = (int) mRect.width() / column_count;
            // The height left after subtracting the dot height plus 10 is what gets divided, so
            // the icons stay clear of the dot row.
            int item_height = (int) (mRect.height() - bmDot.getHeight() - 10) / row_count;
            
            // Stops at the end of the list or after six icons, whichever comes first, so the last
            // page may be partly empty.
            for ( int i = base_index; i < grid.refApps.size(); i+=1 ) {      
                if ( i >= base_index + mMaxIconsPerPage )
                    break;  // remaining apps belong to the next page
                
                ConfigData.App app = grid.refApps.get(i);
                AppIconView app_view = new AppIconView(mContext, app, item_width, item_height);
                
                // Cells fill row by row. For example, in landscape, offset 4 gives column 4 % 3 =
                // 1 and row 4 / 3 = 1.
                int x = ((i-base_index) % column_count) * item_width;
                int y = ((i-base_index) / column_count) * item_height;
                
                RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(item_width, item_height);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.setMargins(x,y,0,0);

                this.addView(app_view, layoutParams);
            }
        }
    };  
}
