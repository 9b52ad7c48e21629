package net.norrevex.launchingpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.norrevex.ipetjames.Run;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {
    private static final String ME = "net.norrevex.ipetjames";
    private static final String APPS = app("a_me", "acc_me", 4, ",\"filter_apps\":[\"a_blocked\"],\"filter_companies\":[\"acc_rival\"],\"filter_rating_over\":12")
            + "," + app("a_blocked", "acc_me", 4, "") + "," + app("a_rival", "acc_rival", 4, "")
            + "," + app("a_r15", "acc_me", 15, "") + "," + app("a_r12", "acc_me", 12, "") + "," + app("a_ios", "acc_me", 4, "");
    private static final String VERSIONS = version("v_me", "a_me", "android", "en", ME)
            + "," + version("v_blocked", "a_blocked", "android", "en", "b") + "," + version("v_rival", "a_rival", "android", "en", "r")
            + "," + version("v_r15", "a_r15", "android", "en", "r15") + "," + version("v_ios", "a_ios", "ios", "en", "i")
            + "," + version("v_r12_ios", "a_r12", "ios", "en", "r12") + "," + version("v_r12_ko", "a_r12", "android", "ko", "r12")
            + "," + version("v_r12_en", "a_r12", "android", "en", "r12") + "," + version("v_r12_en2", "a_r12", "android", "en", "r12");
    private static final String LIST = "\"a_me\",\"a_blocked\",\"a_gone\",\"a_rival\",\"a_r15\",\"a_ios\",\"a_r12\"";

    static String app(String id, String account, int rating, String extra) {
        return "{\"_id\":{\"$oid\":\"" + id + "\"},\"account\":\"" + account + "\",\"age_rating\":" + rating + ",\"app_name\":\"" + id
                + "\",\"genre_main\":\"g\",\"genre_sub\":\"s\",\"orientation\":\"portrait\"" + extra + "}";
    }

    static String version(String id, String app, String platform, String language, String bundle) {
        return "{\"_id\":{\"$oid\":\"" + id + "\"},\"app_id\":\"" + app + "\",\"app_id_of_market\":\"" + bundle + "\",\"dedicated_language\":\"" + language
                + "\",\"bundleid\":\"" + bundle + "\",\"target_platforms\":[\"" + platform + "\"],\"url_scheme\":\"" + bundle + "\",\"version_name\":\"" + id + "\"}";
    }

    static String config(int protocol, String result) {
        return "{\"header\":{\"protocol_ver\":" + protocol + ",\"result\":\"" + result + "\"},\"data\":{\"revision_id\":3,"
                + "\"accounts\":[{\"_id\":{\"$oid\":\"acc_me\"},\"name\":\"me\"},{\"_id\":{\"$oid\":\"acc_rival\"},\"name\":\"rival\"}],"
                + "\"apps\":[" + APPS + "],\"versions\":[" + VERSIONS + "],\"layout\":{\"featured\":{\"_id\":{\"$oid\":\"f\"},\"featured_apps\":[" + LIST
                + "],\"trans_delay\":4},\"grids\":[{\"_id\":{\"$oid\":\"g\"},\"title\":\"t\",\"apps\":[" + LIST + "]}]}}}";
    }

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ConfigData.Initialize(RuntimeEnvironment.getApplication(), "http://games.example/dslp", false);
    }

    @Test
    public void validVersionIsTheFirstAndroidOneInTheDevicesLanguage() {
        assertTrue(ConfigData.ParseConfigData(config(100, "OK")));
        assertEquals("v_r12_en", ConfigData.mapApp.get("a_r12").getValidVersion().id);
        assertNull(ConfigData.mapApp.get("a_ios").getValidVersion());
        assertEquals("a_me", ConfigData.mThisApp.id);

        // bundleid is optional: versions without one still parse.
        assertTrue(ConfigData.ParseConfigData(config(100, "OK").replaceAll("\"bundleid\":\"(?!net)[^\"]*\",", "")));
        assertEquals("a_me", ConfigData.mThisApp.id);
    }

    @Test
    public void thisAppsFiltersAndUnknownAppsLeaveTheLists() {
        assertTrue(ConfigData.ParseConfigData(config(100, "OK")));
        assertEquals(Arrays.asList("a_me", "a_r12"), ConfigData.mFeatured.featured_apps);
        assertEquals(Arrays.asList("a_me", "a_r12"), ConfigData.listGrids.get(0).apps);
    }

    @Test
    public void wrongProtocolResultOrDataIsRejected() {
        assertFalse(ConfigData.ParseConfigData(config(99, "OK")));
        assertFalse(ConfigData.ParseConfigData(config(100, "FAIL")));
        assertFalse(ConfigData.ParseConfigData(config(100, "OK").replace("\"revision_id\":3", "\"revision_id\":\"x\"")));
        assertFalse(ConfigData.ParseConfigData("{"));

        // A config that fails partway leaves nothing marked valid, and the last good revision.
        assertTrue(ConfigData.ParseConfigData(config(100, "OK")));
        assertFalse(ConfigData.ParseConfigData(config(100, "OK").replace("\"revision_id\":3", "\"revision_id\":4").replace("\"trans_delay\":4", "\"trans_delay\":\"x\"")));
        assertFalse(ConfigData.mConfigDataValid);
        assertEquals(3, ConfigData.mRevisionID);
    }

    @Test
    public void configRequestCarriesTheDeviceFieldsEncoded() throws Exception {
        ShadowBuild.setModel("Galaxy Nexus");
        ConfigData.Initialize(RuntimeEnvironment.getApplication(), "http://games.example/dslp", false);
        int before = StandInServer.configRequests.size();
        ConfigData.StartBuildData(new Handler(Looper.getMainLooper()));
        assertTrue(Run.until(() -> StandInServer.configRequests.size() > before, 5000));
        assertEquals("Galaxy Nexus", StandInServer.configRequests.get(before).get("device"));
        assertEquals("android", StandInServer.configRequests.get(before).get("platform"));
    }

    @Test
    public void cachedConfigServesWhenTheServerDoesNotAnswer() throws Exception {
        ConfigData.SaveToDisk(config(100, "OK"));
        AtomicInteger built = new AtomicInteger();
        System.setProperty("http.proxyPort", "1");
        try {
            ConfigData.StartBuildData(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    built.incrementAndGet();
                }
            });
            assertTrue(Run.until(() -> Run.log("ConfigData").stream().anyMatch(m -> m.startsWith("webcall fail")), 5000));
        } finally {
            StandInServer.start();
        }
        assertEquals(1, built.get());
        assertTrue(ConfigData.mConfigDataValid);
        assertEquals(3, ConfigData.mRevisionID);
    }
}
