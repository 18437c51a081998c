/*
 * Menu screen with back, photo and video entries handled by one listener that dispatches on view
 * id; the photo and video entries record the choice in the static isphoto, then start
 * LookPhotoActivity to browse that kind of file.
 */
package com.zennetor.hn_photovideo_ftp.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privavio.unity.kdmodel.ui.activity.BaseActivity;
import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.photovideo.LookPhotoActivity;

/**
 * 选择看照片还是看视频；isphoto 决定 LookPhotoActivity 的模式
 */
public class PhotoVideoChooseActivity extends BaseActivity {

    public static boolean isphoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_video_choose);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.ll_pvc_back) {
                    finish();
                } else if (id == R.id.ll_pvc_photo || id == R.id.ll_pvc_video) {
                    // Set before startActivity; PhotoVideoAdapter and ViewPagerAdapter read it
                    // whenever they load files.
                    isphoto = (id == R.id.ll_pvc_photo);
                    startActivity(new Intent(PhotoVideoChooseActivity.this, LookPhotoActivity.class));
                }
            }
        };
        findViewById(R.id.ll_pvc_back).setOnClickListener(click);
        findViewById(R.id.ll_pvc_photo).setOnClickListener(click);
        findViewById(R.id.ll_pvc_video).setOnClickListener(click);
    }
}
