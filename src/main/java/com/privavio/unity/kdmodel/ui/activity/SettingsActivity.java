/*
 * Settings screen with two hand-built on/off switches. Each is a RelativeLayout container with a
 * knob TextView that is moved by rewriting its left margin and relabelled ON or OFF. The states
 * live in public static flags, which LauncherActivity also loads, and are saved to
 * SharedPreferences on every tap. Knob positions are restored in the first onWindowFocusChanged,
 * because view sizes are still zero during onCreate. The confirm button writes 10 to three offset
 * keys and shows a toast.
 */
package com.privavio.unity.kdmodel.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privavio.unity.kdmodel.R;
import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout mback;
    TextView mbutton;
    RelativeLayout mSaveSwitch, mRightSwitch;

    /**
     * Public static flags that hold the current switch values. They are saved under keys of the
     * same names.
     */
    public static boolean isSave = false;
    public static boolean isRight = false;
    public static boolean isFangzhuan = false;

    /**
     * The initializer is false, but every load from preferences shown here defaults to true.
     */
    public static boolean is720p = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mback = (LinearLayout) findViewById(R.id.settings_back);
        mSaveSwitch = (RelativeLayout) findViewById(R.id.swtichbtn);
        mRightSwitch = (RelativeLayout) findViewById(R.id.swtichbtn4);
        iv_kaiguan1 = (TextView) findViewById(R.id.iv_kaiguan1);
        iv_kaiguan2 = (TextView) findViewById(R.id.iv_kaiguan2);
        mbutton = (TextView) findViewById(R.id.surebtn);

        mback.setOnClickListener(this);
        mSaveSwitch.setOnClickListener(this);
        mRightSwitch.setOnClickListener(this);
        mbutton.setOnClickListener(this);
    }

    private TextView iv_kaiguan1, iv_kaiguan2;

    @Override
    public void onClick(View v) {
        if (v == mback) {
            finish();
        } else if (v == mSaveSwitch) {
            // ON puts the knob against the right edge with a 5 px gap; OFF puts it 5 px from the
            // left. For a container 120 wide and a knob 50 wide, ON gives leftMargin 120 - 50 - 5
            // = 65. For heights 40 and 30, topMargin is (40 - 30) / 2 = 5, which centres the knob
            // vertically.
            isSave = !isSave;
            if (isSave) {
                // Building new params from the current ones keeps the knob's width and height.
                // Only the margins are then set.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                params.leftMargin = mSaveSwitch.getWidth() - iv_kaiguan1.getWidth() - 5;
                params.topMargin = (mSaveSwitch.getHeight() - iv_kaiguan1.getHeight()) / 2;
                iv_kaiguan1.setLayoutParams(params);
                iv_kaiguan1.setText("ON");
                SharedPreferencesUtil.putData("isSave", isSave);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                params.leftMargin = 5;
                params.topMargin = (mSaveSwitch.getHeight() - iv_kaiguan1.getHeight()) / 2;
                iv_kaiguan1.setLayoutParams(params);
                iv_kaiguan1.setText("OFF");
                SharedPreferencesUtil.putData("isSave", isSave);
            }
        } else if (v == mRightSwitch) {
            // Same knob layout as mSaveSwitch, saved under the isRight key.
            if (isRight) {
                isRight = false;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = 5;
                params.topMargin = (mRightSwitch.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("OFF");
                SharedPreferencesUtil.putData("isRight", isRight);
            } else {
                isRight = true;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = mRightSwitch.getWidth() - iv_kaiguan2.getWidth() - 5;
                params.topMargin = (mRightSwitch.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("ON");
                SharedPreferencesUtil.putData("isRight", isRight);
            }


        } else if (v == mbutton) {
            // Resets three saved values to 10. Nothing on this screen reads them.
            SharedPreferencesUtil.putData("left1", 10);
            SharedPreferencesUtil.putData("right1", 10);
            SharedPreferencesUtil.putData("right2", 10);
            showToast(getString(R.string.resetsuccess));
        }
    }

    /**
     * Makes sure the restore in onWindowFocusChanged runs only once per activity instance.
     */
    boolean isfirst = true;
    int movewith = 0;
    int heiht = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isfirst) {
            movewith = mRightSwitch.getWidth();
            heiht = mRightSwitch.getWidth();
            isfirst = false;


            // Reloads the flag so the value in memory matches what was last saved before the knob
            // is placed.
            isRight = (boolean) SharedPreferencesUtil.getData("isRight", false);

            if (isRight) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = mRightSwitch.getWidth() - iv_kaiguan2.getWidth() - 5;
                params.topMargin = (mRightSwitch.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("ON");
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan2.getLayoutParams());
                params.leftMargin = 5;
                params.topMargin = (mRightSwitch.getHeight() - iv_kaiguan2.getHeight()) / 2;
                iv_kaiguan2.setLayoutParams(params);
                iv_kaiguan2.setText("OFF");
            }


            // Same restore for the save switch, using the isSave key.
            isSave = (boolean) SharedPreferencesUtil.getData("isSave", false);
            if (isSave) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                params.leftMargin = mSaveSwitch.getWidth() - iv_kaiguan1.getWidth() - 5;
                params.topMargin = (mSaveSwitch.getHeight() - iv_kaiguan1.getHeight()) / 2;
                iv_kaiguan1.setLayoutParams(params);
                iv_kaiguan1.setText("ON");
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iv_kaiguan1.getLayoutParams());
                params.leftMargin = 5;
                params.topMargin = (mSaveSwitch.getHeight() - iv_kaiguan1.getHeight()) / 2;
                iv_kaiguan1.setLayoutParams(params);
                iv_kaiguan1.setText("OFF");
            }


            // These two flags are only reloaded here; this screen shows no control for them.
            isFangzhuan = (boolean) SharedPreferencesUtil.getData("isFangzhuan", false);

            is720p = (boolean) SharedPreferencesUtil.getData("is720p", true);


        }
    }
}
