// Stand-in for the camera SDK (the camera is a device): the link to the camera (TCP commands, UDP
// JPEG frames; host/ports only from system properties hnmjpeg.host, hnmjpeg.tcp.port, hnmjpeg.udp.port),
// frame display on HsnImgVideoView, photo saving and MJPG AVI recording.
// Wire: app->camera TCP 2-byte [command, argument]: hnTcpSend(c) = [c, 0]; hnTcpSendChangeSizeMode(m) = [0xF1, m].
// Wire: camera->app TCP 2-byte [code, value]: 0x05 size mode = value, 0x06 TF state = value, 0xF0 isMjpeg = value; then revDataHNSocketTCP(code).
// Wire: UDP, after a 1-byte hello [0x00] from the app: datagram starting FF D8 = one JPEG frame; anything else -> revDataHNSocketUDP.
package com.privavio.hnmjpeg.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privavio.hnmjpeg.Listener.HNMjpegListener;
import com.privavio.hnmjpeg.opengl2.imgvideo.HsnImgVideoView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class HnDevice {
    public static String[] MjpegWifiNamePre = {"HNCAM_", "HNUAV_"};

    /** Device type; 0 until the camera reports it (TCP code 0xF0). */
    public volatile int isMjpeg = 0;

    private final Context context;
    private final Object lock = new Object();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hn-tcp-send");
        t.setDaemon(true);
        return t;
    });

    private volatile HsnImgVideoView view;
    private volatile HNMjpegListener listener;
    private volatile boolean started, paused;
    private Thread worker;
    private volatile Socket tcp;
    private volatile OutputStream tcpOut;
    private volatile DatagramSocket udp;

    private volatile int wantedFormat, sizeMode, tfState;
    private volatile boolean sizeModeReported;
    private volatile String savePath;
    private volatile Bitmap background;
    private volatile boolean vr;
    private volatile float rotation;

    private volatile byte[] lastJpeg;
    private volatile int lastWidth, lastHeight;
    private volatile boolean firstDecoded;
    private AviWriter recorder;

    public HnDevice(Context context) {
        this.context = context;
    }

    public void startJLVideo(int mode) {
        wantedFormat = mode;
    }

    /** Frames are shown as they come: the app asks for no buffering (0). */
    public void setBufferNum(int n) {
    }

    public void start(HsnImgVideoView view, HNMjpegListener listener) {
        synchronized (lock) {
            if (started) return;
            started = true;
            this.view = view;
            this.listener = listener;
            if (view != null) {
                if (background != null) view.setBackgroundImage(background);
                view.setVR(vr);
                view.setAngle(rotation);
            }
            worker = new Thread(this::runLink, "hn-tcp");
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void setSaveMediaPath(String path) {
        savePath = path;
    }

    public void setSurfaceBg(Resources res, int resId) {
        background = BitmapFactory.decodeResource(res, resId);
        HsnImgVideoView v = view;
        if (v != null && background != null) v.setBackgroundImage(background);
    }

    public void hnTcpSend(int cmd) {
        send(new byte[]{(byte) cmd, 0});
    }

    public void hnTcpSendChangeSizeMode(int mode) {
        send(new byte[]{(byte) 0xF1, (byte) mode});
    }

    public int getWifiSizeMode() {
        return sizeMode;
    }

    public int getVideoformat() {
        return sizeModeReported ? sizeMode : wantedFormat;
    }

    public boolean getTFCardStatus() {
        return tfState != 0;
    }

    public int getJLTFCardStatus() {
        return tfState;
    }

    /** Photos are saved as the camera sent them, so the size asked for changes nothing. */
    public void setIsTalkPhotoSize(int size) {
    }

    /** Saves the newest received JPEG frame as it came, as a new .jpg in the save path. */
    public boolean talkPhoto(boolean b) {
        byte[] jpeg = lastJpeg;
        String path = savePath;
        if (jpeg == null || path == null) return false;
        try {
            File file = newFile(path, ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
        } catch (IOException e) {
            return false;
        }
        HNMjpegListener l = listener;
        if (l != null) l.takePhotoSuccssed(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        return true;
    }

    public boolean startStopRecording(boolean start) {
        synchronized (lock) {
            if (!start) {
                finishRecording();
                return true;
            }
            if (recorder != null) return true;
            if (tcpOut == null || savePath == null) return false;
            try {
                recorder = new AviWriter(newFile(savePath, ".avi"));
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    public void setIsVR(boolean vr) {
        this.vr = vr;
        HsnImgVideoView v = view;
        if (v != null) v.setVR(vr);
    }

    /** Cumulative rotation like a GL rotate; only the z component of the axis shows on screen. */
    public void setRotate(int angle, int x, int y, int z) {
        if (z == 0) return;
        // GL angles turn counter-clockwise on screen; the view takes clockwise degrees.
        rotation = ((rotation - angle * Integer.signum(z)) % 360 + 360) % 360;
        HsnImgVideoView v = view;
        if (v != null) v.setAngle(rotation);
    }

    public void Resume() {
        paused = false;
    }

    public void Pause() {
        paused = true;
    }

    public void release() {
        Thread w;
        synchronized (lock) {
            started = false;
            w = worker;
            worker = null;
            closeLink();
            finishRecording();
        }
        sender.shutdown();
        if (w != null) {
            w.interrupt();
            try {
                w.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- internals ----

    private void send(byte[] msg) {
        final OutputStream out = tcpOut;
        if (out == null) return;
        try {
            sender.execute(() -> {
                try {
                    out.write(msg);
                    out.flush();
                } catch (IOException ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static Integer intProp(String name) {
        try {
            return Integer.valueOf(System.getProperty(name));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void runLink() {
        while (started) {
            String host = System.getProperty("hnmjpeg.host");
            Integer port = intProp("hnmjpeg.tcp.port");
            if (host != null && port != null) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), 1000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    synchronized (lock) {
                        if (!started) {
                            s.close();
                            return;
                        }
                        tcp = s;
                        tcpOut = s.getOutputStream();
                    }
                    HNMjpegListener l = listener;
                    if (l != null) l.createHNTCPSusscced(0);
                    startUdp(s);
                    byte[] m = new byte[2];
                    while (started) {
                        in.readFully(m);
                        onTcpMessage(m[0] & 0xFF, m[1] & 0xFF);
                    }
                } catch (IOException ignored) {
                } finally {
                    synchronized (lock) {
                        closeLink();
                    }
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (!started) return;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void onTcpMessage(int code, int value) {
        if (code == 0x05) {
            sizeMode = value;
            sizeModeReported = true;
        } else if (code == 0x06) {
            tfState = value;
        } else if (code == 0xF0) {
            isMjpeg = value;
        }
        HNMjpegListener l = listener;
        if (l != null) l.revDataHNSocketTCP(code);
    }

    private void startUdp(Socket s) throws IOException {
        Integer port = intProp("hnmjpeg.udp.port");
        if (port == null) return;
        DatagramSocket u = new DatagramSocket();
        synchronized (lock) {
            if (tcp != s) {
                u.close();
                return;
            }
            udp = u;
        }
        u.send(new DatagramPacket(new byte[]{0}, 1, s.getInetAddress(), port));
        Thread t = new Thread(() -> receiveUdp(u), "hn-udp");
        t.setDaemon(true);
        t.start();
    }

    private void receiveUdp(DatagramSocket u) {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!u.isClosed()) {
            try {
                p.setLength(buf.length);
                u.receive(p);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(buf, p.getLength());
            if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
                onFrame(data);
            } else {
                HNMjpegListener l = listener;
                if (l != null) l.revDataHNSocketUDP(data, data.length);
            }
        }
    }

    private void onFrame(byte[] jpeg) {
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bmp != null) {
            lastWidth = bmp.getWidth();
            lastHeight = bmp.getHeight();
        }
        lastJpeg = jpeg;
        synchronized (lock) {
            if (recorder != null) {
                try {
                    recorder.addFrame(jpeg, lastWidth, lastHeight);
                } catch (IOException e) {
                    finishRecording();
                }
            }
        }
        if (bmp == null) return;
        HsnImgVideoView v = view;
        if (v != null && !paused) v.setFrame(bmp);
        HNMjpegListener l = listener;
        if (!firstDecoded && l != null) l.videoDecodeSuccssed();
        firstDecoded = true;
    }

    /** Caller holds lock. */
    private void closeLink() {
        tcpOut = null;
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException ignored) {
            }
            tcp = null;
        }
        if (udp != null) {
            udp.close();
            udp = null;
        }
    }

    /** Caller holds lock. */
    private void finishRecording() {
        if (recorder == null) return;
        try {
            recorder.close();
        } catch (IOException ignored) {
        }
        recorder = null;
    }

    private static File newFile(String dir, String ext) throws IOException {
        File d = new File(dir);
        d.mkdirs();
        String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File f = new File(d, base + ext);
        for (int i = 1; !f.createNewFile(); i++) {
            f = new File(d, base + "_" + i + ext);
        }
        return f;
    }

    /** Minimal RIFF AVI writer: one MJPG video stream, idx1 index; headers patched on close. */
    private static final class AviWriter {
        private static final int HEADER = 224; // RIFF(12) + LIST hdrl(8+192) + LIST movi header(12)
        private final File file;
        private final OutputStream out;
        private final ByteArrayOutputStream index = new ByteArrayOutputStream();
        private final long startNanos = System.nanoTime();
        private int frames, width, height, maxSize;
        private long moviBytes = 4; // the 'movi' fourcc

        AviWriter(File file) throws IOException {
            this.file = file;
            this.out = new java.io.BufferedOutputStream(new FileOutputStream(file));
            out.write(new byte[HEADER]);
        }

        void addFrame(byte[] jpeg, int w, int h) throws IOException {
            if (width == 0 && w > 0) {
                width = w;
                height = h;
            }
            int len = jpeg.length;
            ByteBuffer idx = le(16);
            idx.put(fourcc("00dc")).putInt(0x10).putInt((int) moviBytes).putInt(len);
            index.write(idx.array());
            ByteBuffer ch = le(8);
            ch.put(fourcc("00dc")).putInt(len);
            out.write(ch.array());
            out.write(jpeg);
            if ((len & 1) != 0) out.write(0);
            moviBytes += 8 + len + (len & 1);
            maxSize = Math.max(maxSize, len);
            frames++;
        }

        void close() throws IOException {
            byte[] idx = index.toByteArray();
            ByteBuffer ih = le(8);
            ih.put(fourcc("idx1")).putInt(idx.length);
            out.write(ih.array());
            out.write(idx);
            out.close();
            long us = (System.nanoTime() - startNanos) / 1000;
            int usPerFrame = frames > 0 ? (int) Math.max(1, Math.min(Integer.MAX_VALUE, us / frames)) : 100000;
            long riffSize = 4 + (8 + 192) + (8 + moviBytes) + (8 + idx.length);
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.write(header(riffSize, usPerFrame));
            }
        }

        private byte[] header(long riffSize, int usPerFrame) {
            ByteBuffer b = le(HEADER);
            b.put(fourcc("RIFF")).putInt((int) riffSize).put(fourcc("AVI "));
            b.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
            b.put(fourcc("avih")).putInt(56);
            b.putInt(usPerFrame).putInt(0).putInt(0).putInt(0x10) // us/frame, max bytes/s, padding, AVIF_HASINDEX
                    .putInt(frames).putInt(0).putInt(1).putInt(maxSize)
                    .putInt(width).putInt(height).putInt(0).putInt(0).putInt(0).putInt(0);
            b.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
            b.put(fourcc("strh")).putInt(56);
            b.put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putShort((short) 0).putShort((short) 0)
                    .putInt(0).putInt(usPerFrame).putInt(1000000).putInt(0).putInt(frames)
                    .putInt(maxSize).putInt(-1).putInt(0)
                    .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
            b.put(fourcc("strf")).putInt(40);
            b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                    .put(fourcc("MJPG")).putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
            b.put(fourcc("LIST")).putInt((int) moviBytes).put(fourcc("movi"));
            return b.array();
        }

        private static ByteBuffer le(int n) {
            return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        }

        private static byte[] fourcc(String s) {
            return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        }
    }
}
