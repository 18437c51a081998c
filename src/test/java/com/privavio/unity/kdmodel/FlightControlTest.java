package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.unity.kdmodel.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class FlightControlTest {
    private DatagramSocket drone;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        drone = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        TestHost.setUp(drone.getLocalPort());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        main = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        drone.close();
    }

    private void touch(View area, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void rightStickPushedByTouchDrivesAileronAndElevator() throws Exception {
        byte[] idle = TestHost.nextPacket(drone);
        assertEquals(0x66, idle[0] & 0xff);
        assertEquals(128, idle[1] & 0xff);
        View right = main.findViewById(R.id.ll_rockerbutton_right);
        View stick = main.findViewById(R.id.m_rightrockerbutton);
        touch(right, MotionEvent.ACTION_DOWN, stick.getLeft() + stick.getWidth() / 2f, stick.getTop() + stick.getHeight() / 2f);
        TestHost.pump(0);
        touch(right, MotionEvent.ACTION_MOVE, stick.getRight() + 50, stick.getTop() - 50);
        byte[] pushed = TestHost.nextPacket(drone);
        assertEquals(255, pushed[1] & 0xff);
        assertEquals(255, pushed[2] & 0xff);
    }
}
