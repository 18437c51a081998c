/*
 * Shared set-up and helpers for the Robolectric tests. setUp writes the system properties the app
 * and the camera read for their addresses, and gives every MediaPlayer data source a playable
 * description. It then clears the static instance field of SharedPreferencesUtil by reflection and
 * calls getInstance again, so the singleton binds to the current application instead of keeping an
 * earlier test's. drone() opens a loopback socket and runs setUp with that socket's port;
 * nextPacket then reads from it. pump joins real time and the paused main looper, because the
 * app's timers run on real threads but post their results to that looper.
 */
package com.privavio.unity.kdmodel;

import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.ui.activity.MainActivity;
import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * What the host does for every test: points the drone and camera addresses at this machine, tells
 * Robolectric's MediaPlayer that every clip can be played, and gives the preferences of this test's
 * application (Robolectric makes a new one per test in the same process). Also the drone's side of
 * the control link.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void setUp(int droneUdpPort) {
        System.setProperty("kdmodel.udp.host", "127.0.0.1");
        System.setProperty("kdmodel.udp.port", String.valueOf(droneUdpPort));
        System.setProperty("hnmjpeg.host", "127.0.0.1");
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay: every source
        // reports 1000 ms of media and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        try {
            Field instance = SharedPreferencesUtil.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A static field keeps its value across tests in one process; setting it to null makes
            // the next getInstance build a new instance for this test's application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the set-up at once instead of leaving the old
            // instance in place.
            throw new AssertionError(e);
        }
        SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication(), AppData.SP_SAVE_NAME);
    }

    /** A drone on this machine that the control packets go to; sets the host up for it. */
    public static DatagramSocket drone() throws IOException {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the socket
        // local to this machine.
        DatagramSocket drone = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // After this, the app sends its control packets to this socket's port; a later plain setUp
        // call with another port would send them elsewhere.
        setUp(drone.getLocalPort());
        return drone;
    }

    /** MainActivity started, resumed and with the window focus, as the launcher opens it. */
    public static ActivityController<MainActivity> openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    }

    /** Lets real-time timers and threads run, then runs what they posted to the main looper. */
    public static void pump(long realMillis) {
        try {
            // Real sleep, because the app's timers and threads run on real time, not on the
            // looper's paused clock.
            Thread.sleep(realMillis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs only the tasks already due on the main looper; the looper's clock does not move.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The next control packet built after this call, as bytes (the hex-text layout is read back
     * into its 11 bytes). Packets already on their way are dropped first.
     */
    public static byte[] nextPacket(DatagramSocket drone) throws IOException {
        // 64 bytes is enough for the packets expected here: 13 raw bytes, or 11 bytes as two-digit
        // hex separated by spaces (32 characters).
        byte[] buf = new byte[64];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        pump(100);
        // Draining pass: with a 1 ms timeout, every datagram already queued is read and thrown
        // away until a receive times out.
        drone.setSoTimeout(1);
        try {
            while (true) {
                drone.receive(packet);
            }
        } catch (SocketTimeoutException drained) {
            // From here each wait is 50 ms; with 100 rounds of a 20 ms pump plus the wait, the
            // helper gives up after about 7 seconds.
            drone.setSoTimeout(50);
        }
        for (int i = 0; i < 100; i++) {
            pump(20);
            try {
                drone.receive(packet);
            } catch (SocketTimeoutException none) {
                continue;
            }
            byte[] data = Arrays.copyOf(buf, packet.getLength());
            // A datagram of exactly 13 bytes is taken as binary and returned as it is; any other
            // length is read as hex text.
            if (data.length == 13) {
                return data;
            }
            String[] hex = new String(data, StandardCharsets.UTF_8).split(" ");
            byte[] bytes = new byte[hex.length];
            for (int b = 0; b < hex.length; b++) {
                // The cast keeps the low 8 bits, so "ff" gives 255 and becomes the byte -1;
                // callers mask with 0xff to read it back as 255.
                bytes[b] = (byte) Integer.parseInt(hex[b], 16);
            }
            return bytes;
        }
        throw new AssertionError("no control packet arrived");
    }
}
