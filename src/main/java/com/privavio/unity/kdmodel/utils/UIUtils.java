/*
 * Static helpers with no shared state: a shutter click and a notification ringtone for feedback, a
 * spaced hex dump of bytes, and deletion of a single file.
 */
package com.privavio.unity.kdmodel.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.File;

/**
 * 声音、十六进制和文件的小工具
 */
public class UIUtils {

    /**
     * 拍照快门声；音量为 0 时不响
     */
    public static void shootSound(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
            return;
        }
        // MediaPlayer.create returns null when the file cannot be opened, so no sound plays then;
        // otherwise the player releases itself on completion.
        MediaPlayer shootMP = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        if (shootMP != null) {
            shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            shootMP.start();
        }
    }

    /**
     * 开始录像的提示音
     */
    public static void startAlarm(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * {0x0a, (byte) 0xff} 变成 "0a ff"
     */
    public static String byte2hex(byte[] buffer) {
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            if (i > 0) {
                h.append(' ');
            }
            // Masking with 0xff keeps negative bytes as 0..255, so (byte) 0xff prints ff rather
            // than ffffffff; an empty array gives an empty string.
            h.append(String.format("%02x", buffer[i] & 0xff));
        }
        return h.toString();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for a missing path or a directory; isFile short-circuits, so directories
        // are never deleted.
        return file.isFile() && file.delete();
    }
}
