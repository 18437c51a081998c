/*
 * Robolectric tests that start MainActivity against a fake camera on loopback: a TCP server that
 * exchanges two-byte commands, and a UDP socket that receives the app's hello and sends JPEG
 * frames and status datagrams. setUp opens both sockets and publishes their ports through system
 * properties, which must happen before open launches the activity; open then checks the start
 * commands and learns the app's UDP address. Each test feeds device codes or datagrams and waits,
 * through until, for drawn bitmaps, icon resources, dialogs, toasts, saved files or further
 * commands.
 */
package com.privavio.unity.kdmodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.ui.activity.MainActivity;
import com.privavio.unity.kdmodel.ui.activity.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The camera link against a camera peer on loopback: TCP commands, UDP frames and status. */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    /**
     * drone comes from TestHost and is only closed here; camUdp and camTcp play the camera.
     */
    private DatagramSocket drone, camUdp;
    private ServerSocket camTcp;
    private Socket link;
    private DataInputStream in;
    /**
     * Source address of the app's UDP hello; udp sends every frame and status datagram there.
     */
    private SocketAddress app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        drone = TestHost.drone();
        // Port 0 picks a free port; the three-second timeouts make accept and receive fail instead
        // of hanging when the app never connects.
        camUdp = new DatagramSocket(0, lo);
        camUdp.setSoTimeout(3000);
        camTcp = new ServerSocket(0, 1, lo);
        camTcp.setSoTimeout(3000);
        System.setProperty("hnmjpeg.tcp.port", String.valueOf(camTcp.getLocalPort()));
        System.setProperty("hnmjpeg.udp.port", String.valueOf(camUdp.getLocalPort()));
        // Static settings survive between tests in one JVM, so each test starts from false.
        SettingsActivity.isFangzhuan = false;
        SettingsActivity.is720p = false;
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null) controller.pause().stop().destroy();
        // Cleared so a later test does not inherit these ports.
        System.clearProperty("hnmjpeg.tcp.port");
        System.clearProperty("hnmjpeg.udp.port");
        if (link != null) link.close();
        camTcp.close();
        camUdp.close();
        drone.close();
    }

    /** Opens MainActivity; the camera takes the link, the three start commands and the UDP hello. */
    private void open(int orientation) throws IOException {
        controller = TestHost.openMain();
        main = controller.get();
        // accept throws SocketTimeoutException after three seconds if the activity never connects.
        link = camTcp.accept();
        link.setSoTimeout(3000);
        in = new DataInputStream(link.getInputStream());
        // The orientation byte, 0x00 or 0x01 here, arrives as the third command, as [orientation,
        // 0].
        expect(0x08, 0x0a, orientation);
        DatagramPacket hello = new DatagramPacket(new byte[1], 1);
        camUdp.receive(hello);
        app = hello.getSocketAddress();
    }

    /** Commands the camera receives next (main looper run meanwhile), each [command, 0] or given as command << 8 | argument. */
    private void expect(int... cmds) throws IOException {
        for (int c : cmds) {
            // Waits until a whole two-byte command is buffered; an IOException ends the wait so
            // readFully raises it instead of a timeout.
            until(() -> {
                try {
                    return in.available() >= 2;
                } catch (IOException e) {
                    return true;
                }
            });
            byte[] m = new byte[2];
            in.readFully(m);
            // Values above 0xff carry their argument in the low byte: 0xF102 expects [0xF1, 0x02],
            // while 0x10 expects [0x10, 0].
            assertArrayEquals(new byte[]{(byte) (c > 0xff ? c >> 8 : c), (byte) (c > 0xff ? c : 0)}, m);
        }
    }

    private void tcp(int code, int value) throws IOException {
        link.getOutputStream().write(new byte[]{(byte) code, (byte) value});
    }

    private void udp(byte[] data) throws IOException {
        camUdp.send(new DatagramPacket(data, data.length, app));
    }

    private static byte[] jpeg(int w, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh TYPE_INT_RGB image is all black; only its size matters to the assertions.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static void until(BooleanSupplier done) {
        // Up to 150 rounds of TestHost.pump(20), checking after each; fail ends the test if the
        // condition never holds.
        for (int i = 0; i < 150; i++) {
            TestHost.pump(20);
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        TestHost.pump(0);
    }

    private int bg(int id) {
        // Resource id the background drawable was created from, so icons are compared by R.mipmap
        // id.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** What mplay draws: its bitmaps (size and place) and rotations. */
    private List<String> drawn() {
        List<String> ops = new ArrayList<>();
        // The recording canvas overrides only rotate and this drawBitmap overload, so other
        // drawing is not listed; entries read like "32x24 [0,0][w,h]" from Rect.toShortString.
        main.findViewById(R.id.mplay).draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                ops.add("rotate " + (int) degrees);
            }

            @Override
            public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
                ops.add(b.getWidth() + "x" + b.getHeight() + " " + dst.toShortString());
            }
        });
        return ops;
    }

    private List<File> saved(String ext) {
        // Suffix filter; "" matches every file, and a missing folder gives an empty list.
        File[] all = new File(AppData.Path_Photo_Video_Save).listFiles((d, n) -> n.endsWith(ext));
        return all == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(all));
    }

    private AlertDialog dialog(int message) {
        String text = main.getString(message);
        // Matches the message text exactly, so an older dialog with another message does not
        // satisfy the wait.
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(shadowOf(d).getMessage().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        TestHost.pump(0);
        // Each handled button must also close the dialog.
        assertFalse(d.isShowing());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void liveFrameShowsOnMplayWithVrSplitAndRotation() throws Exception {
        open(0x01);
        View mplay = main.findViewById(R.id.mplay);
        int w = mplay.getWidth(), h = mplay.getHeight(), half = w / 2;
        // Before any frame the 320x180 background bitmap fills the whole view.
        assertEquals(List.of("320x180 [0,0][" + w + "," + h + "]"), drawn()); // the aibg background
        udp(jpeg(32, 24));
        String full = "32x24 [0,0][" + w + "," + h + "]";
        until(() -> drawn().equals(List.of(full)));
        // VR mode draws the frame twice side by side; half uses integer division, so the left half
        // ends where the right one starts.
        List<String> split = List.of("32x24 [0,0][" + half + "," + h + "]", "32x24 [" + half + ",0][" + w + "," + h + "]");
        // Both exit buttons are tried; each must restore the single full-view draw and the main
        // layout.
        for (int exit : new int[]{R.id.vr_btn1, R.id.vr_btn2}) {
            click(R.id.vr_btn);
            assertEquals(split, drawn());
            assertEquals(View.VISIBLE, main.findViewById(exit).getVisibility());
            click(exit);
            assertEquals(List.of(full), drawn());
            assertEquals(View.VISIBLE, main.findViewById(R.id.mainlayout).getVisibility());
        }
        click(R.id.recbtn);
        // recbtn toggles a 180 degree rotation applied before the bitmap is drawn; a second click
        // removes it.
        assertEquals(List.of("rotate 180", full), drawn());
        click(R.id.recbtn);
        assertEquals(List.of(full), drawn());
    }

    @Test
    public void statusDatagramsSetBatteryAndSignalBands() throws Exception {
        open(0x01);
        int[][] steps = { // battery, signal byte; battery icon, signal icon (both as before where out of range)
                {24, 13, R.mipmap.uav_dianchi_1, R.mipmap.uav_signal_1},
                {25, 25, R.mipmap.uav_dianchi_2, R.mipmap.uav_signal_2},
                {74, 38, R.mipmap.uav_dianchi_3, R.mipmap.uav_signal_3},
                {100, 50, R.mipmap.uav_dianchi_4, R.mipmap.uav_signal_4},
                {0, 63, R.mipmap.uav_dianchi_0, R.mipmap.uav_signal_4},
                {101, 12, R.mipmap.uav_dianchi_0, R.mipmap.uav_signal_0}};
        for (int[] s : steps) {
            // Status datagram: fixed bytes 102 and 62, battery in byte 2, signal in byte 8, the
            // rest zero.
            byte[] status = {102, 62, (byte) s[0], 0, 0, 0, 0, 0, (byte) s[1], 0};
            udp(status);
            until(() -> bg(R.id.iv_dianchi) == s[2] && bg(R.id.iv_wifi_state) == s[3]);
        }
    }

    @Test
    public void deviceCodesShowDialogsAndDriveRecording() throws Exception {
        SettingsActivity.isFangzhuan = true;
        // isFangzhuan true makes open expect orientation byte 0x00.
        open(0x00);
        tcp(0x10, 0);
        press(dialog(R.string.sdcarderror), AlertDialog.BUTTON_POSITIVE);
        tcp(0x11, 0);
        AlertDialog full = dialog(R.string.sdcardfull);
        assertEquals(R.mipmap.maginon_kongzhi_tf_e, bg(R.id.maginon_kongzhi_tf_f));
        press(full, AlertDialog.BUTTON_NEGATIVE);
        tcp(0x14, 0);
        press(dialog(R.string.format_sd), AlertDialog.BUTTON_POSITIVE);
        // Confirming the format dialog makes the app send 0x15; cancelling it sends 0x16.
        expect(0x15);
        tcp(0x14, 0);
        press(dialog(R.string.format_sd), AlertDialog.BUTTON_NEGATIVE);
        expect(0x16);
        tcp(0x03, 0);
        // Device code 0x03 starts recording from the camera side: the app answers 0x05 and
        // switches the record icon.
        expect(0x05);
        assertEquals(R.mipmap.voide_ic2, bg(R.id.voide_btn));
        tcp(0x01, 0);
        // Code 0x01 ends with the zhanyong dialog showing.
        dialog(R.string.zhanyong);
    }

    @Test
    public void tfStateAndSizeSwitchFollowDeviceType() throws Exception {
        open(0x01);
        int[][] steps = { // device type (0xF0), TF state (0x06), icon
                {0, 1, R.mipmap.maginon_kongzhi_tf_n}, {0, 0, R.mipmap.maginon_kongzhi_tf_f},
                {2, 2, R.mipmap.maginon_kongzhi_tf_e}, {1, 2, R.mipmap.maginon_kongzhi_tf_n},
                {1, 0, R.mipmap.maginon_kongzhi_tf_f}};
        for (int[] s : steps) {
            // Device type is sent before each TF state; the expected icon depends on both, as the
            // table shows: state 2 gives tf_e for type 2 but tf_n for type 1.
            tcp(0xF0, s[0]);
            tcp(0x06, s[1]);
            until(() -> bg(R.id.maginon_kongzhi_tf_f) == s[2]);
            if (s[0] == 2) {
                click(R.id.modesize); // type 2 toggles the stream format asked for (is720p false: 1)
                // With type 2 the first size click already asks for 0xF102, where
                // sizeButtonAsksCameraAndItsAnswerRelabels sees 0xF101.
                expect(0xF102, 0x10);
            }
        }
    }

    @Test
    public void pictureButtonSavesNewestFrameAndTellsCamera() throws Exception {
        open(0x01);
        byte[] frame = jpeg(32, 24);
        udp(frame);
        // Waits for the frame to be drawn so the photo has a frame to save.
        until(() -> drawn().toString().contains("32x24"));
        List<File> photos = saved(".jpg");
        click(R.id.picture_btn);
        expect(0x04);
        assertEquals(main.getString(R.string.takephoto), toast());
        List<File> added = saved(".jpg");
        // removeAll compares files by path, leaving only the ones this click created.
        added.removeAll(photos);
        assertEquals(1, added.size());
        // The saved file is byte for byte the JPEG datagram that was sent.
        assertArrayEquals(frame, Files.readAllBytes(added.get(0).toPath()));
        // Device code 0x12 triggers the same photo path: command 0x04 and one more saved file.
        tcp(0x12, 0);
        expect(0x04);
        until(() -> saved(".jpg").size() == photos.size() + 2);
    }

    @Test
    public void recordButtonRecordsAviWithCounterAndThreeSecondGuard() throws Exception {
        open(0x01);
        List<File> videos = saved(".avi");
        click(R.id.voide_btn);
        expect(0x05);
        assertEquals(R.mipmap.voide_ic2, bg(R.id.voide_btn));
        TextView counter = main.findViewById(R.id.countdown);
        assertEquals(View.VISIBLE, counter.getVisibility());
        byte[] frame = jpeg(32, 24);
        // A frame is sent so the AVI has content; the final size check relies on it.
        udp(frame);
        until(() -> counter.getText().toString().equals("00:01"));
        click(R.id.voide_btn);
        // A stop click within three seconds of starting is ignored, so the icon stays on.
        assertEquals(R.mipmap.voide_ic2, bg(R.id.voide_btn));
        // Advancing the main looper clock three seconds lets the next click stop recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.voide_btn);
        expect(0x06);
        assertEquals(R.mipmap.voide_ic, bg(R.id.voide_btn));
        assertEquals(View.INVISIBLE, counter.getVisibility());
        List<File> added = saved(".avi");
        added.removeAll(videos);
        assertEquals(1, added.size());
        // The file must be larger than the one frame, so more than the raw JPEG was written.
        assertEquals(true, added.get(0).length() > frame.length);
    }

    @Test
    public void sizeButtonAsksCameraAndItsAnswerRelabels() throws Exception {
        open(0x01);
        click(R.id.modesize);
        expect(0xF101, 0x10);
        // The camera answers the size request with code 0x05: value 1 relabels to VGA and 2 to
        // 720P.
        tcp(0x05, 1);
        TextView size = main.findViewById(R.id.modesize);
        until(() -> size.getText().toString().equals("VGA"));
        click(R.id.modesize);
        expect(0xF102, 0x10);
        tcp(0x05, 2);
        until(() -> size.getText().toString().equals("720P"));
    }

    @Test
    public void withoutCameraPhotoAndRecordingOnlyToast() throws Exception {
        // Closing the server first means the activity finds no camera, so no link is accepted
        // here.
        camTcp.close();
        controller = TestHost.openMain();
        main = controller.get();
        List<File> before = saved("");
        click(R.id.picture_btn);
        assertEquals(main.getString(R.string.connectinformation), toast());
        // Reset so the second assertion sees a toast from the record click, not the photo click.
        ShadowToast.reset();
        click(R.id.voide_btn);
        assertEquals(main.getString(R.string.connectinformation), toast());
        assertEquals(R.mipmap.voide_ic, bg(R.id.voide_btn));
        // Neither click may create files.
        assertEquals(before, saved(""));
    }
}
