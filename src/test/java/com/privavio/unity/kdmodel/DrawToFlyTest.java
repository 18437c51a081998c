/*
 * Tests draw-to-fly mode, where a finger stroke on the drawing pad is replayed as right-stick
 * input in the control packets sent to a loopback UDP socket that stands in for the drone. Each
 * test opens MainActivity, enters draw mode and feeds raw touch events to the pad. It then
 * advances the clock with TestHost.pump and reads the aileron and elevator bytes of the next
 * packet, or the stick's own float values. The tests show that a finished stroke pushes the stick
 * along its heading and recentres it when the replay ends. A new stroke stops a running replay,
 * the speed button changes the replay period, and leaving draw mode clears the path.
 */
package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.unity.kdmodel.ui.activity.MainActivity;
import com.privavio.unity.kdmodel.ui.view.DarwView;
import com.privavio.unity.kdmodel.ui.view.RockerButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;

@RunWith(RobolectricTestRunner.class)
public class DrawToFlyTest {
    private DatagramSocket drone;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DarwView pad;

    @Before
    public void setUp() throws Exception {
        drone = TestHost.drone();
        controller = TestHost.openMain();
        main = controller.get();
        pad = main.findViewById(R.id.Darwbg);
        // Enters draw mode before every test, so each test starts with the pad shown and the right
        // stick hidden.
        main.findViewById(R.id.darwline).performClick();
    }

    @After
    public void tearDown() {
        // Tears the activity down before closing the socket, so the app stops sending before its
        // target goes away.
        controller.pause().stop().destroy();
        drone.close();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0; the pad sees a plain
        // single-finger event.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Draws six points up and to the right; lift ends the stroke (and starts the replay). */
    private void drawUpRight(boolean lift) {
        touch(MotionEvent.ACTION_DOWN, 40, 160);
        // Each move steps +20 in x and -20 in y, so the stroke heads 45 degrees up and to the
        // right on screen, ending at (160, 40).
        for (int i = 1; i <= 6; i++) touch(MotionEvent.ACTION_MOVE, 40 + 20 * i, 160 - 20 * i);
        if (lift) touch(MotionEvent.ACTION_UP, 160, 40);
    }

    /** ail and elevator of the next control packet. */
    private int[] stick() throws Exception {
        byte[] p = TestHost.nextPacket(drone);
        // Masking with 0xff reads the signed bytes as 0 to 255, so the centre reads 128 rather
        // than -128.
        return new int[]{p[1] & 0xff, p[2] & 0xff};
    }

    @Test
    public void drawnPathPushesTheRightStickAlongItsHeadingUntilTheEnd() throws Exception {
        assertEquals(View.VISIBLE, pad.getVisibility());
        // Alpha 0 means the right stick is hidden while draw mode is on.
        assertEquals(0f, main.findViewById(R.id.m_rightrockerbutton).getAlpha(), 0);
        drawUpRight(true);
        TestHost.pump(500);
        int[] pushed = stick();
        // A 45 degree heading gives each axis about 0.707 of full travel; 128 + 0.707 × 127 ≈
        // 217.8, which rounds to 218.
        assertEquals(218, pushed[0]);
        assertEquals(218, pushed[1]);
        // By 2000 ms the six-point replay has finished, so both axes are back at centre and the
        // stored points are used up.
        TestHost.pump(1500);
        int[] after = stick();
        assertEquals(128, after[0]);
        assertEquals(128, after[1]);
        assertEquals(0, pad.mMypointList.size());
    }

    @Test
    public void theFirstReplayStepAlreadyPushesAlongThePath() {
        RockerButton stick = main.findViewById(R.id.m_rightrockerbutton);
        drawUpRight(true);
        // Polls in 10 ms steps for up to one second until the first replay step reaches the stick,
        // rather than waiting a fixed time.
        for (int i = 0; stick.getxflaotvalue() == 0; i++) {
            if (i == 100) throw new AssertionError("no replay step");
            TestHost.pump(10);
        }
        assertEquals(0.707, stick.getxflaotvalue(), 0.01);
        assertEquals(0.707, stick.getyflaotvalue(), 0.01);
    }

    @Test
    public void aNewStrokeStopsTheRunningReplayAndKeepsItsPoints() throws Exception {
        drawUpRight(true);
        TestHost.pump(500);
        // The second stroke is left open (no lift), so it cannot start a replay of its own.
        drawUpRight(false);
        TestHost.pump(2000);
        // The six move points of the open stroke remain; the first replay's points are not kept.
        assertEquals(6, pad.mMypointList.size());
        int[] stopped = stick();
        assertEquals(128, stopped[0]);
        assertEquals(128, stopped[1]);
    }

    @Test
    public void theSpeedButtonCyclesIconAndReplayPeriod() throws Exception {
        View button = main.findViewById(R.id.a15s_kongzhi_11);
        int[] icons = {R.mipmap.a15s_kongzhi_12, R.mipmap.a15s_kongzhi_13, R.mipmap.a15s_kongzhi_14,
                R.mipmap.a15s_kongzhi_15, R.mipmap.a15s_kongzhi_11};
        // Each click advances one step; the fifth returns to the starting icon and a 300 ms
        // period, so 300 is the period before any click.
        int[] periods = {150, 100, 75, 60, 300};
        for (int i = 0; i < 5; i++) {
            button.performClick();
            assertEquals(icons[i], shadowOf(button.getBackground()).getCreatedFromResId());
            assertEquals(periods[i], pad.detely);
        }
        // Four more clicks land on the 60 ms period, so a six-point replay takes about 360 ms and
        // is over well before 800 ms.
        for (int i = 0; i < 4; i++) button.performClick();
        drawUpRight(true);
        TestHost.pump(800);
        assertEquals(128, stick()[0]);
    }

    @Test
    public void leavingDrawModeClearsThePathAndShowsTheStick() {
        drawUpRight(false);
        assertEquals(6, pad.mMypointList.size());
        main.findViewById(R.id.darwline).performClick();
        assertEquals(0, pad.mMypointList.size());
        assertEquals(View.INVISIBLE, pad.getVisibility());
        assertEquals(1f, main.findViewById(R.id.m_rightrockerbutton).getAlpha(), 0);
    }
}
