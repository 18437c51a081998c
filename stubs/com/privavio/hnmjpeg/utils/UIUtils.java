// Stand-in for the camera SDK (the camera is a device): reads the SSID of the Wi-Fi network the
// phone is on, so the app can tell whether it is the camera's network.
package com.privavio.hnmjpeg.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class UIUtils {

    /** The current Wi-Fi SSID without surrounding quotes, or null when there is none. */
    public static String getConnectWifiSsid3(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        WifiInfo info = wm.getConnectionInfo();
        if (info == null) return null;
        String ssid = info.getSSID();
        if (ssid == null) return null;
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (ssid.isEmpty() || ssid.equals("<unknown ssid>")) return null;
        return ssid;
    }
}
