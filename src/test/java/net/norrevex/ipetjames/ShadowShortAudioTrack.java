package net.norrevex.ipetjames;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack takes no 16-bit samples, and a static track stays uninitialized until
 * it has some; a device's takes them all. Set for every test in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
        return size;
    }
}
