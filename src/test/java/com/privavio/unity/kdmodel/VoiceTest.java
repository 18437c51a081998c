/*
 * Robolectric tests of voice control on MainActivity. Each test opens a loopback drone and the
 * main screen. It then waits, in real time, until the PocketSphinxPlugin log shows the recognizer
 * is ready, since that set-up ends on the main looper. A test clicks the mic, feeds words in with
 * SpeechRecognizer.hear, and checks the mic icon, the toast and the bytes of the next control
 * packet. tearDown cancels the plugin singleton before destroying the activity and closes the
 * socket, so nothing carries over to the next test.
 */
package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.privavio.unity.kdmodel.spekers.PocketSphinxPlugin;
import com.privavio.unity.kdmodel.ui.activity.MainActivity;

import edu.cmu.pocketsphinx.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private DatagramSocket drone;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View mic;

    @Before
    public void setUp() throws Exception {
        drone = TestHost.drone();
        controller = TestHost.openMain();
        main = controller.get();
        mic = main.findViewById(R.id.voicebtn);
        // The recognizer is set up in an AsyncTask; its success is logged on the main looper.
        for (int i = 0; ShadowLog.getLogsForTag("PocketSphinxPlugin").stream()
                .noneMatch(l -> l.msg.startsWith("PocketSphinx")); i++) {
            // 250 rounds of a 20 ms pump give the recognizer at least 5 seconds of real time
            // before the test fails.
            if (i == 250) throw new AssertionError("recognizer not set up");
            TestHost.pump(20);
        }
    }

    @After
    public void tearDown() {
        // getInstance is static, so the plugin outlives the activity; it is cancelled here so that
        // a listening recognizer does not carry into the next test.
        PocketSphinxPlugin.getInstance().cancel();
        controller.pause().stop().destroy();
        drone.close();
    }

    /** Says the words once the recognizer listens (they must be a phrase of its grammar). */
    private static void say(String words) {
        // hear returns false while the recognizer is not yet listening; each retry pumps, so the
        // listening start posted by the mic click can run.
        for (int i = 0; !SpeechRecognizer.hear(words); i++) {
            if (i == 250) throw new AssertionError("not listening");
            TestHost.pump(20);
        }
    }

    @Test
    public void forwardHeardAfterMicClickPushesRightStickForTwoSeconds() throws Exception {
        mic.performClick();
        // The mic2 picture marks the listening state; the mic picture comes back after the second
        // click.
        assertEquals(R.mipmap.mic2, shadowOf(mic.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.title).getVisibility());
        say("forward");
        TestHost.pump(50);
        assertEquals("forward", ShadowToast.getTextOfLatestToast());
        byte[] pushed = TestHost.nextPacket(drone);
        // Byte 1 stays at 128, the value both bytes return to once the push ends, while byte 2
        // rises above it.
        assertEquals(128, pushed[1] & 0xff);
        assertTrue((pushed[2] & 0xff) > 128);

        mic.performClick();
        assertEquals(R.mipmap.mic, shadowOf(mic.getBackground()).getCreatedFromResId());
        // Moves the looper clock past the two-second push so that its end runs; the real-time pump
        // lets the sending thread build a fresh packet.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestHost.pump(100);
        // Heard after the mic was switched off, so it must leave both bytes at 128.
        SpeechRecognizer.hear("left");
        TestHost.pump(50);
        byte[] after = TestHost.nextPacket(drone);
        assertEquals(128, after[1] & 0xff);
        assertEquals(128, after[2] & 0xff);
    }

    /** A CN locale takes the Chinese grammar: English commands are outside it and do nothing. */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void cnTakeOffActsAndWordsOutsideTheGrammarDoNothing() throws Exception {
        mic.performClick();
        say("起飞");
        SpeechRecognizer.hear("forward");
        TestHost.pump(50);
        // Only one toast: "forward" lies outside the Chinese grammar and produced none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("起飞", ShadowToast.getTextOfLatestToast());
        byte[] packet = TestHost.nextPacket(drone);
        // The take-off sets byte 5 to 0x01, while byte 2 stays at the neutral 128, unlike the push
        // in the English test.
        assertEquals(0x01, packet[5]);
        assertEquals(128, packet[2] & 0xff);
    }
}
