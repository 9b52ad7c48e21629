package net.norrevex.launchingpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.norrevex.ipetjames.MainActivity;
import net.norrevex.ipetjames.Run;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchingPadTest {
    private static final Intent CAT_LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.cat");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Talking Cat is installed, with a launcher activity.
        PackageInfo cat = new PackageInfo();
        cat.packageName = "com.example.cat";
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.cat";
        launcher.activityInfo.name = "com.example.cat.Main";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(cat);
        shadowOf(pm).addResolveInfoForIntent(CAT_LAUNCHER, launcher);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(Run.until(() -> ConfigData.LoadFromDisk() != null && ConfigData.mRevisionID == 7, 5000));
        activity.StartMoreGames();
        Run.idle(50);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    static List<AppIconView> icons() {
        List<AppIconView> icons = new ArrayList<>();
        ViewGroup pages = LaunchingPad.mMainView.viewLauncher.mContainerView;
        for (int p = 0; p < pages.getChildCount(); p++) {
            ViewGroup page = (ViewGroup) pages.getChildAt(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                icons.add((AppIconView) page.getChildAt(i));
            }
        }
        return icons;
    }

    static AppIconView icon(String name) {
        return icons().stream().filter(v -> v.mApp.app_name.equals(name)).findFirst().get();
    }

    static void clickButton(AppIconView icon) {
        for (int i = 0; i < icon.getChildCount(); i++) {
            if (icon.getChildAt(i) instanceof ImageButton) {
                icon.getChildAt(i).performClick();
            }
        }
    }

    private Map<String, String> lastEvent(String event) {
        for (int i = StandInServer.events.size() - 1; i >= 0; i--) {
            if (event.equals(StandInServer.events.get(i).get("event"))) {
                return StandInServer.events.get(i);
            }
        }
        return null;
    }

    private String nextStartedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void overlayShowsTheServersAppsAndClosesBackToUnity() throws Exception {
        MainView view = LaunchingPad.mMainView;
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.getParent());
        assertTrue(Run.until(() -> lastEvent("open dslp") != null, 2000));
        assertEquals("net.norrevex.ipetjames", lastEvent("open dslp").get("bundleid"));
        assertEquals("100", lastEvent("open dslp").get("protocol_ver"));

        assertEquals(3, view.viewBanner.mBannerContainerView.getChildCount());
        assertEquals(8, icons().size());
        assertEquals(2, view.viewLauncher.mContainerView.getChildCount());
        assertEquals(2, view.viewLauncher.mPageDotContainerView.getChildCount());

        ConfigData.Version cat = ConfigData.mapApp.get("a_cat").getValidVersion();
        assertTrue(Run.until(() -> cat.refBannerImage.getBitmap() != BitmapManager.mBannerPlaceHolder, 3000));
        assertNotSame(BitmapManager.mIconPlaceHolder, cat.refIconImage.getBitmap());
        assertTrue(new File(activity.getFilesDir(), "dslp_assets_apps_cat_icons_cat@2x.jpg").isFile());
        // No banner on the server for this app: each shape keeps its own placeholder.
        ConfigData.Version james = ConfigData.mapApp.get("a_james").getValidVersion();
        assertSame(BitmapManager.mBannerPlaceHolder_Landscape, james.refBannerImage_Landscape.getBitmap());
        assertSame(BitmapManager.mBannerPlaceHolder, james.refBannerImage.getBitmap());
        int page = view.viewBanner.mScrollView.mActivePage;
        assertTrue(Run.until(() -> view.viewBanner.mScrollView.mActivePage != page, 5000));

        view.btnClose.performClick();
        assertTrue(Run.until(() -> Run.unity().contains("UnitySendMessage(james, Stop_Moregames, )"), 3000));
        assertEquals(View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void tapsLaunchAnInstalledAppOrOpenTheMarketPageOrTheWeb() throws Exception {
        icon("Puppy Run").performClick();
        assertEquals("market://details?id=com.example.dog", nextStartedUrl());
        assertTrue(Run.until(() -> lastEvent("install") != null, 2000));
        assertEquals("com.example.dog", lastEvent("install").get("param1"));
        assertEquals("grid", lastEvent("install").get("param2"));

        ViewGroup banners = LaunchingPad.mMainView.viewBanner.mBannerContainerView;
        banners.getChildAt(0).performClick();
        assertEquals("com.example.cat.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Run.until(() -> lastEvent("play") != null, 2000));
        assertEquals("com.example.cat", lastEvent("play").get("param1"));
        assertEquals("banner", lastEvent("play").get("param2"));

        // The launcher activity is gone since: the taps start nothing.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(CAT_LAUNCHER, "com.example.cat");
        shadowOf(activity).clearNextStartedActivities();
        banners.getChildAt(0).performClick();
        icon("Talking Cat").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        LaunchingPad.SetForceToWeb(true);
        icon("Puppy Run").performClick();
        assertEquals("http://apps.example", nextStartedUrl());
        banners.getChildAt(1).performClick();
        assertEquals("http://portal.example", nextStartedUrl());
        LaunchingPad.SetForceToWeb(false);
    }

    @Test
    public void rotationRebuildsTheGridForTheOtherShape() throws Exception {
        // Portrait: two columns, so the third icon starts the second row.
        RelativeLayout.LayoutParams third = (RelativeLayout.LayoutParams) icons().get(2).getLayoutParams();
        assertEquals(0, third.leftMargin);
        assertTrue(third.topMargin > 0);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertEquals(MainView.ORIENTATION_LANDSCAPE, MainView.orientation);
        third = (RelativeLayout.LayoutParams) icons().get(2).getLayoutParams();
        assertTrue(third.leftMargin > 0);
        assertEquals(0, third.topMargin);

        clickButton(icon("Puppy Run"));
        assertEquals("market://details?id=com.example.dog", nextStartedUrl());
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(CAT_LAUNCHER, "com.example.cat");
        shadowOf(activity).clearNextStartedActivities();
        clickButton(icon("Talking Cat"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
