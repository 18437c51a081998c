package com.privavio.unity.kdmodel;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the host does for every test: points the drone and camera addresses at this machine and
 * tells Robolectric's MediaPlayer that every clip can be played.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void setUp(int droneUdpPort) {
        System.setProperty("kdmodel.udp.host", "127.0.0.1");
        System.setProperty("kdmodel.udp.port", String.valueOf(droneUdpPort));
        System.setProperty("hnmjpeg.host", "127.0.0.1");
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
