/*
 * Tests how MainActivity turns sticks, buttons, trims, speed steps, tilt and mode switches into
 * the UDP control packets read from a loopback socket. Each packet is read unsigned and its
 * checksum byte is checked before any field is asserted. Some tests also bring up a loopback TCP
 * server whose port is passed through a system property. The app connects to it as its camera, and
 * the test then sends a device type and reads the two-byte commands the app sends back. Timed
 * behaviour is checked by idling the Robolectric main looper, so pulses and flips end at exact
 * clock steps.
 */
package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.privavio.unity.kdmodel.ui.activity.MainActivity;
import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlightControlTest {
    /**
     * Ids of the left and right stick touch areas, which push uses to pick the matching stick
     * view.
     */
    private static final int L = R.id.ll_rockerbutton_left, RT = R.id.ll_rockerbutton_right;
    private DatagramSocket drone;
    private ServerSocket cameraServer;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        drone = TestHost.drone();
    }

    @After
    public void tearDown() throws Exception {
        // controller is null when a test failed before start() ran, so the guard keeps tearDown
        // from adding a second error.
        if (controller != null) controller.pause().stop().destroy();
        drone.close();
        // The property is cleared, so a camera port set by one test does not leak into the next.
        System.clearProperty("hnmjpeg.tcp.port");
        if (cameraServer != null) cameraServer.close();
    }

    private void start() {
        controller = TestHost.openMain();
        main = controller.get();
    }

    /** Starts with a camera on loopback; returns what the app sends it. */
    private DataInputStream startWithCamera(int deviceType) throws Exception {
        // Port 0 picks a free port, backlog 1 allows the single camera link, and binding to
        // loopback keeps it local.
        cameraServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        cameraServer.setSoTimeout(5000);
        // Must be set before start(), since the app reads it when it opens the camera link.
        System.setProperty("hnmjpeg.tcp.port", String.valueOf(cameraServer.getLocalPort()));
        start();
        // Blocks until the app connects, failing with a timeout after five seconds if it never
        // does.
        Socket link = cameraServer.accept();
        link.setSoTimeout(5000);
        // The first byte is sent exactly as the app expects it; the second byte is the device type
        // that selects the packet layout, as the two camera tests show.
        link.getOutputStream().write(new byte[]{(byte) 0xF0, (byte) deviceType});
        return new DataInputStream(link.getInputStream());
    }

    private static void awaitCommand(DataInputStream camera, int command) throws Exception {
        byte[] m = new byte[2];
        // Skips every two-byte message until one starts with the wanted command. m[0] is a signed
        // byte, so this matches commands 0 to 127, as used here. A closed stream ends with
        // EOFException and a silent one times out after five seconds.
        do camera.readFully(m); while (m[0] != command);
    }

    private void touch(View area, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Pumping with 0 lets any work posted by the touch run before the next event or packet
        // read.
        TestHost.pump(0);
    }

    /** Presses the stick's centre in its area and drags past its edge: dx, dy -1, 0 or 1 (screen axes). */
    private void push(int area, int dx, int dy) {
        View a = main.findViewById(area);
        View s = main.findViewById(area == L ? R.id.m_leftrockerbutton : R.id.m_rightrockerbutton);
        // Starts at the stick's centre in its parent's coordinates and moves one full width or
        // height away, which is enough to reach the end of travel.
        float x = s.getLeft() + s.getWidth() / 2f, y = s.getTop() + s.getHeight() / 2f;
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_MOVE, x + dx * s.getWidth(), y + dy * s.getHeight());
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++) main.findViewById(id).performClick();
    }

    /** Next packet, unsigned: [1] ail, [2] ele, [3] thr, [4] rudd, [5] flags. */
    private int[] packet() throws Exception {
        byte[] b = TestHost.nextPacket(drone);
        int[] p = new int[b.length];
        for (int i = 0; i < b.length; i++) p[i] = b[i] & 0xff;
        // Byte 6 must be the XOR of bytes 1 to 5. For an idle packet that is 128 ^ 128 ^ 0 ^ 128 ^
        // 0 = 128.
        assertEquals(p[1] ^ p[2] ^ p[3] ^ p[4] ^ p[5], p[6]);
        return p;
    }

    private static void later(long ms) {
        // Advances the main looper clock by ms and runs every task that falls due, so timed flags
        // expire at exact points.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void assertSticks(int[] p, int ail, int ele, int thr, int rudd) {
        assertEquals("ail", ail, p[1]);
        assertEquals("ele", ele, p[2]);
        assertEquals("thr", thr, p[3]);
        assertEquals("rudd", rudd, p[4]);
    }

    @Test
    public void sticksAndButtonsDriveTheControlPackets() throws Exception {
        start();
        int[] idle = packet();
        // The default layout is 11 bytes starting with 0x66; idle sticks sit at centre with
        // throttle 0.
        assertEquals(11, idle.length);
        assertEquals(0x66, idle[0]);
        assertSticks(idle, 128, 128, 0, 128);
        // Right stick up and right gives aileron and elevator 255. Left stick up and left gives
        // throttle 255 and rudder 0, since screen y grows downward.
        push(RT, 1, -1);
        push(L, -1, -1);
        assertSticks(packet(), 255, 255, 255, 0);
        click(R.id.up_btn, 1);
        assertEquals(0x01, packet()[5]);
        // The up-button flag has cleared within one second.
        later(1000);
        assertEquals(0, packet()[5]);
    }

    @Test
    public void speedStepsScaleAileronAndElevator() throws Exception {
        start();
        push(RT, 1, 1);
        // Pushing right and down gives full aileron and zero elevator at the default step.
        assertSticks(packet(), 255, 0, 0, 128);
        click(R.id.farm, 1);
        assertEquals("30%", ((TextView) main.findViewById(R.id.farm)).getText().toString());
        // At 30%, 128 + 0.3 × 127 ≈ 166 and 128 - 0.3 × 128 ≈ 89, so both axes move less than a
        // third of the way to their ends.
        assertSticks(packet(), 166, 89, 0, 128);
        click(R.id.farm, 1);
        assertSticks(packet(), 204, 51, 0, 128);
        click(R.id.farm, 1);
        // The third press returns to full travel, so the speed setting cycles through three steps.
        assertSticks(packet(), 255, 0, 0, 128);
    }

    @Test
    public void trimsMoveFourPerNotchStopAtTheEndsClampAndComeBackWhileSaveIsOn() throws Exception {
        // With isSave on, trims and the speed step must survive the activity being destroyed and
        // recreated.
        SharedPreferencesUtil.putData("isSave", true);
        start();
        assertSticks(packet(), 128, 128, 0, 128);
        click(R.id.leftd_c, 3);
        touch(main.findViewById(R.id.mtrl2), MotionEvent.ACTION_DOWN, 0, 0);
        click(R.id.rightd_c, 25);
        click(R.id.up_c, 2);
        // Two up notches move the elevator from 128 to 136, four per notch. 25 right notches stop
        // the aileron at 168, and the rudder trim ends at 136.
        assertSticks(packet(), 168, 136, 0, 136);
        push(RT, 1, -1);
        // A full push still tops out at 255 on both axes; the trim offset does not carry the value
        // past the end.
        assertSticks(packet(), 255, 255, 0, 136);
        click(R.id.farm, 1);
        controller.pause().stop().destroy();
        start();
        // The recreated activity restores the saved trims, and the speed label shows 30% again.
        assertSticks(packet(), 168, 136, 0, 136);
        assertEquals("30%", ((TextView) main.findViewById(R.id.farm)).getText().toString());
    }

    @Test
    public void pulsesHoldTheirFlagsForTheirTimeAndHeadlessStaysUntilTurnedOff() throws Exception {
        // Turns altitude hold on through its saved preference, so the flag byte holds that bit
        // from the start.
        SharedPreferencesUtil.putData("SP_SAVE_DINGGAO", true);
        start();
        click(R.id.leftd_c, 1);
        click(R.id.up_btn, 1);
        click(R.id.down_btn, 1);
        click(R.id.ai_stop, 1);
        click(R.id.ai_nohead, 1);
        click(R.id.tuoluo1, 1);
        int[] p = packet();
        // 0x97 is every pulse flag plus the held flags. After one second 0x90 remains; two seconds
        // later only 0x10, the headless flag, is left.
        assertEquals(0x97, p[5]);
        assertEquals(132, p[4]);
        later(1000);
        assertEquals(0x90, packet()[5]);
        later(2000);
        p = packet();
        assertEquals(0x10, p[5]);
        // The rudder is back at centre by now, after showing the one-notch trim offset of 4.
        assertEquals(128, p[4]);
        click(R.id.ai_nohead, 1);
        assertEquals(0, packet()[5]);
    }

    @Test
    public void armedFlipSendsFlipBitsAndTheExtremeOfThePushedSide() throws Exception {
        start();
        click(R.id.farm, 1);
        push(RT, -1, 0);
        int[] p = packet();
        assertEquals(0, p[5]);
        // With the 30% step, a full left push gives 128 - 0.3 × 128 ≈ 89.
        assertEquals(89, p[1]);
        click(R.id.roolcbtn, 1);
        p = packet();
        assertEquals(0x48, p[5]);
        // While the flip is armed, the pushed axis goes to its extreme (0 for left) and bits 0x48
        // are set. After 350 ms both return to normal.
        assertEquals(0, p[1]);
        later(350);
        p = packet();
        assertEquals(0, p[5]);
        assertEquals(89, p[1]);
        push(RT, 1, 1);
        click(R.id.roolcbtn, 1);
        p = packet();
        assertEquals(0x48, p[5]);
        // A diagonal push flips on the elevator side only: elevator goes to 0, while aileron keeps
        // its scaled 166.
        assertEquals(166, p[1]);
        assertEquals(0, p[2]);
        later(350);
        touch(main.findViewById(RT), MotionEvent.ACTION_UP, 0, 0);
        click(R.id.roolcbtn, 1);
        // The flip is armed with the stick released and then left for four seconds; the next push
        // must then show no flip bits and a normal scaled elevator.
        later(4000);
        push(RT, 0, -1);
        p = packet();
        assertEquals(0, p[5]);
        assertEquals(166, p[2]);
    }

    @Test
    public void altitudeHoldDecidesWhetherAReleasedLeftStickKeepsItsThrottle() throws Exception {
        start();
        View left = main.findViewById(L);
        push(L, 1, -1);
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        // Without altitude hold, a released left stick keeps full throttle, while the rudder
        // recentres to 128.
        assertSticks(packet(), 128, 128, 255, 128);
        click(R.id.dinggao, 1);
        push(L, 0, -1);
        assertEquals(255, packet()[3]);
        touch(left, MotionEvent.ACTION_UP, 0, 0);
        // With altitude hold toggled on, releasing the left stick returns throttle to the centre
        // value 128.
        assertSticks(packet(), 128, 128, 128, 128);
    }

    @Test
    public void tiltDrivesTheRightStickWhileTheGyroIsOn() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no orientation sensor by default; this one is added so the activity's
        // listener has something to register with.
        Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(tilt);
        start();
        click(R.id.gurty2, 1);
        // Orientation values are azimuth, pitch and roll; this tilt drives aileron to 255 and
        // elevator to 77.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(tilt).setValues(new float[]{0, -63, 27}).build());
        assertSticks(packet(), 255, 77, 0, 128);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(tilt).setValues(new float[]{0, 88, -60}).build());
        // A steeper tilt leaves both axes at the same values.
        assertSticks(packet(), 255, 77, 0, 128);
        controller.pause().resume();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(tilt).setValues(new float[]{0, 0, 0}).build());
        // After pause and resume, a level reading centres the stick, so the listener is registered
        // again on resume.
        assertSticks(packet(), 128, 128, 0, 128);
        click(R.id.gurty2, 1);
        assertSticks(packet(), 128, 128, 0, 128);
        // Turning the gyro off must unregister every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void leftHandModeSwapsTheStickAreas() throws Exception {
        // Saved left-hand mode must already be in place before the activity is built.
        SharedPreferencesUtil.putData("isRight", true);
        start();
        View root = main.getWindow().getDecorView();
        int[] at = new int[2];
        main.findViewById(R.id.m_leftrockerbutton).getLocationInWindow(at);
        // Touches three quarters across the window at the height of the left stick view, which in
        // this mode is the throttle side.
        float x = root.getWidth() * 3 / 4f, y = at[1] + 60;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_MOVE, x, y - 100);
        assertSticks(packet(), 128, 128, 255, 128);
    }

    @Test
    public void controlsOffStopThePacketsAndTellTheCamera() throws Exception {
        DataInputStream camera = startWithCamera(0);
        packet();
        click(R.id.onoroff_btn, 1);
        awaitCommand(camera, 24);
        TestHost.pump(150);
        // A 1 ms timeout turns receive into a quick drain loop for packets already queued before
        // the controls went off.
        drone.setSoTimeout(1);
        DatagramPacket any = new DatagramPacket(new byte[64], 64);
        try {
            while (true) drone.receive(any);
        } catch (SocketTimeoutException drained) {
            // Gives the app another 300 ms in which any packet would arrive if sending had not
            // stopped.
            TestHost.pump(300);
        }
        try {
            drone.receive(any);
            throw new AssertionError("a packet was sent while the controls were off");
        } catch (SocketTimeoutException expected) {
        }
        click(R.id.onoroff_btn, 1);
        // Turning the controls back on sends command 23 to the camera, and packets resume.
        awaitCommand(camera, 23);
        packet();
    }

    @Test
    public void servoTrimIsByteNineOfTheThirteenByteLayout() throws Exception {
        startWithCamera(1);
        TestHost.pump(300);
        int[] p = packet();
        // Device type 1 selects the 13-byte layout, whose byte 9 carries a servo value starting at
        // 50.
        assertEquals(13, p.length);
        assertEquals(50, p[9]);
        touch(main.findViewById(R.id.mtrl_left), MotionEvent.ACTION_DOWN, 0, 0);
        // One touch on the servo trim control moves byte 9 by 5.
        assertEquals(55, packet()[9]);
    }
}
