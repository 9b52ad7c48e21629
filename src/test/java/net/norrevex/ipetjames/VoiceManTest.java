/*
 * Robolectric tests of VoiceMan and AudioBuffer. A scripted microphone, fed through
 * ShadowAudioRecord, drives one hear-and-repeat cycle, checked by the order of Unity messages.
 * Direct calls check the amplitude, resampling and buffer arithmetic and the record lock. tearDown
 * clears the audio source so later tests do not read the scripted player.
 */
package net.norrevex.ipetjames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceManTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    /** 0.2 s chunks from the microphone: four silent, six loud, then silence. */
    private static class Player implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts reads; each read is one chunk.
         */
        private int chunk = 0;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            // Chunks 0–3 are silent, chunks 4–9 have level 12000, and chunk 10 onward is silent
            // again.
            short level = (short) (chunk >= 4 && chunk < 10 ? 12000 : 0);
            for (int i = 0; i < size; i++) {
                // Alternating signs give a peak magnitude of 12000 in every loud chunk.
                data[offset + i] = (short) (i % 2 == 0 ? level : -level);
            }
            chunk++;
            try {
                // Each read takes at least 10 ms of real time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    /**
     * Returns the first message for the method, or -1. The trailing comma stops a method name from
     * matching a longer name with the same prefix.
     */
    private static int indexOf(List<String> messages, String method) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).startsWith("UnitySendMessage(james, " + method + ",")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void hearsThePlayerAndRepeatsIt() throws Exception {
        ShadowAudioRecord.setSource(new Player());
        VoiceMan.GetInstance().CreateVoiceMan();
        // Waits up to 20 s for one full hear-and-repeat cycle.
        assertTrue(Run.until(() -> indexOf(Run.unity(), "StopTalking") >= 0, 20000));

        List<String> messages = Run.unity();
        int meter = indexOf(messages, "SetTalkMeter");
        assertTrue(indexOf(messages, "StartHearing") >= 0);
        assertTrue(indexOf(messages, "StartHearing") < indexOf(messages, "StopHearing"));
        assertTrue(indexOf(messages, "StopHearing") < indexOf(messages, "StartTalking"));
        assertTrue(indexOf(messages, "StartTalking") < meter && meter < indexOf(messages, "StopTalking"));
        String text = messages.get(meter);
        // The level is the text between the last ", " and the closing parenthesis; "…, 0.5)" gives
        // 0.5.
        float level = Float.parseFloat(text.substring(text.lastIndexOf(", ") + 2, text.length() - 1));
        // The meter must fall between 0.2 and 1.0. The expected duration below is 262144000 /
        // 44100 = 5944 by integer division, plus 500, which is 6444.
        assertTrue(level >= 0.2f && level <= 1.0f);
        // Eight 0.2 s chunks were kept; resampled to eight times as many samples, up to the
        // buffer's 256 K, and all of them are played.
        assertTrue(Run.log("VoiceMan").contains("play voice duration : " + (256 * 1024 * 1000 / 44100 + 500)));
    }

    @Test
    public void calcMaxAmplitudeMeasuresTheLoudestSampleOfTheRange() {
        VoiceMan voice = VoiceMan.GetInstance();
        short[] samples = { 30000, -3000, 2000, 100, -32768 };
        // Index 0's 30000 lies outside the range that starts at 1, so 3000 is -3000's magnitude.
        // Over the whole array, -32768 gives 32768, which a float holds but a short could not.
        assertEquals(3000f, voice.CalcMaxAmplitude(samples, 1, 3), 0f);
        assertEquals(32768f, voice.CalcMaxAmplitude(samples, 0, 5), 0f);
    }

    @Test
    public void resampleVoiceInterpolatesAmplifiesAndStaysInTheArray() {
        VoiceMan voice = VoiceMan.GetInstance();
        short[] samples = { 0, 100, 200, 300, 0, 0, 0, 0, 0 };
        // Four samples at a 2.0 to 1.0 ratio become eight. The values are interpolated 0, 50 …
        // 300, the last repeats 300, and index 8 is left alone.
        assertEquals(8, voice.ResampleVoice(samples, 4, 1.0f, 2.0f, 1.0f));
        assertArrayEquals(new short[] { 0, 50, 100, 150, 200, 250, 300, 300, 0 }, samples);

        short[] loud = { 20000, -20000, 10000, 5000 };
        assertEquals(2, voice.ResampleVoice(loud, 4, 2.0f, 1.0f, 2.0f));
        // Four samples at 1.0 to 2.0 keep two, from indices 0 and 2. With gain 2.0, 20000 clamps
        // to 32767 and 10000 becomes 20000; the other two entries keep their old values.
        assertArrayEquals(new short[] { 32767, 20000, 10000, 5000 }, loud);

        short[] full = { 1, 2, 3 };
        // 3 × 8 = 24 samples would overrun the array, so the count stops at its length, 3.
        assertEquals(3, voice.ResampleVoice(full, 3, 1.0f, 8.0f, 1.0f));
    }

    @Test
    public void audioBufferClampsWritesAndReadsToWhatWasWritten() {
        AudioBuffer buffer = new AudioBuffer();
        buffer.Create(100);
        assertTrue(buffer.Write(new short[90], 90));
        // Only 10 of the 20 fit, yet the write still reports true; the offset stops at the
        // capacity of 100.
        assertTrue(buffer.Write(new short[20], 20));
        assertEquals(100, buffer.GetWriteOffset());
        assertFalse(buffer.Write(new short[1], 1));

        // StartWrite rewinds the write offset, so 50 becomes the new readable length.
        buffer.StartWrite();
        buffer.Write(new short[50], 50);
        buffer.StartRead();
        buffer.ForwardReadOffset(40);
        // After reading to 40, only 10 of the requested 20 remain below the 50 written.
        assertEquals(10, buffer.GetForwardableReadOffset(20));
        buffer.ForwardReadOffset(20);
        assertEquals(50, buffer.GetReadOffset());
        assertTrue(buffer.IsReadEOF());
    }

    @Test
    public void lockRecordKeepsVoiceManFromRecording() {
        VoiceMan voice = VoiceMan.GetInstance();
        voice.CreateVoiceMan();
        voice.LockRecord();
        // While locked, Update does not start recording; after unlocking, the next Update logs
        // startRecord.
        voice.Update();
        assertFalse(Run.log("VoiceMan").contains("startRecord"));
        voice.UnlockRecord();
        voice.Update();
        assertTrue(Run.log("VoiceMan").contains("startRecord"));
    }
}
