/*
 * Builds one control packet for the car from four axis bytes, eight flag values and the duoji
 * byte. With isMjpeg equal to 1 it returns 13 raw bytes; otherwise it builds 11 bytes and returns
 * them as space-separated hex text in UTF-8.
 */
package com.privavio.unity.kdmodel.udp;

import java.io.UnsupportedEncodingException;

/**
 * 小车udp传输协议
 */
public class CarProtocol {
    public byte ail;
    public byte ele;
    public byte thr;
    public byte rudd;
    //一个字节中8个位的掩码
    public static int v1 = 0x01;
    public static int v2 = 0x02;
    public static int v3 = 0x04;
    public static int v4 = 0x08;
    public static int v5 = 0x10;
    public static int v6 = 0x20;
    public static int v7 = 0x40;
    public static int v8 = 0x80;

    /**
     * Getdata ORs b1 to b8 into one byte, so setting bN to vN sets that bit; b1=v1 and b3=v3 give
     * 0x05.
     */
    public int b1 = 0;
    public int b2 = 0;
    public int b3 = 0;
    public int b4 = 0;
    public int b5 = 0;
    public int b6 = 0;
    public int b7 = 0;
    public int b8 = 0;

    public byte duoji=0;

    public byte[] Getdata(int isMjpeg) {
        int senlen = 11;
        byte[] byteData;
        if (isMjpeg == 1) {
            senlen = 13;
            byteData = new byte[senlen];
            byteData[0] = 0x66;
            byteData[1] = ail;
            byteData[2] = ele;
            byteData[3] = thr;
            byteData[4] = rudd;
            //bit级别或一下键值重新赋值给byteData[5]
            byteData[5] = (byte) (b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8);
            //校验和：第1到第5字节异或
            int checksum = byteData[1] ^ byteData[2] ^ byteData[3] ^ byteData[4] ^ byteData[5];
            //byte转换为Int运算时会变成32位字长，所以取低八位
            byteData[6] = (byte) (checksum & 0xff);
            // After the checksum come 0x99, 0x77, duoji, two zero bytes, and 0x88 as the last
            // byte.
            byteData[7] = (byte) 0x99;
            byteData[8] = (byte) 0x77;
            //duoji
            byteData[9] = duoji;
            byteData[10]=0;
            byteData[11]=0;
            byteData[12]=(byte)0x88;


        } else {
            byteData = new byte[senlen];
            byteData[0] = 0x66;
            byteData[1] = ail;
            byteData[2] = ele;
            byteData[3] = thr;
            byteData[4] = rudd;
            //bit级别或一下键值重新赋值给byteData[5]
            byteData[5] = (byte) (b1 | b2 | b3 | b4 | b5 | b6 | b7 | b8);
            //校验和：第1到第5字节异或
            int checksum = byteData[1] ^ byteData[2] ^ byteData[3] ^ byteData[4] ^ byteData[5];
            //byte转换为Int运算时会变成32位字长，所以取低八位
            byteData[6] = (byte) (checksum & 0xff);


            // Tail of the 11-byte form: 0x99, 0x66, 0x00, 0x01.
            byteData[7] = (byte) 0x99;
            byteData[8] = (byte) 0x66;
            byteData[9] = (byte) 0x0;
            byteData[10] = (byte) 0x1;
            String temp = "";
            for (int i = 0; i < byteData.length; i++) {
                String dataString = "";
                // Values 0 to 15 get a leading zero; %x on a negative Byte adds 256, so 0x80
                // prints as 80 and every byte becomes two characters.
                if (byteData[i] <= 0xf && byteData[i] >= 0x00)
                    dataString = "0" + String.format("%x", byteData[i]);
                else
                    dataString = String.format("%x", byteData[i]);
                //取到十进制换算过来的16进制值
                if (i == 0) {
                    temp = dataString;
                } else {
                    temp = temp + " " + dataString;
                }
            }
            try {
                // The returned array is the text, not the packet: 11 bytes give 22 hex digits plus
                // 10 spaces, so 32 bytes.
                byteData = temp.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return byteData;
    }
}
