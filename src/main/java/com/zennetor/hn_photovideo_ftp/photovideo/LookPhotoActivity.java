/*
 * Shows saved photos or videos in a list, with a full-screen overlay (fl_big) on top of it. In
 * photo mode the overlay holds a ViewPager, and in video mode a video view with a seek bar;
 * PhotoVideoChooseActivity.isphoto picks the mode. onCreate binds the views, wires one shared
 * Click listener and sets the list adapter, then builds the pager adapter 200 ms later. Many views
 * are static so static code such as initIJK and updataTime can reach them, which means they are
 * valid only after onCreate has run. Deletions edit PhotoVideoAdapter.photoVideoDataList and then
 * refresh both adapters.
 */
package com.zennetor.hn_photovideo_ftp.photovideo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.ui.activity.BaseActivity;
import com.privavio.unity.kdmodel.ui.view.MyVideoView;
import com.privavio.unity.kdmodel.utils.UIUtils;
import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;
import com.zennetor.hn_photovideo_ftp.utils.DateUtil;

import java.io.File;

public class LookPhotoActivity extends BaseActivity {

    private LinearLayout ll_pv_back, ll_pv_choose, ll_pv_delete,ll_share_photo,ll_video_utils;
    private ImageView iv_choose_pv;
    /**
     * Static so code outside this instance can toggle them; each new onCreate overwrites them with
     * the newest activity's views.
     */
    public static LinearLayout ll_pv_back_big, ll_pv_delete_big;

    public static FrameLayout fl_big;
    private ListView lv_look_pv;
    private PhotoVideoAdapter photoVideoAdapter;
    public static ViewPagerAdapter viewPagerAdapter;

    public static ViewPager vp_bg_big;
    public static MyVideoView sfv_ijk;

    private static TextView tv_time_start, tv_time_last;
    private static SeekBar sb_video_play;

    private static MediaController mediaController;

    /**
     * Index of the photo page currently shown in vp_bg_big, used to delete or share that photo; it
     * stays 0 until the page listener fires.
     */
    private int iv_choose_num = 0;
    /**
     * Last seek bar percent (0 to 100) set by the user's finger, read when the drag ends.
     */
    private int mSeekto = 0;
    //全局手机屏幕宽高;
    private static int Swidth, Sheight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while photos or videos are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_loook_photo);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Swidth = windowManager.getDefaultDisplay().getWidth();
        Sheight = windowManager.getDefaultDisplay().getHeight();
        // Copies the screen size into MyVideoView's static WIDTH and HEIGHT fields.
        MyVideoView.WIDTH=Swidth;
        MyVideoView.HEIGHT=Sheight;

        ll_pv_back = (LinearLayout) findViewById(R.id.ll_pv_back);
        ll_pv_choose = (LinearLayout) findViewById(R.id.ll_pv_choose);
        iv_choose_pv = (ImageView) findViewById(R.id.iv_choose_pv);
        ll_pv_delete = (LinearLayout) findViewById(R.id.ll_pv_delete);
        lv_look_pv = (ListView) findViewById(R.id.lv_look_pv);

        ll_pv_back_big = (LinearLayout) findViewById(R.id.ll_pv_back_big);
        ll_pv_delete_big = (LinearLayout) findViewById(R.id.ll_pv_delete_big);

        ll_video_utils = (LinearLayout) findViewById(R.id.video_utils);

        fl_big = (FrameLayout) findViewById(R.id.fl_big);
        sfv_ijk = (MyVideoView) findViewById(R.id.sfv_ijk);
        vp_bg_big = (ViewPager) findViewById(R.id.vp_bg_big);

        tv_time_start = (TextView) findViewById(R.id.tv_time_start);
        tv_time_last = (TextView) findViewById(R.id.tv_time_last);
        sb_video_play = (SeekBar) findViewById(R.id.sb_video_play);
        ll_share_photo = (LinearLayout) findViewById(R.id.ll_share_photo);



        Click click = new Click();
        ll_pv_back.setOnClickListener(click);
        ll_pv_choose.setOnClickListener(click);
        ll_pv_delete.setOnClickListener(click);
        vp_bg_big.setOnClickListener(click);

        ll_pv_back_big.setOnClickListener(click);
        ll_pv_delete_big.setOnClickListener(click);
        sfv_ijk.setOnClickListener(click);
        ll_share_photo.setOnClickListener(click);


        sb_video_play.setOnSeekBarChangeListener(new SeebarChange());


        mediaController = new MediaController(this);

        // Photo mode has nothing to play, so the seek bar and time row are hidden from the start.
        if (PhotoVideoChooseActivity.isphoto) {
            ll_video_utils.setVisibility(View.GONE);
        }

        photoVideoAdapter = new PhotoVideoAdapter(LookPhotoActivity.this, new Handler());

        lv_look_pv.setAdapter(photoVideoAdapter);

        // 200ms  适配器加载完成  开始进行大图片  viewpager的设置
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPagerAdapter = new ViewPagerAdapter(LookPhotoActivity.this);
                vp_bg_big.setAdapter(viewPagerAdapter);
                // The page listener is attached in the same delayed block, so page tracking only
                // begins once the pager has its adapter.
                vp_bg_big.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        iv_choose_num = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }, 200);

        // 只有VM 才有效
        final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

    }


    private static Handler handler = new Handler();
    /**
     * Refreshes the seek bar and both time labels, then reposts itself every 200 ms while the
     * duration is still greater than the position; once playback reaches the end the loop stops
     * until something posts it again.
     */
    static Runnable updataTime = new Runnable() {
        @Override
        public void run() {
            if (sfv_ijk.getDuration() > sfv_ijk.getCurrentPosition()) {
                // Both values are truncated to whole seconds before dividing; 30500 ms of 120000
                // ms gives 30.0 / 120 = 0.25, so the bar is set to 25.
                float progress = (float) (sfv_ijk.getCurrentPosition() / 1000) / (sfv_ijk.getDuration() / 1000);
                sb_video_play.setProgress((int) (100.0F * progress));

                tv_time_last.setText(DateUtil.convertSecToTimeString(sfv_ijk.getDuration() / 1000));
                tv_time_start.setText(DateUtil.convertSecToTimeString(sfv_ijk.getCurrentPosition() / 1000));
                handler.postDelayed(updataTime, 200);
            }

        }
    };

    private static int mSeektoTime = 0;

    /**
     * Turns a finished drag on the seek bar into a seek on the video view.
     */
    private class SeebarChange implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are stored, so the setProgress calls from updataTime do not
            // overwrite the chosen position.
            if (fromUser) {
                mSeekto = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Bar percent to position: duration 120000 at 50 gives 1200 * 50 = 60000, and seekTo
            // receives those 60000 ms as they are (it takes milliseconds).
            mSeektoTime = ((sfv_ijk.getDuration() / 100) * mSeekto);
            sfv_ijk.seekTo(mSeektoTime);
            Log.d("cccc", "onStopTrackingTouch: " + ((sfv_ijk.getDuration() / 100) * mSeekto));
        }
    }

    /**
     * Single listener for every button in the list header and the overlay, dispatching on the view
     * id.
     */
    private class Click implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            int id = view.getId();
            if (id == R.id.ll_pv_back) {
                finish();
            } else if (id == R.id.ll_pv_choose) {
                // Leaving selection mode clears the marks and redraws the list; entering it only
                // flips the flag and icon.
                if (photoVideoAdapter.isChoicing) {//退出选择状态
                    photoVideoAdapter.isChoicing = false;
                    iv_choose_pv.setBackgroundResource(R.mipmap.fyd_gps_choose_pv_f);
                    photoVideoAdapter.clearChoose();
                    photoVideoAdapter.notifyDataSetChanged();
                } else {                         // 进入选择状态
                    photoVideoAdapter.isChoicing = true;
                    iv_choose_pv.setBackgroundResource(R.mipmap.fyd_gps_choose_pv_n);
                }
            } else if (id == R.id.ll_pv_delete) {
                // The confirm dialog opens only when at least one item is marked; otherwise a
                // toast asks the user to choose.
                if (photoVideoAdapter.getChooseSum() > 0) {
                    photoVideoAdapter.showNormalDialog();
                } else {
                    Toast.makeText(LookPhotoActivity.this, getString(R.string.choose), Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.ll_pv_back_big) {

                // Closing the overlay hides only the half that belongs to the other mode, leaving
                // the list visible again.
                fl_big.setVisibility(View.GONE);

                if (PhotoVideoChooseActivity.isphoto) {
                    sfv_ijk.setVisibility(View.GONE);

                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    }

                } else {
                    vp_bg_big.setVisibility(View.GONE);
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    }
                    // 停止播放，但是不释放资源， 有利于下次播放;

                    sfv_ijk.pause();
                }

            } else if (id == R.id.ll_pv_delete_big) {

                // Photo mode deletes the file for the current pager page, and video mode deletes
                // the file at playing_video_path. In both cases the matching list entry is removed
                // before the two adapters are refreshed, so they redraw without it.
                if(PhotoVideoChooseActivity.isphoto){
                    UIUtils.deleteFile(AppData.Path_Photo_Video_Save + "/" + photoVideoAdapter.photoVideoDataList.get(iv_choose_num).name);
                    photoVideoAdapter.photoVideoDataList.remove(iv_choose_num);
                }else{
                    UIUtils.deleteFile(PhotoVideoAdapter.playing_video_path);
                    photoVideoAdapter.photoVideoDataList.remove(photoVideoAdapter.chooseVideoNum);
                    if (mediaController.isShowing()) {
                        mediaController.hide();
                    }
                }
                photoVideoAdapter.updata();
                viewPagerAdapter.updata(true);
                fl_big.setVisibility(View.GONE);

            } else if (id == R.id.ll_share_photo) {
                // The file to share is resolved the same way as for deletion: the pager index for
                // photos, chooseVideoNum for videos.
                File file=null;
                if(PhotoVideoChooseActivity.isphoto){
                    file= new File(AppData.Path_Photo_Video_Save + "/" + photoVideoAdapter.photoVideoDataList.get(iv_choose_num).name);
                   }else {// 视频
                    file= new File(AppData.Path_Photo_Video_Save + "/" + photoVideoAdapter.photoVideoDataList.get(photoVideoAdapter.chooseVideoNum).name) ;
                }
                // A missing file ends the click silently, with no intent sent.
                if(file.exists()){
                    Uri imageUri = Uri.fromFile(file);             //文件的Uri
                    Log.e("share", "uri:" + imageUri);
                    Intent shareIntent = new Intent();              //创建分享的Intent
                    shareIntent.setAction(Intent.ACTION_SEND);     //设置分享行为
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);      //添加分享内容
                    if (PhotoVideoChooseActivity.isphoto) {
                        shareIntent.setType("image/*");
                    }else {
                        shareIntent.setType("video/*");
                    }
                    //创建分享的Dialog
                    startActivity(Intent.createChooser(shareIntent, "分享到"));
                }

            }
        }
    }


    /**
     * Plays the file at PhotoVideoAdapter.playing_video_path in the overlay's video view with the
     * shared MediaController attached. Call it only after onCreate, because sfv_ijk and
     * mediaController are null until then.
     */
    public static void initIJK() {
        Log.d("BitmapUtils", "initIJK: ");
        sfv_ijk.setVideoPath(PhotoVideoAdapter.playing_video_path);
        sfv_ijk.setMediaController(mediaController);
        mediaController.setMediaPlayer(sfv_ijk);
        sfv_ijk.requestFocus();
        sfv_ijk.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
