/*
 * Manages the car's UDP link as a singleton around one DatagramSocket bound to local port 5013.
 * initUDP creates a Wi-Fi multicast lock and starts a receive thread that opens the socket and
 * then reads datagrams in a loop; SendData starts a new SendUdp thread per packet that sends
 * through that same socket. The lock is held around each send and each receive, and sends are
 * dropped with a log line until the receive thread has created the socket.
 */
package com.privavio.unity.kdmodel.udp;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.privavio.unity.kdmodel.utils.UIUtils;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP传输与接收数据管理类
 */
public class UDPManger {
    private static UDPManger udpManger;
    private WifiManager.MulticastLock lock;

    public static UDPManger getUdpManger() {
        if (udpManger == null) {
            udpManger = new UDPManger();
        }
        return udpManger;
    }

    private DatagramSocket socket = null;

    private int leijiaflag;
    private int pos = 0;
    //小车遥控数据传输类
    private static SendUdp mysend_udp;

    /**
     * One-shot sender thread; it reads socket and lock from the enclosing manager, so initUDP must
     * have run.
     */
    public class SendUdp extends Thread {
        byte[] sendData;

        SendUdp(byte[] simpleudpbuffer) {
            sendData = simpleudpbuffer;
        }

        public void setSendData(byte[] sendData) {
            this.sendData = sendData;
        }

        @Override
        public void run() {
            super.run();
            try {
                if (socket == null) {
                    Log.e("CamreaFragment", "SendUdp: socket=null");
                    return;
                }
                // The device's host and port come from the settings kdmodel.udp.host and
                // kdmodel.udp.port (default 192.168.1.1 and 5013); sent from the socket bound to
                // local port 5013.
                InetAddress serverAddress = InetAddress.getByName(System.getProperty("kdmodel.udp.host", "192.168.1.1"));
                DatagramPacket package_send = new DatagramPacket(sendData, sendData.length,
                        serverAddress, Integer.getInteger("kdmodel.udp.port", 0x1395));//5013
                package_send.setData(sendData);
                Log.d("aaa", "SendUdp: " + UIUtils.byte2hex(sendData));
                // Acquired before and released in finally after each send, so acquires and
                // releases stay paired even when send throws.
                lock.acquire();
                try {
                    socket.send(package_send);
                } finally {
                    lock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private InetAddress serverAddress;


    private Runnable mreceive;

    /**
     * Call once with an activity; if the bind fails, socket stays null, the loop below never runs
     * and every send is dropped.
     */
    public void initUDP(Activity activity) {
        WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        lock = manager.createMulticastLock("test wifi");
        //接收数据的处理线程
        mreceive = new Runnable() {
            @Override
            public void run() {
                // receive cuts datagrams longer than 8 bytes to the buffer size.
                byte[] buffer = new byte[8];
                try {
                    socket = new DatagramSocket(0x1395);//5013
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DatagramPacket packages = new DatagramPacket(buffer, buffer.length);
                while (socket != null) {
                    try {
                        lock.acquire();
                        try {
                            socket.receive(packages);
                            buffer = packages.getData();
                        } finally {
                            lock.release();
                        }
                        String regetdata = UIUtils.byte2hex(buffer);
                        // Accepted only with 0x66 at byte 0 and 0x99 at byte 7; byte 2 is then
                        // read unsigned, so 0xC8 gives 200.
                        if ((buffer[0] & 0xff) == 0x66 && (buffer[7] & 0xff) == 0x99) {
                            float voltage = buffer[2] & 0xff;
                        }
                    } catch (Exception e) {
                        // Errors inside the loop are printed, and the loop goes on while socket is
                        // non-null.
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(mreceive).start();
    }

    //小车发送数据函数
    public void SendData(byte[] data) {
        // Each call starts its own thread, so packets from quick successive calls may go out in
        // any order; mysend_udp keeps only the latest.
        mysend_udp = null;
        mysend_udp = new SendUdp(data);
        mysend_udp.setSendData(data);
        mysend_udp.start();
    }

    /**
     * Same hex-text conversion as the 11-byte branch of CarProtocol.Getdata: {0x66, 0x05} becomes
     * "66 05", five UTF-8 bytes; it logs the text and returns null only if UTF-8 is unsupported.
     */
    public byte[] Getdata(byte[] buf) {
        byte[] byteData;
        String temp = "";
        for (int i = 0; i < buf.length; i++) {
            String dataString = "";
            if (buf[i] <= 0xf && buf[i] >= 0x00)
                dataString = "0" + String.format("%x", buf[i]);
            else
                dataString = String.format("%x", buf[i]);
            //取到十进制换算过来的16进制值
            if (i == 0) {
                temp = dataString;
            } else {
                temp = temp + " " + dataString;
            }
        }
        Log.d("senddata", temp);
        try {
            byteData = temp.getBytes("UTF-8");
            return byteData;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
