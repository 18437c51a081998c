/*
 * Plays a video bundled in the app inside MyVideoView, starting as soon as the screen is created.
 * The back text closes the screen.
 */
package com.privavio.unity.kdmodel.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.privavio.unity.kdmodel.R;
import com.privavio.unity.kdmodel.ui.view.MyVideoView;

public class PlayVideoActivity extends BaseActivity implements View.OnClickListener {

    private MyVideoView sfv_ijk;

    private TextView tv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        sfv_ijk = (MyVideoView) findViewById(R.id.sfv_ijk);
        tv_back = (TextView) findViewById(R.id.tv_back);

        tv_back.setOnClickListener(this);
        initIJK();
    }

    public void initIJK() {
        Log.d("BitmapUtils", "initIJK: ");
        // An android.resource URI locates the video by package name and numeric resource id. The
        // literal id must equal the id generated for the bundled video, or nothing will play.
        sfv_ijk.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/2131427342"));
        sfv_ijk.requestFocus();
        sfv_ijk.start();
    }

    @Override
    public void onClick(View v) {
        if (v == tv_back) {
            finish();
        }
    }
}
