// Stand-in for the camera SDK (the camera is a device): callbacks that HnDevice delivers to the app,
// called on the device's background threads unless noted in HnDevice.
package com.privavio.hnmjpeg.Listener;

import android.graphics.Bitmap;

public interface HNMjpegListener {
    void createHNTCPSusscced(int ret);

    void revDataHNSocketUDP(byte[] buffer, int lenght);

    void revDataHNSocketTCP(int code);

    void videoDecodeSuccssed();

    void takePhotoSuccssed(Bitmap bitmap);

    void decodeYuvSusscced(byte[] buf, int width, int height);
}
