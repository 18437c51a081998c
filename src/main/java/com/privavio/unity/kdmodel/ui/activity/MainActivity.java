/*
 * Runs the live control screen: it shows video from an HnDevice and turns on-screen sticks, trim
 * bars, tilt and speech results into the fields of one shared CarProtocol, which it hands to
 * UDPManger. onCreate wires the views and starts the device. onResume starts a 60 ms Timer whose
 * ticks run on the main thread, mix stick, tilt, speed and trim values into mCarprotocol, and call
 * sendData while the controls are shown. Buttons and voice commands set single CarProtocol fields
 * for a fixed span through delayed Handler posts, so the send loop sees them on the ticks in
 * between. HNListener takes device callbacks and posts battery, signal, TF card and resolution
 * updates or dialogs to handler.
 */
package com.privavio.unity.kdmodel.ui.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;
import com.privavio.hnmjpeg.Listener.HNMjpegListener;
import com.privavio.hnmjpeg.device.HnDevice;
import com.privavio.hnmjpeg.opengl2.imgvideo.HsnImgVideoView;
import com.privavio.hnmjpeg.voice.AudioDecoder;
import com.privavio.unity.kdmodel.R;
import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.spekers.PocketSphinxPlugin;
import com.privavio.unity.kdmodel.udp.CarProtocol;
import com.privavio.unity.kdmodel.udp.UDPManger;
import com.privavio.unity.kdmodel.ui.view.DarwView;
import com.privavio.unity.kdmodel.ui.view.Myctrlbar;
import com.privavio.unity.kdmodel.ui.view.RockerButton;
import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;
import com.privavio.unity.kdmodel.utils.UIUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener, DarwView.Listener {

    /**
     * Both handlers, like handler below, are built in field initializers while the activity is
     * constructed on the main thread, so every Runnable posted to them runs on the UI thread.
     * mHandler times the command pulses and the send ticks; mHandler2 times the roll arming window
     * and the record clock.
     */
    Handler mHandler = new Handler();
    Handler mHandler2 = new Handler();
    /**
     * ison true means the flight controls are hidden and sendData is skipped; it starts false, so
     * the loop sends from its first tick. isstart tracks the list panel. isnohead starts true,
     * which means that mode is off. isgyro tells whether tilt drives the right stick.
     */
    boolean ison = false, isstart = false, isnohead = true, isgyro = false;
    /**
     * Speed step: 0, 1 and 2 scale the right stick's deflection by 0.3, 0.6 and 1.0 in
     * timersendTask and show as 30%, 60% and 100%.
     */
    int speed = 2;
    TextView textViewlog;

    TextView recbtn;
    TextView connectext;
    /**
     * Set only after hnDevice accepts a start request; while true, the back and playback buttons
     * keep the screen open.
     */
    private boolean isRecoding = false;
    private HNListener hnListener;
    /**
     * 当前录像的时间计数
     */
    private static int recordTimeCount = 0;
    /**
     * 全局的Handler对象
     */
    private Handler handler = new Handler();

    /**
     * 录像计时定时器
     */
    public Timer mCountTimeTask;
    /**
     * Set from screen density in getWindDisplay: 0.8 below 300 dpi, otherwise 1. It is static, so
     * all instances share one value.
     */
    public static float scale = 1.0f;
    private AudioDecoder audioDecoder;
    /**
     * Shared between the input handlers and the send loop: each tick writes thr, rudd, ail, ele
     * and duoji, while buttons and voice results set other fields for fixed spans. Every writer
     * shown here runs on the main thread.
     */
    CarProtocol mCarprotocol = new CarProtocol();
    MySensorEventListener mySensorEventListener;
    Sensor mOrientation;
    private SensorManager mSensorManager;
    ImageButton mBackbtn, mPictruebtn, mVoidebtn, mPictrueorvoidebtn, mListstart, mupbtn, mVRbtn, mNoheadbtn, mStopbtn, mRollbtn, mDownbtn, mTuoluobtn, maginon_kongzhi_tf_f;
    ImageView mleftbtn1, mleftbtn2, mrightbtn1, mrightbtn2, mtopbtn1, mtopbtn2;
    private ImageButton mBtnImageDarwBtn;//画线
    private ImageButton mBtnImageVoiceBtn;//语音
    LinearLayout mToplayout, mLineear, mFootlayout, mMidlayout;
    RelativeLayout mRelayout1, mRelayout2, mMainRelayout;
    RockerButton mLeftRockerBtn, mRightRockerBtn;
    PocketSphinxPlugin mpockets;
    ImageButton mroolbtn, mdinggao, mvrbtn, mvrbtn2;
    DarwView mydarw;
    TextView mSpeedbtn, mOnorOff, mtitle/*语音识别文字显示*/;
    ImageView mBg;
    public ImageView iv_photo;
    private HsnImgVideoView mplay;
    /**
     * misfrist makes onWindowFocusChanged run its layout setup once; misdarwmodel and misspker
     * track the draw and voice toggles.
     */
    boolean misfrist = true, misdarwmodel = false, misspker = false, isrec = false;
    Myctrlbar mleftctrl1, mRighttctrl1, mRightctrl2;
    private TextView mCountdown;
    private TextView modesize;

    /**
     * Replaced on each timersendTask call and cancelled in onDestroy; onPause leaves it running.
     */
    public Timer mSendTimer;

    private HnDevice hnDevice;

    private Toast mToastShort;
    /**
     * mBegainTrun is the armed state set by the roll button for up to 4000 ms; mstartTrun is true
     * during the 350 ms flip pulse. forword holds the flip direction: 1 and 2 for right-stick x at
     * +0.75 or -0.75 and beyond, 3 and 4 for y likewise, 0 for none.
     */
    boolean mBegainTrun = false, mstartTrun = false;
    int forword = 0;

    private RelativeLayout ll_rockerbutton_left, ll_rockerbutton_right;
    private LinearLayout leftbtn;
    /**
     * Both are read from preferences in onCreate before InitView, which needs isSave. isRight
     * swaps the two stick areas on first focus; isSave turns on loading and storing of speed and
     * trims.
     */
    boolean isRight = false, isSave = false;
    private Myctrlbar mtrl_left;

    ImageView iv_dianchi, iv_wifi_state,iv_photo_datoutie;

    LinearLayout ll_douying;
    private TextView tv_douying;
    private boolean isAi = false;

    /**
     * When posted, it re-posts itself on handler every 1000 ms and does no other work;
     * handler.removeCallbacks is what ends it.
     */
    Runnable runnableAi = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(runnableAi, 1000);
        }
    };
    int send_ison_flag = 0;
    /*陀螺仪换算后的摇杆偏移值*/
    float sensorX = 0, sensorY = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕唤醒状态
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Preferences are read before InitView because InitView checks isSave to decide whether to
        // load the saved speed.
        isRight = (boolean) SharedPreferencesUtil.getData("isRight", false);
        isSave = (boolean) SharedPreferencesUtil.getData("isSave", false);
        // InitView has to run before hnDevice.start, which receives the mplay view found there.
        InitView();
        SetupPocketSphinx();
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        hnListener = new HNListener();
        hnDevice = new HnDevice(this);
        // Passes 2 when SettingsActivity.is720p is set and 1 otherwise; the buffer count comes
        // from the launching intent and is 0 when the extra is absent.
        hnDevice.startJLVideo(SettingsActivity.is720p ? 2 : 1);
        hnDevice.setBufferNum(getIntent().getIntExtra("bufferNum", 0));

        // From here on the device reports through hnListener, whose view updates go through
        // handler.
        hnDevice.start(mplay, hnListener);
        hnDevice.setSaveMediaPath(AppData.Path_Photo_Video_Save);//设置保存路径
        hnDevice.setSurfaceBg(getResources(), R.mipmap.aibg);
        // Set up after the device starts; sendData uses the same singleton on every tick.
        UDPManger.getUdpManger().initUDP(this);
    }
    /**
     * Binds the views, sends most clicks to onClick and both stick areas to OnTouch, and restores
     * the speed label. Its two inline listeners toggle speech and drawing. It also loads
     * LauncherActivity.isDinggao from preferences, which onWindowFocusChanged later applies to the
     * views.
     */
    private void InitView() {
        mBtnImageDarwBtn = (ImageButton) findViewById(R.id.darwline);
        mBtnImageVoiceBtn = (ImageButton) findViewById(R.id.voicebtn);
        mydarw = (DarwView) findViewById(R.id.Darwbg);
        mydarw.setListener(this);
        mtitle = (TextView) findViewById(R.id.title);
        mBg = (ImageView) findViewById(R.id.iv_beijing);
        mplay = (HsnImgVideoView) findViewById(R.id.mplay);
        mtopbtn1 = (ImageView) findViewById(R.id.up_c);
        mtopbtn2 = (ImageView) findViewById(R.id.down_c);
        mleftbtn1 = (ImageView) findViewById(R.id.left_c);
        mleftbtn2 = (ImageView) findViewById(R.id.leftd_c);
        mrightbtn1 = (ImageView) findViewById(R.id.right_c);
        mrightbtn2 = (ImageView) findViewById(R.id.rightd_c);
        mySensorEventListener = new MySensorEventListener();
        mroolbtn = (ImageButton) findViewById(R.id.roolcbtn);
        mdinggao = (ImageButton) findViewById(R.id.dinggao);
        mLineear = (LinearLayout) findViewById(R.id.btnvir);
        mRelayout1 = (RelativeLayout) findViewById(R.id.layoutsrv1);
        mRelayout2 = (RelativeLayout) findViewById(R.id.layoutsrv2);
        mMainRelayout = (RelativeLayout) findViewById(R.id.mainlayout);
        mMidlayout = (LinearLayout) findViewById(R.id.mid_layout);
        mFootlayout = (LinearLayout) findViewById(R.id.foot_layout);
        mLeftRockerBtn = (RockerButton) findViewById(R.id.m_leftrockerbutton);
        mRightRockerBtn = (RockerButton) findViewById(R.id.m_rightrockerbutton);
        mToplayout = (LinearLayout) findViewById(R.id.topbtn);
        mBackbtn = (ImageButton) findViewById(R.id.back_btn);
        mPictruebtn = (ImageButton) findViewById(R.id.picture_btn);
        mVoidebtn = (ImageButton) findViewById(R.id.voide_btn);
        mPictrueorvoidebtn = (ImageButton) findViewById(R.id.voidepictrue_btn);
        mSpeedbtn = (TextView) findViewById(R.id.farm);
        mOnorOff = (TextView) findViewById(R.id.onoroff_btn);
        mListstart = (ImageButton) findViewById(R.id.list_btn);
        mupbtn = (ImageButton) findViewById(R.id.up_btn);
        mVRbtn = (ImageButton) findViewById(R.id.vr_btn);
        mNoheadbtn = (ImageButton) findViewById(R.id.ai_nohead);
        mStopbtn = (ImageButton) findViewById(R.id.ai_stop);
        mTuoluobtn = (ImageButton) findViewById(R.id.gurty2);
        mRollbtn = (ImageButton) findViewById(R.id.tuoluo1);
        mDownbtn = (ImageButton) findViewById(R.id.down_btn);
        mvrbtn = (ImageButton) findViewById(R.id.vr_btn1);
        mvrbtn2 = (ImageButton) findViewById(R.id.vr_btn2);
        maginon_kongzhi_tf_f = (ImageButton) findViewById(R.id.maginon_kongzhi_tf_f);
        textViewlog = (TextView) findViewById(R.id.logtext);
        recbtn = (TextView) findViewById(R.id.recbtn);
        mleftctrl1 = (Myctrlbar) findViewById(R.id.mtrl2);
        mRighttctrl1 = (Myctrlbar) findViewById(R.id.mtrl);
        mRightctrl2 = (Myctrlbar) findViewById(R.id.mtrl3);
        mCountdown = (TextView) findViewById(R.id.countdown);
        modesize = (TextView) findViewById(R.id.modesize);

        ll_rockerbutton_left = (RelativeLayout) findViewById(R.id.ll_rockerbutton_left);
        ll_rockerbutton_right = (RelativeLayout) findViewById(R.id.ll_rockerbutton_right);

        iv_dianchi = (ImageView) findViewById(R.id.iv_dianchi);
        iv_wifi_state = (ImageView) findViewById(R.id.iv_wifi_state);
        leftbtn = (LinearLayout) findViewById(R.id.leftbtn);
        mtrl_left = (Myctrlbar) findViewById(R.id.mtrl_left);

        iv_photo_datoutie = (ImageView) findViewById(R.id.iv_photo_datoutie);
        tv_douying = (TextView) findViewById(R.id.tv_douying);
        ll_douying = (LinearLayout) findViewById(R.id.ll_douying);

        // a15s_kongzhi_11, leftbg and rightbg are declared at the end of the class.
        a15s_kongzhi_11 = (ImageView) findViewById(R.id.a15s_kongzhi_11);
        leftbg = (LinearLayout) findViewById(R.id.leftbg);
        rightbg = (LinearLayout) findViewById(R.id.rightbg);

        mBackbtn.setOnClickListener(this);
        mPictruebtn.setOnClickListener(this);
        mVoidebtn.setOnClickListener(this);
        mPictrueorvoidebtn.setOnClickListener(this);
        mSpeedbtn.setOnClickListener(this);
        mOnorOff.setOnClickListener(this);
        mListstart.setOnClickListener(this);
        mupbtn.setOnClickListener(this);
        mVRbtn.setOnClickListener(this);
        mNoheadbtn.setOnClickListener(this);
        mStopbtn.setOnClickListener(this);
        mTuoluobtn.setOnClickListener(this);
        mRollbtn.setOnClickListener(this);
        mDownbtn.setOnClickListener(this);
        mvrbtn.setOnClickListener(this);
        mvrbtn2.setOnClickListener(this);
        mroolbtn.setOnClickListener(this);
        mdinggao.setOnClickListener(this);
        mtopbtn1.setOnClickListener(this);
        mtopbtn2.setOnClickListener(this);
        mleftbtn1.setOnClickListener(this);
        mleftbtn2.setOnClickListener(this);
        mrightbtn1.setOnClickListener(this);
        mrightbtn2.setOnClickListener(this);
        modesize.setOnClickListener(this);
        ll_douying.setOnClickListener(this);
        a15s_kongzhi_11.setOnClickListener(this);
        recbtn.setOnClickListener(this);
        ll_rockerbutton_left.setOnTouchListener(new OnTouch());
        ll_rockerbutton_right.setOnTouchListener(new OnTouch());
        // The stored speed is used only when saving is on; otherwise the field default of 2 stays.
        if (isSave) {
            speed = (int) SharedPreferencesUtil.getData("speed", 2);
        }
        // Only 0, 1 and 2 set the label; any other stored value leaves the layout's own text.
        if (speed == 0)
            mSpeedbtn.setText("30%");
        else if (speed == 1)
            mSpeedbtn.setText("60%");
        else if (speed == 2)
            mSpeedbtn.setText("100%");

        LauncherActivity.isDinggao = (boolean) SharedPreferencesUtil.getData(AppData.SP_SAVE_DINGGAO, false);
        /*语音设置*/
        mBtnImageVoiceBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Listening starts when misspker turns true and stops when it turns false; the
                // title view that shows recognised text is visible only while listening.
                misspker = !misspker;
                if (misspker) {
                    mtitle.setVisibility(View.VISIBLE);
                    start();
                    mBtnImageVoiceBtn.setBackgroundResource(R.mipmap.mic2);
                } else {
                    mtitle.setVisibility(View.INVISIBLE);
                    stop();
                    mBtnImageVoiceBtn.setBackgroundResource(R.mipmap.mic);
                }
            }
        });
        /*画线跟随设置*/
        mBtnImageDarwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving draw mode clears mydarw.mMypointList and restores the right stick's
                // opacity, which entering draw mode sets to 0.
                misdarwmodel = !misdarwmodel;
                if (misdarwmodel) {
                    mydarw.setVisibility(View.VISIBLE);
                    mRightRockerBtn.setAlpha(0);
                    mBtnImageDarwBtn.setBackgroundResource(R.mipmap.darw2);
                } else {
                    mydarw.setVisibility(View.INVISIBLE);
                    mydarw.mMypointList.clear();
                    mRightRockerBtn.setAlpha(1);
                    mBtnImageDarwBtn.setBackgroundResource(R.mipmap.draw1);
                }
            }
        });

    }

    /**
     * Dispatches by view id. Most cases only flip a flag or pulse a CarProtocol field; the send
     * loop in timersendTask turns that state into packets.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /*循环切换画线跟随的档位*/
            case R.id.a15s_kongzhi_11:
                // Cycles the index through 0..4 and sets mydarw.detely by integer division, so
                // indexes 0 to 4 give 300, 150, 100, 75 and 60.
                a15s_kongzhi_11_flag++;
                a15s_kongzhi_11_flag = a15s_kongzhi_11_flag < a15s_kongzhi_11_list.length ? a15s_kongzhi_11_flag : 0;
                a15s_kongzhi_11.setBackgroundResource(a15s_kongzhi_11_list[a15s_kongzhi_11_flag]);
                mydarw.detely = 300 / (a15s_kongzhi_11_flag + 1);
                break;
            /*返回键*/
            case R.id.back_btn:
                // While recording, the screen stays open and only a toast is shown.
                if (isRecoding) {
                    showToast(getString(R.string.stopvideo));
                } else {
                    finish();
                }
                break;
            /*拍照*/
            case R.id.picture_btn:
                // talkPhoto returns whether the capture was accepted; only then is the extra
                // command sent and the shutter sound played.
                if (hnDevice.talkPhoto(true)) {
                    hnDevice.hnTcpSend(0x04);
                    showToastShort(getResources().getString(R.string.takephoto));
                    UIUtils.shootSound(this);
                } else {
                    showToastShort(getResources().getString(R.string.connectinformation));
                }
                break;
            /*录像*/
            case R.id.voide_btn:
                startStopRecording();
                break;
            /*回放*/
            case R.id.voidepictrue_btn:
                if (isRecoding) {
                    showToast(getString(R.string.stopvideo));
                } else {
                    Intent intent = new Intent(this, PhotoVideoChooseActivity.class);
                    boolean isTF = false;
                    // isMjpeg 1 uses the boolean card status; otherwise the numeric status counts
                    // as a card when it is 1 or 2, the values the 0x06 handler shows as normal and
                    // faulty. The non-short-circuit | calls getJLTFCardStatus twice.
                    if (hnDevice.isMjpeg == 1) {
                        isTF = hnDevice.getTFCardStatus();
                    } else {
                        isTF = (hnDevice.getJLTFCardStatus() == 1) | (hnDevice.getJLTFCardStatus() == 2);
                    }
                    intent.putExtra("isTF", isTF);
                    intent.putExtra("isMjpeg", hnDevice.isMjpeg);
                    intent.putExtra("Language", LauncherActivity.Language);
                    startActivity(intent);
                }
                break;
            /*速度档位*/
            case R.id.farm:
                // Wraps 2 back to 0, giving the cycle 0, 1, 2, 0.
                speed++;
                if (speed > 2)
                    speed = 0;
                if (speed == 0)
                    mSpeedbtn.setText("30%");
                else if (speed == 1)
                    mSpeedbtn.setText("60%");
                else if (speed == 2)
                    mSpeedbtn.setText("100%");

                if (isSave)
                    SharedPreferencesUtil.putData("speed", speed);
                break;
            /*点击飞控开关*/
            case R.id.onoroff_btn:
                // The branch depends on ison before it flips at the end: true shows the controls
                // and sends 23, false hides them and sends 24. mToplayout changes only while the
                // list panel is closed.
                if (ison) {
                    mOnorOff.setBackgroundResource(R.mipmap.ison_n);
                    mLeftRockerBtn.setVisibility(View.VISIBLE);
                    mRightRockerBtn.setVisibility(View.VISIBLE);
                    mFootlayout.setVisibility(View.VISIBLE);
                    mleftctrl1.setVisibility(View.VISIBLE);
                    mRighttctrl1.setVisibility(View.VISIBLE);
                    mRightctrl2.setVisibility(View.VISIBLE);
                    mtopbtn1.setVisibility(View.VISIBLE);
                    mtopbtn2.setVisibility(View.VISIBLE);
                    mrightbtn1.setVisibility(View.VISIBLE);
                    mrightbtn2.setVisibility(View.VISIBLE);
                    mleftbtn1.setVisibility(View.VISIBLE);
                    mleftbtn2.setVisibility(View.VISIBLE);
                    mroolbtn.setVisibility(View.VISIBLE);
                    if (!isstart) {
                        mToplayout.setVisibility(View.VISIBLE);
                    }
                    hnDevice.hnTcpSend(23);
                } else {
                    mOnorOff.setBackgroundResource(R.mipmap.ison_f);
                    mLeftRockerBtn.setVisibility(View.GONE);
                    mRightRockerBtn.setVisibility(View.GONE);
                    mFootlayout.setVisibility(View.INVISIBLE);
                    mleftctrl1.setVisibility(View.GONE);
                    mRighttctrl1.setVisibility(View.GONE);
                    mRightctrl2.setVisibility(View.GONE);
                    mtopbtn1.setVisibility(View.GONE);
                    mtopbtn2.setVisibility(View.GONE);
                    mrightbtn1.setVisibility(View.GONE);
                    mrightbtn2.setVisibility(View.GONE);
                    mleftbtn1.setVisibility(View.GONE);
                    mleftbtn2.setVisibility(View.GONE);
                    mroolbtn.setVisibility(View.GONE);
                    mBtnImageVoiceBtn.setVisibility(View.GONE);
                    mBtnImageDarwBtn.setVisibility(View.GONE);
                    if (!isstart) {
                        mToplayout.setVisibility(View.GONE);
                    }
                    hnDevice.hnTcpSend(24);
                }
                ison = !ison;
                break;
            /*List按钮*/
            case R.id.list_btn:
                // Alternates between the list panel mLineear and mToplayout; mToplayout comes back
                // only while the controls are shown.
                if (isstart) {
                    mLineear.setVisibility(View.GONE);
                    if (!ison)
                        mToplayout.setVisibility(View.VISIBLE);
                } else {
                    mLineear.setVisibility(View.VISIBLE);
                    mToplayout.setVisibility(View.GONE);
                }
                isstart = !isstart;
                break;
            /*上浮控制键*/
            case R.id.up_btn:
                // Holds b1 at CarProtocol.v1 for 1000 ms, about sixteen 60 ms send ticks, then
                // clears it. A second press within that window posts a second clear, and the first
                // clear ends the new pulse early.
                mCarprotocol.b1 = CarProtocol.v1;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCarprotocol.b1 = 0;
                    }
                }, 1000);
                break;
            /*VR模式*/
            case R.id.vr_btn:
                // Entering VR hides the main layout and controls, leaving only the two exit
                // buttons, and passes true to setIsVR.
                mMainRelayout.setVisibility(View.GONE);
                mroolbtn.setVisibility(View.INVISIBLE);
                mBtnImageVoiceBtn.setVisibility(View.INVISIBLE);
                mBtnImageDarwBtn.setVisibility(View.INVISIBLE);
                mFootlayout.setVisibility(View.INVISIBLE);
                hnDevice.setIsVR(true);
                mvrbtn.setVisibility(View.VISIBLE);
                mvrbtn2.setVisibility(View.VISIBLE);
                break;
            /*退出VR模式*/
            case R.id.vr_btn1:
                // Both exit buttons do the same work: VR off and main layout back. The foot bar
                // and roll button return only when ison is false, that is, while the controls are
                // shown.
                hnDevice.setIsVR(false);
                mvrbtn.setVisibility(View.GONE);
                mvrbtn2.setVisibility(View.GONE);
                mMainRelayout.setVisibility(View.VISIBLE);

                if (!ison) {
                    mFootlayout.setVisibility(View.VISIBLE);
                    mroolbtn.setVisibility(View.VISIBLE);
                }
                break;
            /*退出VR模式*/
            case R.id.vr_btn2:
                hnDevice.setIsVR(false);
                mMainRelayout.setVisibility(View.VISIBLE);
                mvrbtn.setVisibility(View.GONE);
                mvrbtn2.setVisibility(View.GONE);
                if (!ison) {
                    mFootlayout.setVisibility(View.VISIBLE);
                    mroolbtn.setVisibility(View.VISIBLE);
                }
                break;
            /*无头模式*/
            case R.id.ai_nohead:
                // isnohead true means the mode is off, so this branch turns it on; b5 stays at
                // CarProtocol.v5 until the next press sets it to 0x00, unlike the timed pulses.
                if (isnohead) {
                    mNoheadbtn.setBackgroundResource(R.mipmap.nohead2);
                    mCarprotocol.b5 = CarProtocol.v5;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer shootMP = MediaPlayer.create(MainActivity.this,
                                    R.raw.y2_bi);
                            while (!isnohead) {
                                if (!isonPause)
                                    shootMP.start();
                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            shootMP.release();
                        }
                    }).start();
                } else {
                    mNoheadbtn.setBackgroundResource(R.mipmap.nohead1);
                    mCarprotocol.b5 = 0x00;
                }
                // The beep thread loops while isnohead is false, which means the mode is on. It
                // plays every 1.5 s, skips playback while paused, and ends when the mode is turned
                // off or the activity is destroyed, and then releases its player.
                isnohead = !isnohead;
                break;
            /*紧急停止*/
            case R.id.ai_stop:

                // Pulses b3 for 1000 ms in the same way as the up button.
                mCarprotocol.b3 = CarProtocol.v3;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCarprotocol.b3 = 0;
                    }
                }, 1000);
                break;
            /*陀螺仪按钮*/
            case R.id.gurty2:
                // Turning tilt off unregisters the listener and centres the right stick; turning
                // it on disables touch on the right stick so only the sensor moves it.
                // mSensorManager must already be set by onResume.
                if (isgyro) {
                    mSensorManager.unregisterListener(mySensorEventListener);
                    mRightRockerBtn.setEnabled(true);
                    mTuoluobtn.setBackgroundResource(R.mipmap.gurty2);
                    mRightRockerBtn.setmOffsetx(0);
                    mRightRockerBtn.setmOffsety(0);
                } else {
                    mSensorManager.registerListener(mySensorEventListener, mOrientation, SensorManager.SENSOR_DELAY_GAME);
                    mRightRockerBtn.setEnabled(false);
                    mTuoluobtn.setBackgroundResource(R.mipmap.girty1);
                }
                isgyro = !isgyro;
                break;
            /*下降按钮*/
            case R.id.down_btn:
                // Pulses b2 for 1000 ms.
                mCarprotocol.b2 = CarProtocol.v2;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCarprotocol.b2 = 0;
                    }
                }, 1000);
                break;
            /*发送指令3秒，并将微调复位*/
            case R.id.tuoluo1:
                // Holds b8 for 3000 ms; when it clears, the three trim bars return to 10, the
                // value that adds no offset in the send loop.
                mCarprotocol.b8 = CarProtocol.v8;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCarprotocol.b8 = 0;
                        mRollbtn.setBackgroundResource(R.mipmap.tuoluo1);
                        mleftctrl1.setcutnum(10);
                        mRighttctrl1.setcutnum(10);
                        mRightctrl2.setcutnum(10);
                    }
                }, 3000);
                mRollbtn.setBackgroundResource(R.mipmap.tuoluo);
                break;
            /*定高开关*/
            case R.id.dinggao:
                // Flips LauncherActivity.isDinggao and stores it. On shows the up, down, stop and
                // voice buttons and zeroes the left stick's y relay offset; off hides them.
                // sertype always receives the inverse of the new state.
                if (LauncherActivity.isDinggao) {
                    LauncherActivity.isDinggao = false;
                    mdinggao.setBackgroundResource(R.mipmap.uav_shoushi_f);
                    mupbtn.setVisibility(View.INVISIBLE);
                    mDownbtn.setVisibility(View.INVISIBLE);
                    mStopbtn.setVisibility(View.INVISIBLE);
                    mLeftRockerBtn.sertype(true);
                    mBtnImageVoiceBtn.setVisibility(View.INVISIBLE);
                    SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, false);
                } else {
                    LauncherActivity.isDinggao = true;
                    mdinggao.setBackgroundResource(R.mipmap.uav_shoushi_n);
                    mupbtn.setVisibility(View.VISIBLE);
                    mDownbtn.setVisibility(View.VISIBLE);
                    mStopbtn.setVisibility(View.VISIBLE);
                    mLeftRockerBtn.sertype(false);
                    mLeftRockerBtn.setrelayoffsety(0);
                    mBtnImageVoiceBtn.setVisibility(View.VISIBLE);
                    SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, true);
                }
                break;
            //切换视频分辨率
            case R.id.modesize:
                // Reads the current mode from getWifiSizeMode, or from getVideoformat when isMjpeg
                // is 2, and requests the other one: 1 becomes 2 and every other value becomes 1.
                // The label changes only when the device answers with TCP code 0x05.
                int sizemode = hnDevice.getWifiSizeMode();
                if (hnDevice.isMjpeg == 2)
                    sizemode = hnDevice.getVideoformat();
                if (sizemode == 1)
                    sizemode = 2;
                else
                    sizemode = 1;
                hnDevice.hnTcpSendChangeSizeMode(sizemode);
                hnDevice.hnTcpSend(0x10);
                break;
            /*左右控制按钮*/
            case R.id.left_c:
                // Each arrow steps one trim bar: left_c and leftd_c the bar used as the rudd trim,
                // up_c and down_c the ele trim, right_c and rightd_c the ail trim.
                mleftctrl1.setLeftorRight(true);
                break;
            case R.id.leftd_c:
                mleftctrl1.setLeftorRight(false);
                break;
            case R.id.right_c:
                mRightctrl2.setLeftorRight(true);
                break;
            case R.id.rightd_c:
                mRightctrl2.setLeftorRight(false);
                break;
            case R.id.up_c:
                mRighttctrl1.setUporDown(true);
                break;
            case R.id.down_c:
                mRighttctrl1.setUporDown(false);
                break;
            /*翻滚*/
            case R.id.roolcbtn:
                // Arms a flip for 4000 ms; the send loop fires it if the right stick reaches 0.75
                // on an axis within that window. The delayed reset runs even after a flip or an
                // early disarm, and sets forword to 0 when it does.
                mBegainTrun = !mBegainTrun;
                if (mBegainTrun) {
                    mroolbtn.setBackgroundResource(R.mipmap.roolc1);
                    mHandler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBegainTrun = false;
                            mroolbtn.setBackgroundResource(R.mipmap.roolc2);
                            forword = 0;
                        }
                    }, 4000);
                } else {
                    mroolbtn.setBackgroundResource(R.mipmap.roolc2);
                    forword = 0;
                }
                break;
            case R.id.recbtn:
                // Each press calls setRotate with the same arguments and flips isrec.
                hnDevice.setRotate(180, 0, 0, 1);
                isrec = !isrec;
                break;
        }
    }

    /**
     * Changes the locale in the shared Resources configuration, so only resources loaded
     * afterwards use it; views already inflated keep their text.
     */
    private void setLanguage(Locale locale) {
        /*自定义语言设置*/
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    /*定时发送数据*/
    public void timersendTask() {
        // Cancelling first keeps at most one send timer alive when onResume runs again.
        cancelsendtimerTask();
        mSendTimer = new Timer();
        // The Timer thread only posts to mHandler, so all view reads and CarProtocol writes happen
        // on the main thread. The first run comes after 500 ms, then one every 60 ms.
        mSendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With saving on, the three trim values go to preferences on every tick.
                        if (isSave) {
                            SharedPreferencesUtil.putData("left1", mleftctrl1.getcutnum());
                            SharedPreferencesUtil.putData("right1", mRighttctrl1.getcutnum());
                            SharedPreferencesUtil.putData("right2", mRightctrl2.getcutnum());
                        }
                        float num = 1;
                        if (speed == 0)
                            num = 0.3f;
                        else if (speed == 1)
                            num = 0.6f;
                        else if (speed == 2)
                            num = 1;

                        // thr and rudd are the left stick's raw offsets, because the -128 and +128
                        // cancel. ail and ele scale the right stick's distance from 128 by the
                        // speed factor: x 228 at speed 0 gives 100 × 0.3 + 128 = 158, and x 28
                        // gives 98.
                        int thr = (mLeftRockerBtn.getmOffsety() - 128) + 128;
                        int rudd = (mLeftRockerBtn.getmOffsetx() - 128) + 128;
                        int ail = (int) ((mRightRockerBtn.getmOffsetx() - 128) * num + 128);
                        int ele = (int) ((mRightRockerBtn.getmOffsety() - 128) * num + 128);
                        // rudd, ail and ele are clamped to 0..255 before the byte casts; thr is
                        // cast without a clamp.
                        if (rudd > 255) rudd = 255;
                        if (rudd < 0) rudd = 0;
                        if (ail > 255) ail = 255;
                        if (ail < 0) ail = 0;
                        if (ele > 255) ele = 255;
                        if (ele < 0) ele = 0;
                        // Only while armed and with the right stick visible, a push of 0.75 or
                        // more on either axis picks a direction. Later checks overwrite earlier
                        // ones, so y wins when both axes qualify.
                        if (mBegainTrun && mRightRockerBtn.getVisibility() == View.VISIBLE) {
                            Log.d("mainactivity", "mBegainTrun=" + mBegainTrun + " x=" + mRightRockerBtn.getxflaotvalue() + " y=" + mRightRockerBtn.getyflaotvalue());
                            if (mRightRockerBtn.getxflaotvalue() >= 0.75) {
                                forword = 1;
                                mstartTrun = true;
                            }
                            if (mRightRockerBtn.getxflaotvalue() <= -0.75) {
                                forword = 2;
                                mstartTrun = true;
                            }
                            if (mRightRockerBtn.getyflaotvalue() >= 0.75) {
                                forword = 3;
                                mstartTrun = true;
                            }
                            if (mRightRockerBtn.getyflaotvalue() <= -0.75) {
                                forword = 4;
                                mstartTrun = true;
                            }
                            // Starting a flip disarms the roll button and holds b4 and b7 for 350
                            // ms. Through mstartTrun it forces the chosen axis to 0 or 255 on
                            // those ticks; the end Runnable resets direction and icon.
                            if (mstartTrun) {
                                Log.d("mainactivity", "开始翻滚");
                                mBegainTrun = false;
                                mCarprotocol.b4 = CarProtocol.v4;
                                mCarprotocol.b7 = CarProtocol.v7;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("mainactivity", "结束翻滚");
                                        mCarprotocol.b4 = 0x00;
                                        mCarprotocol.b7 = 0;
                                        mstartTrun = false;
                                        forword = 0;
                                        mroolbtn.setBackgroundResource(R.mipmap.roolc2);
                                    }
                                }, 350);
                            }
                        }
                        // During a flip the trim and tilt steps are skipped: the chosen axis sits
                        // at its extreme and the other keeps its scaled value.
                        if (mstartTrun) {
                            if (forword == 1)
                                ail = 255;
                            if (forword == 2)
                                ail = 0;
                            if (forword == 3)
                                ele = 255;
                            if (forword == 4)
                                ele = 0;
                            // A hidden left stick sends (byte) -128, which is 128 unsigned, the
                            // centre value used throughout.
                            if (mLeftRockerBtn.getVisibility() == View.VISIBLE) {
                                mCarprotocol.thr = (byte) thr;
                                mCarprotocol.rudd = (byte) rudd;
                            } else {
                                mCarprotocol.thr = (byte) -128;
                                mCarprotocol.rudd = (byte) -128;
                            }
                            mCarprotocol.ail = (byte) ail;
                            mCarprotocol.ele = (byte) ele;
                        } else {
                            if (mLeftRockerBtn.getVisibility() == View.VISIBLE) {
                                mCarprotocol.thr = (byte) thr;
                                mCarprotocol.rudd = (byte) rudd;
                            } else {
                                mCarprotocol.thr = (byte) -128;
                                mCarprotocol.rudd = (byte) -128;
                            }
                            // With isDinggao off, thr keeps the stick value even when the left
                            // stick is hidden.
                            if (!LauncherActivity.isDinggao)
                                mCarprotocol.thr = (byte) thr;
                            if (mRightRockerBtn.getVisibility() == View.VISIBLE) {
                                mCarprotocol.ail = (byte) ail;
                                mCarprotocol.ele = (byte) ele;
                            } else {
                                // With tilt on, sensorY and sensorX in -1..1 map to 128 ± 127
                                // through the float-to-byte casts: sensorY 0.5 gives 191, and -1
                                // gives 1, which the next lines turn into 0. A hidden stick
                                // without tilt sends the centre value 128.
                                if (isgyro) {
                                    mCarprotocol.ail = (byte) (128f + 127 * sensorY);
                                    mCarprotocol.ele = (byte) (128f - 127 * sensorX);
                                    mCarprotocol.ail = mCarprotocol.ail == 1 ? 0 : mCarprotocol.ail;
                                    mCarprotocol.ele = mCarprotocol.ele == 1 ? 0 : mCarprotocol.ele;
                                } else {
                                    mCarprotocol.ail = -128;
                                    mCarprotocol.ele = -128;
                                }
                            }
                            // Each trim adds (cutnum - 10) × 4 to the unsigned value and
                            // saturates: rudd 128 with cutnum 15 gives 148, and rudd 20 with
                            // cutnum 0 gives -20, which becomes 0. The ele trim subtracts, so
                            // raising mRighttctrl1 lowers ele.
                            if ((mCarprotocol.rudd & 0xff) + (mleftctrl1.getcutnum() - 10) * 4 > 255) {
                                mCarprotocol.rudd = (byte) 0xff;
                            } else if ((mCarprotocol.rudd & 0xff) + (mleftctrl1.getcutnum() - 10) * 4 < 0) {
                                mCarprotocol.rudd = (byte) 0x00;
                            } else {
                                mCarprotocol.rudd += (mleftctrl1.getcutnum() - 10) * 4;
                            }
                            if ((mCarprotocol.ail & 0xff) + (mRightctrl2.getcutnum() - 10) * 4 > 255) {
                                mCarprotocol.ail = (byte) 0xff;
                            } else if ((mCarprotocol.ail & 0xff) + (mRightctrl2.getcutnum() - 10) * 4 < 0) {
                                mCarprotocol.ail = (byte) 0x00;
                            } else {
                                mCarprotocol.ail += (mRightctrl2.getcutnum() - 10) * 4;
                            }
                            if ((mCarprotocol.ele & 0xff) - (mRighttctrl1.getcutnum() - 10) * 4 > 255) {
                                mCarprotocol.ele = (byte) 0xff;
                            } else if ((mCarprotocol.ele & 0xff) - (mRighttctrl1.getcutnum() - 10) * 4 < 0) {
                                mCarprotocol.ele = (byte) 0x00;
                            } else {
                                mCarprotocol.ele -= (mRighttctrl1.getcutnum() - 10) * 4;
                            }

                        }
                        // duoji comes from the mtrl_left bar: cutnum 10 gives 50, 0 gives 100 and
                        // 20 gives 0.
                        mCarprotocol.duoji = (byte) ((20 - mtrl_left.getcutnum()) * 5);

                        // The log view shows the final unsigned values.
                        textViewlog.setText("油门：" + (mCarprotocol.thr & 0xff) + " 方向：" + (mCarprotocol.rudd & 0xff) + " 前进：" + (mCarprotocol.ele & 0xff) + " 左右：" + (mCarprotocol.ail & 0xff));
                        // Packets go out only while the controls are shown; the state is still
                        // computed while they are hidden.
                        if (!ison) {
                            sendData();
                        }
                    }
                });
            }
        }, 500, 60);
    }

    /**
     * Timer.cancel stops future runs; the field keeps the cancelled timer until timersendTask
     * replaces it.
     */
    public void cancelsendtimerTask() {
        if (mSendTimer != null)
            mSendTimer.cancel();
    }

    /**
     * Ticks once per second after a 1 s delay and posts to mHandler2, so the label updates on the
     * main thread. It does not reset recordTimeCount; showRecordingUI does that before this
     * starts.
     */
    public void timercountTask() {
        cancelcounttimerTask();
        mCountTimeTask = new Timer();
        mCountTimeTask.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler2.post(new Runnable() {
                    @Override
                    public void run() {
                        recordTimeCount++;
                        mCountdown.setText("" + formatTime(recordTimeCount));
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Leaves recordTimeCount unchanged; HideRecordingUI resets it.
     */
    public void cancelcounttimerTask() {
        if (mCountTimeTask != null)
            mCountTimeTask.cancel();
    }

    /*把数据打包发送*/
    public void sendData() {
        // Packs the current CarProtocol with the device's isMjpeg value and hands the bytes to the
        // UDPManger singleton; the send loop calls this on the main thread.
        UDPManger.getUdpManger().SendData(mCarprotocol.Getdata(hnDevice.isMjpeg));
    }

    @Override
    protected void onResume() {
        // The density scale is refreshed and the device resumed before super.onResume.
        getWindDisplay();
        if (hnDevice != null)
            hnDevice.Resume();
        super.onResume();
        // The sensor manager and sensor are looked up in onResume. The gyro button and onPause
        // both depend on this lookup having run. onPause unregisters the tilt listener, so it is
        // registered again here while tilt control is on.
        mSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (isgyro)
            mSensorManager.registerListener(mySensorEventListener, mOrientation, SensorManager.SENSOR_DELAY_GAME);
        // A new send timer starts on every resume; onPause does not stop it, so sending continues
        // while paused until onDestroy or the next resume.
        timersendTask();
        // Clearing isonPause lets the beep thread play again.
        isonPause = false;
    }

    private boolean isonPause = false;

    @Override
    protected void onPause() {
        // Set first; the beep thread reads it and skips playback while paused.
        isonPause = true;
        if (hnDevice != null)
            hnDevice.Pause();
        super.onPause();
        // mSensorManager is set here because onResume always runs before onPause.
        mSensorManager.unregisterListener(mySensorEventListener);
        if (mpockets != null)
            mpockets.stop();
    }

    @Override
    protected void onDestroy() {
        // Both timers stop before the device is released, so neither schedules further ticks.
        cancelsendtimerTask();
        cancelcounttimerTask();
        if (hnDevice != null)
            hnDevice.release();
        super.onDestroy();
        isnohead = true;
    }

    /*获取屏幕尺寸*/
    public void getWindDisplay() {
        // Screens under 300 dpi get 0.8; 300 and above get 1, since both later branches give the
        // same value. For example, 240 dpi gives 0.8 and 480 gives 1.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        if (densityDpi < 300) {
            scale = 0.8f;
        } else if (densityDpi < 500 && densityDpi >= 300) {
            scale = 1;
        } else
            scale = 1;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The setup runs once, on the first focus change, after the views have been placed; the
        // stick swap below reads their positions.
        if (misfrist) {
            misfrist = false;
            if (isSave) {
                // Saved trims are restored only when saving is enabled. A missing key reads as the
                // neutral 10.
                int left1 = (int) SharedPreferencesUtil.getData("left1", 10);
                mleftctrl1.setcutnum(left1);
                int right1 = (int) SharedPreferencesUtil.getData("right1", 10);
                mRighttctrl1.setcutnum(right1);
                int right2 = (int) SharedPreferencesUtil.getData("right2", 10);
                mRightctrl2.setcutnum(right2);
            }
            // Applies the stored isDinggao to the views as the dinggao click does, except that the
            // off state hides buttons with GONE instead of INVISIBLE.
            if (LauncherActivity.isDinggao) {
                mdinggao.setBackgroundResource(R.mipmap.uav_shoushi_n);
                mupbtn.setVisibility(View.VISIBLE);
                mDownbtn.setVisibility(View.VISIBLE);
                mStopbtn.setVisibility(View.VISIBLE);
                mLeftRockerBtn.sertype(false);
            } else {
                mdinggao.setBackgroundResource(R.mipmap.uav_shoushi_f);
                mupbtn.setVisibility(View.GONE);
                mDownbtn.setVisibility(View.GONE);
                mStopbtn.setVisibility(View.GONE);
                mLeftRockerBtn.sertype(true);
                mLeftRockerBtn.setrelayoffsety(0);
            }
            // Swaps the two stick areas and moves mToplayout to half the left area's original x.
            // For example, left at x 0 and right at x 1200 end at 1200 and 0, and mToplayout goes
            // to 0.
            if (isRight) {
                int x1 = (int) ll_rockerbutton_left.getX();
                int y1 = (int) ll_rockerbutton_left.getY();
                int x2 = (int) ll_rockerbutton_right.getX();
                int y2 = (int) ll_rockerbutton_right.getY();
                ll_rockerbutton_left.setX(x2);
                ll_rockerbutton_left.setY(y2);
                ll_rockerbutton_right.setX(x1);
                ll_rockerbutton_right.setY(y1);
                mToplayout.setX(x1 / 2);
            }
        }
        // Runs on every focus change, so the full-screen flags are set again each time focus
        // returns.
        hideBottomUIMenu();
    }

    /**
     * The angle from the drawing view is passed straight to the right stick.
     */
    @Override
    public void onSelected(double angle) {
        /*触屏监听角度*/
        mRightRockerBtn.setange(angle);
    }

    @Override
    public void onmyStop() {
        /*触屏按钮停止*/
        mRightRockerBtn.setmOffsetx(0);
        mRightRockerBtn.setmOffsety(0);
    }

    /**
     * Turns orientation-sensor tilt into right-stick offsets while tilt control is on; onClick and
     * onResume register it.
     */
    class MySensorEventListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            //传感器信息改变时执行该方法
            float x = event.values[SensorManager.DATA_X];
            // For the orientation sensor, index 1 is pitch and index 2 is roll, both in degrees.
            float y = event.values[SensorManager.DATA_Y];
            float z = event.values[SensorManager.DATA_Z];

            // Readings with pitch at ±85° or beyond are ignored and the last values stay. Each
            // angle is divided by 67.5 (90 × 0.75) and snapped to ±1 past 0.9: roll 45° gives
            // sensorX 0.667, and pitch -70° gives sensorY 1.037, clamped to 1. sensorX drives the
            // y offset and sensorY the x offset.
            if (y > -85 && y < 85) {
                sensorX = z / 90f / 0.75f;
                sensorY = -y / 90f / 0.75f;

                if (sensorY > 0.9)
                    sensorY = 1;
                if (sensorY <= -0.9)
                    sensorY = -1;

                if (sensorX > 0.9)
                    sensorX = 1;
                if (sensorX <= -0.9)
                    sensorX = -1;

                mRightRockerBtn.setmOffsety(sensorX);
                mRightRockerBtn.setmOffsetx(sensorY);
            }
            Log.d("mymessage", "b =" + y + "c=" + z);
            Log.d("mymessage", "sensorX =" + sensorX + "" + "sensorY=" + sensorY);
        }
    }

    /**
     * SDK 12 to 18 pass View.GONE to setSystemUiVisibility; SDK 19 and above use sticky immersive
     * flags that hide the status and navigation bars and let the layout extend under them. SDK 11
     * and below are left as they are.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * another.
     */
    public void showToastShort(String msg) {

        if (mToastShort != null) {
            mToastShort.setText(msg);
        } else {
            mToastShort = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        mToastShort.show();
    }

    /**
     * 显示正在录像的UI
     */
    private void showRecordingUI() {
        // The counter resets when recording starts, before timercountTask begins counting.
        recordTimeCount = 0;
        mCountdown.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏正在录像的UI
     */
    private void HideRecordingUI() {
        // Counter and label both reset, so the next recording starts at 00:00.
        recordTimeCount = 0;
        mCountdown.setText("00:00");
        mCountdown.setVisibility(View.INVISIBLE);
    }

    /**
     * 把秒数格式化为 mm:ss，超过一小时时为 hh:mm:ss
     */
    private String formatTime(int time) {
        // Only above 3600 s does the result include hours: 3725 gives 01:02:05. Exactly 3600 takes
        // the other branch and gives 60:00, and 125 gives 02:05.
        String s;
        if (time > 3600) {
            int hour = time / 3600;
            int minute = time % 3600 / 60;
            int second = time % 3600 % 60;
            s = String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            int minute = time / 60;
            int second = time % 60;
            s = String.format("%02d:%02d", minute, second);
        }
        return s;
    }

    /**
     * 初始化语音
     */
    void SetupPocketSphinx() {
        // The recogniser is a shared singleton that receives this activity as context. Chinese
        // models are chosen only when the locale's country is CN; every other country uses the
        // English set.
        mpockets = PocketSphinxPlugin.getInstance();
        mpockets.setmCon(this);
        if (getResources().getConfiguration().locale.getCountry().equals(
                "CN")) {
            Log.d("tag", "使用中文语音识别");
            mpockets.runRecognizerSetup("zh-ptm");
        } else {
            mpockets.runRecognizerSetup("en");
        }
    }

    /**
     * 启动语音识别
     */
    public void start() {
        // Called when the voice button turns listening on; both stop() and onPause stop the
        // recogniser.
        mpockets.startListening();
    }

    /**
     * 停止语音识别
     */
    public void stop() {
        mpockets.stop();
    }

    /**
     * 语音识别回调
     */
    public void OnSphinxResult(final String result) {
        // Results are handled on the main thread through handler. Take-off and landing words pulse
        // b1 or b2 for 1000 ms like the buttons, and direction words push the right stick 0.4
        // along one axis for 2000 ms, with negative y meaning forward. Every result, matched or
        // not, is shown as a toast.
        Log.d("ccc", "OnSphinxResult: " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result.equals("起飞") || result.equals("一键起飞") || result.equals("take off") || result.equals("TAKE OFF")) {
                    mCarprotocol.b1 = CarProtocol.v1;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCarprotocol.b1 = 0;
                        }
                    }, 1000);
                } else if (result.equals("降落") || result.equals("一键降落") || result.equals("landing") || result.equals("LANDING")) {
                    mCarprotocol.b2 = CarProtocol.v2;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCarprotocol.b2 = 0;
                        }
                    }, 1000);
                } else if (result.equals("停止") || result.equals("紧急停止") || result.equals("stop") || result.equals("高一点") || result.equals("equals") || result.equals("低一点") || result.equals("lower")) {
                    // 这些指令不做处理
                } else if (result.equals("向前") || result.equals("forward")) {
                    // A second direction command on the same axis within 2000 ms is cut short by
                    // the first command's reset.
                    mRightRockerBtn.setmOffsety(-0.4f);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRightRockerBtn.setmOffsety(0);
                        }
                    }, 2000);
                } else if (result.equals("向左") || result.equals("left") || result.equals("LEFT")) {
                    mRightRockerBtn.setmOffsetx(-0.4f);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRightRockerBtn.setmOffsetx(0);
                        }
                    }, 2000);
                } else if (result.equals("向后") || result.equals("backward") || result.equals("BACKWARD")) {
                    mRightRockerBtn.setmOffsety(0.4f);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRightRockerBtn.setmOffsety(0);
                        }
                    }, 2000);
                } else if (result.equals("向右") || result.equals("right") || result.equals("RIGHT")) {
                    mRightRockerBtn.setmOffsetx(0.4f);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRightRockerBtn.setmOffsetx(0);
                        }
                    }, 2000);
                }
                showToastShort(result);
            }
        });
    }

    /**
     * Flags 5 to 8 choose the message; any other flag gives a dialog with no message. Flag 5 ends
     * the app from either button through finishAffinity, restartPackage and System.exit. Flags 6
     * and 7 only dismiss, and flag 8 answers the device with 0x15 for OK and 0x16 for cancel.
     */
    private void showNormalDialog(final int flag) {
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        if (flag == 5) {
            normalDialog.setMessage(
                    getString(R.string.zhanyong));
        } else if (flag == 6) {
            normalDialog.setMessage(
                    getString(R.string.sdcarderror));
        } else if (flag == 7) {
            normalDialog.setMessage(
                    getString(R.string.sdcardfull));
        } else if (flag == 8) {
            normalDialog.setMessage(
                    getString(R.string.format_sd));
        }

        normalDialog.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (flag == 5) {
                            finishAffinity();
                            ActivityManager activityMgr = (ActivityManager) MainActivity.this.getSystemService(ACTIVITY_SERVICE);
                            activityMgr.restartPackage(getPackageName());
                            System.exit(0);
                        } else if (flag == 6 | flag == 7) {
                            dialog.dismiss();
                        } else if (flag == 8) {
                            hnDevice.hnTcpSend(0x15);
                            dialog.dismiss();
                        }

                    }
                });
        normalDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (flag == 5) {
                            finishAffinity();
                            ActivityManager activityMgr = (ActivityManager) MainActivity.this.getSystemService(ACTIVITY_SERVICE);
                            activityMgr.restartPackage(getPackageName());
                            System.exit(0);
                        } else if (flag == 6 | flag == 7) {
                            dialog.dismiss();
                        } else if (flag == 8) {
                            hnDevice.hnTcpSend(0x16);
                            dialog.dismiss();
                        }
                    }
                });
        // 显示
        normalDialog.show();

    }

    /**
     * Start and stop are one toggle, reached from the video button and from TCP code 0x03.
     * Starting needs hnDevice to accept, and stopping is ignored until isRecordingDeley turns true
     * 3000 ms after the start. For example, a second press 2 s after starting does nothing, and
     * one at 4 s stops.
     */
    private void startStopRecording() {
        if (!isRecoding) {
            boolean isok = hnDevice.startStopRecording(true);
            if (isok) {
                isRecoding = true;
                UIUtils.startAlarm(this);
                showRecordingUI();
                mVoidebtn.setBackgroundResource(R.mipmap.voide_ic2);
                timercountTask();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isRecordingDeley = true;
                    }
                }, 3000);
                // The command is sent only after the local recording has started.
                hnDevice.hnTcpSend(0x05);
            } else {
                showToastShort(getResources().getString(R.string.connectinformation));
            }

        } else {
            if (isRecordingDeley) {
                hnDevice.startStopRecording(false);
                HideRecordingUI();
                mVoidebtn.setBackgroundResource(R.mipmap.voide_ic);
                cancelcounttimerTask();
                isRecoding = false;
                isRecordingDeley = false;
                hnDevice.hnTcpSend(0x06);

            }
        }

    }

    /**
     * Set 3000 ms after a start and cleared on stop; it gates stopping.
     */
    private boolean isRecordingDeley = false;

    /**
     * Receives device callbacks. Work that touches views is posted to handler, and the rest runs
     * on whatever thread the device calls from.
     */
    private class HNListener implements HNMjpegListener {

        /**
         * 回调该函数时，证明下位设备已经连接，可以开始发送指令
         */
        @Override
        public void createHNTCPSusscced(int ret) {
            // Sent once the link is up: two fixed commands, then 0x00 or 0x01 depending on
            // SettingsActivity.isFangzhuan.
            hnDevice.hnTcpSend(0x08);
            hnDevice.hnTcpSend(0x0a);
            hnDevice.hnTcpSend(SettingsActivity.isFangzhuan ? 0x00 : 0x01);
        }

        @Override
        public void revDataHNSocketUDP(byte[] buffer, int lenght) {
            // Only packets starting with bytes 102 and 62 are read. power is byte 2 as 0..255, and
            // wifipower is byte 8 × 4 / 50 in integer math, so 12 gives 0, 13 gives 1, 50 gives 4
            // and 63 gives 5.
            if ((buffer[0] & 0xff) == 102 && (buffer[1] & 0xff) == 62) {
                final int power = buffer[2] & 0xff, wifipower = (buffer[8] & 0xff) * 4 / 50;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Battery icon steps are 0, 1–24, 25–49, 50–74 and 75–100; above 100 the
                        // icon stays as it was.
                        if (power == 0)
                            iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_0);
                        else {
                            if (power < 25) {
                                iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_1);
                            } else if (power < 50) {
                                iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_2);
                            } else if (power < 75) {
                                iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_3);
                            } else if (power <= 100) {
                                iv_dianchi.setBackgroundResource(R.mipmap.uav_dianchi_4);
                            }
                        }

                        // Levels 0 to 4 each have an icon; level 5 and above, from byte values of
                        // 63 up, leave it unchanged.
                        if (wifipower == 0)
                            iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_0);
                        else {
                            if (wifipower == 1) {
                                iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_1);
                            } else if (wifipower == 2) {
                                iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_2);
                            } else if (wifipower == 3) {
                                iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_3);
                            } else if (wifipower == 4) {
                                iv_wifi_state.setBackgroundResource(R.mipmap.uav_signal_4);
                            }
                        }
                    }
                });
            }

        }

        @Override
        public void revDataHNSocketTCP(int code) {
            // Each code posts its UI work to handler: 0x01 opens dialog 5, 0x10 dialog 6, 0x11
            // dialog 7 with the error card icon, and 0x14 dialog 8. 0x03 toggles recording, 0x12
            // takes a photo, 0x05 refreshes the resolution label and 0x06 the card icon; 0x04 does
            // nothing.
            if (code == 0x01) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNormalDialog(5);
                    }
                });
            } else if (code == 0x05) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Mode 1 shows VGA and every other mode shows 720P.
                        if (hnDevice.getWifiSizeMode() == 1) {
                            modesize.setText("VGA");
                        } else {
                            modesize.setText("720P");
                        }
                    }
                });
                // This check runs on the callback thread, not through handler.
                if (hnDevice.getWifiSizeMode() == 4) {
                    hnDevice.setIsTalkPhotoSize(6);
                }
            } else if (code == 0x03) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startStopRecording();
                    }
                });
            } else if (code == 0x04) {

            } else if (code == 0x06) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isMjpeg 1 has a boolean card status; the other path maps 0, 1 and 2 to
                        // three icons, and any other value leaves the icon unchanged.
                        if (hnDevice.isMjpeg == 1) {
                            maginon_kongzhi_tf_f.setBackgroundResource(hnDevice.getTFCardStatus() ? R.mipmap.maginon_kongzhi_tf_n : R.mipmap.maginon_kongzhi_tf_f);
                        } else {
                            //灰色表示TF卡不存在
                            if (hnDevice.getJLTFCardStatus() == 0) {
                                maginon_kongzhi_tf_f.setBackgroundResource(R.mipmap.maginon_kongzhi_tf_f);
                            }
                            //green表示TF卡正常
                            else if (hnDevice.getJLTFCardStatus() == 1) {
                                maginon_kongzhi_tf_f.setBackgroundResource(R.mipmap.maginon_kongzhi_tf_n);
                            }
                            //red表示TF卡异常
                            else if (hnDevice.getJLTFCardStatus() == 2) {
                                maginon_kongzhi_tf_f.setBackgroundResource(R.mipmap.maginon_kongzhi_tf_e);
                            }
                        }
                    }
                });

            } else if (code == 0x10) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNormalDialog(6);
                    }
                });

            } else if (code == 0x11) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNormalDialog(7);
                        maginon_kongzhi_tf_f.setBackgroundResource(R.mipmap.maginon_kongzhi_tf_e);
                    }
                });

            } else if (code == 0x12) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the photo button, this ignores talkPhoto's result and always
                        // sends 0x04, shows the toast and plays the shutter sound.
                        hnDevice.talkPhoto(true);
                        hnDevice.hnTcpSend(0x04);
                        showToastShort(getResources().getString(R.string.takephoto));
                        UIUtils.shootSound(MainActivity.this);
                    }
                });
            } else if (code == 0x14) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNormalDialog(8);

                    }
                });
            }
        }

        @Override
        public void videoDecodeSuccssed() {
            Log.d("TAG", "videoDecodeSuccssed: ");
        }

        @Override
        public void takePhotoSuccssed(Bitmap bitmap) {

        }

        //解码后的YUV数据回调
        @Override
        public void decodeYuvSusscced(byte[] buf, int width, int height) {

        }
    }

    /**
     * Drives both floating sticks from their touch areas, and only while ison is false. It always
     * returns true, so each area keeps the whole gesture even while the controls are hidden.
     */
    class OnTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!ison) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下事件
                    if (v == ll_rockerbutton_left) {
                        mLeftRockerBtn.setVisibility(View.VISIBLE);

                        // Centres the stick under the finger by setting its margins to the touch
                        // point minus half its size: a touch at 300,200 with a 200×200 stick gives
                        // margins 200,100.
                        int x = (int) (event.getX() - mLeftRockerBtn.getWidth() / 2);
                        int y = (int) (event.getY() - mLeftRockerBtn.getHeight() / 2);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLeftRockerBtn.getLayoutParams();
                        layoutParams.leftMargin = x;
                        layoutParams.topMargin = y;
                        mLeftRockerBtn.setLayoutParams(layoutParams);
                    } else if (v == ll_rockerbutton_right) {
                        mRightRockerBtn.setVisibility(View.VISIBLE);

                        int x = (int) (event.getX() - mRightRockerBtn.getWidth() / 2);
                        int y = (int) (event.getY() - mRightRockerBtn.getHeight() / 2);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRightRockerBtn.getLayoutParams();
                        layoutParams.leftMargin = x;
                        layoutParams.topMargin = y;
                        mRightRockerBtn.setLayoutParams(layoutParams);
                    }

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {// 移动事件
                    // The touch is clamped to the stick's bounds and made relative to its left and
                    // top edges: with left 100 and width 200, x 50 gives 0, x 350 gives 200 and x
                    // 180 gives 80.
                    float x = event.getX();
                    float y = event.getY();
                    if (v == ll_rockerbutton_left) {
                        if (x <= mLeftRockerBtn.getLeft()) {
                            x = 0;
                        } else if (x >= mLeftRockerBtn.getRight()) {
                            x = mLeftRockerBtn.getWidth();
                        } else {
                            x = x - mLeftRockerBtn.getLeft();
                        }
                        if (y <= mLeftRockerBtn.getTop()) {
                            y = 0;
                        } else if (y >= mLeftRockerBtn.getBottom()) {
                            y = mLeftRockerBtn.getHeight();
                        } else {
                            y = y - mLeftRockerBtn.getTop();
                        }

                        mLeftRockerBtn.setXY(x, y);
                    } else if (v == ll_rockerbutton_right) {
                        if (x <= mRightRockerBtn.getLeft()) {
                            x = 0;
                        } else if (x >= mRightRockerBtn.getRight()) {
                            x = mRightRockerBtn.getWidth();
                        } else {
                            x = x - mRightRockerBtn.getLeft();
                        }
                        if (y <= mRightRockerBtn.getTop()) {
                            y = 0;
                        } else if (y >= mRightRockerBtn.getBottom()) {
                            y = mRightRockerBtn.getHeight();
                        } else {
                            y = y - mRightRockerBtn.getTop();
                        }
                        mRightRockerBtn.setXY(x, y);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {// 抬起事件
                    if (v == ll_rockerbutton_left) {
                        // The left stick recentres on release only when isDinggao is on; otherwise
                        // it keeps its last offsets, so the loop keeps sending them. The right
                        // stick always recentres, both in offset and in knob position.
                        if (LauncherActivity.isDinggao) {
                            mLeftRockerBtn.setmOffsetx(0);
                            mLeftRockerBtn.setmOffsety(0);
                        }
                        mLeftRockerBtn.setVisibility(View.INVISIBLE);
                    } else if (v == ll_rockerbutton_right) {
                        mRightRockerBtn.setmOffsetx(0);
                        mRightRockerBtn.setmOffsety(0);
                        mRightRockerBtn.setXY(mRightRockerBtn.getWidth() / 2, mRightRockerBtn.getHeight() / 2);
                        mRightRockerBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return true;
        }
    }


    /**
     * 复制单个文件
     *
     * @param oldPath     String 原文件路径
     * @param newPath     String 复制后路径
     * @param divideScale float 复制多少比例的音频，如 0.75
     */
    public void copyMusicFile(String oldPath, String newPath, float divideScale) {
        // Copies the first divideScale part of the file, sized from available(): 10000 bytes at
        // 0.75 writes 7500. A missing source does nothing, and any exception is printed and not
        // rethrown.
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                int lenght = inStream.available(); //获取原文件长度
                lenght = (int) (lenght * divideScale);
                byte[] buffer = new byte[lenght];//截取divideScale比例长度的音频byte
                // A single read call fills the buffer, and the output file is created only when
                // that read does not report end of stream.
                if (inStream.read(buffer) != -1) {
                    FileOutputStream fs = new FileOutputStream(newPath);
                    fs.write(buffer, 0, lenght);
                    fs.close();
                }
                inStream.close();
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

    /**
     * @param typeScale 复制多少比例的音频
     */
    public byte[] getFromRaw(int resId, float typeScale) {
        // Reads the whole raw resource into a buffer sized by available(), then keeps only the
        // first typeScale part when typeScale is below 1: 8000 bytes at 0.5 returns 4000. A
        // typeScale of 1 or more returns everything, and an exception returns null.
        byte[] buffer = null;
        try {
            InputStream in = getResources().openRawResource(resId);
            int lenght = in.available();
            buffer = new byte[lenght];
            in.read(buffer);
            in.close();
            if (typeScale >= 1) {
            } else {
                lenght = (int) (lenght * typeScale);
                byte[] buffer2 = new byte[lenght];
                System.arraycopy(buffer, 0, buffer2, 0, lenght);
                buffer = buffer2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        }

        return buffer;
    }

    ImageView a15s_kongzhi_11;
    private LinearLayout leftbg, rightbg;
    private int a15s_kongzhi_11_flag = 0;
    /**
     * The list has five icons, so onClick cycles a15s_kongzhi_11_flag through 0..4 and derives
     * detely from it.
     */
    private int[] a15s_kongzhi_11_list = {R.mipmap.a15s_kongzhi_11, R.mipmap.a15s_kongzhi_12, R.mipmap.a15s_kongzhi_13, R.mipmap.a15s_kongzhi_14, R.mipmap.a15s_kongzhi_15};
}
