package net.norrevex.launchingpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import net.norrevex.ipetjames.Run;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageSnappedHorizontalScrollViewTest {
    private static MotionEvent at(float x) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0);
    }

    @Test
    public void swipesStopAtTheEndsAndTheTimerWrapsAround() throws Exception {
        List<Integer> pages = new ArrayList<>();
        PageSnappedHorizontalScrollView view = new PageSnappedHorizontalScrollView(RuntimeEnvironment.getApplication());
        view.SetPagingHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                pages.add(msg.what);
            }
        });
        PageSnappedHorizontalScrollView.SwipeGestureDetector swipe = view.new SwipeGestureDetector();
        assertFalse(swipe.onFling(at(500), at(100), -1000, 0));

        view.SetupPage(3, 780);
        assertFalse(swipe.onFling(at(500), at(498), -1000, 0));
        assertFalse(swipe.onFling(at(500), at(100), -100, 0));
        for (int i = 0; i < 3; i++) {
            assertTrue(swipe.onFling(at(500), at(100), -1000, 0));
        }
        assertEquals(2, view.mActivePage);
        assertTrue(swipe.onFling(at(100), at(500), 1000, 0));
        assertEquals(1, view.mActivePage);
        view.scrollToNextPage();
        view.scrollToNextPage();
        assertEquals(0, view.mActivePage);
        Run.idle(20);
        assertEquals(List.of(0, 1, 2, 2, 1, 2, 0), pages);
    }
}
