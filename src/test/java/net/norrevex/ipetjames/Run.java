package net.norrevex.ipetjames;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLog;

/** Runs the main looper, its clock following real time, while the app's threads work. */
public final class Run {
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public static void idle(long millis) throws InterruptedException {
        until(() -> false, millis);
    }

    /** What reached Unity: the stand-in UnityPlayer logs each message under the tag "Unity". */
    public static List<String> unity() {
        return log("Unity");
    }

    public static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
