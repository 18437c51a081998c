/*
 * Home screen of the app. onCreate loads saved flags from SharedPreferences into static fields,
 * including those owned by SettingsActivity, so they are set before any other screen opens. It
 * then requests permissions and creates the photo and video save folder. Taps open the main,
 * settings, help and video screens. A language tap sets the static Language index that
 * HelpActivity reads, switches the locale of the app resources, and reloads this screen's labels.
 * onResume brings switch1 and the custom toggle image in line with isDinggao, and hides the
 * connection text when the Wi-Fi name starts with a known prefix.
 */
package com.privavio.unity.kdmodel.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.privavio.hnmjpeg.device.HnDevice;
import com.privavio.hnmjpeg.utils.UIUtils;
import com.privavio.unity.kdmodel.R;
import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;

import java.io.File;
import java.util.Locale;

/**
 * 首页
 */
public class LauncherActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Custom toggle for isDinggao; only its background image shows the state.
     */
    RelativeLayout mRedinggao;
    private TextView tv_addhelp, tv_moresetting, tv_connection, select_language, tv_start;
    private LinearLayout a15s_display, ll_settings;
    private TextView tv_en, tv_de, tv_fr;
    private ImageView maginon_setting, maginon_youxi, maginon_help;
    /**
     * Static, so the value outlives this activity. It is loaded in onCreate and written by both
     * mRedinggao and switch1 under the same preference key.
     */
    public static boolean isDinggao = false;
    Handler handler = new Handler();
    boolean isfirst = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        mRedinggao = (RelativeLayout) findViewById(R.id.swtichbtn);
        TextView verso_name = (TextView) findViewById(R.id.verso_name);

        a15s_display = (LinearLayout) findViewById(R.id.a15s_display);
        ll_settings = (LinearLayout) findViewById(R.id.ll_settings);
        maginon_setting = (ImageView) findViewById(R.id.maginon_setting);
        tv_addhelp = (TextView) findViewById(R.id.tv_addhelp);
        tv_moresetting = (TextView) findViewById(R.id.tv_moresetting);
        tv_connection = (TextView) findViewById(R.id.tv_connection);
        tv_en = (TextView) findViewById(R.id.tv_en);
        tv_de = (TextView) findViewById(R.id.tv_de);
        tv_fr = (TextView) findViewById(R.id.tv_fr);
        select_language = (TextView) findViewById(R.id.select_language);
        tv_start = (TextView) findViewById(R.id.tv_start);
        maginon_youxi = (ImageView) findViewById(R.id.maginon_youxi);
        switch1 = (Switch) findViewById(R.id.switch1);

        maginon_help = (ImageView) findViewById(R.id.maginon_help);


        iv_kaiguan1 = (TextView) findViewById(R.id.iv_kaiguan1);


        mRedinggao.setOnClickListener(this);
        a15s_display.setOnClickListener(this);
        maginon_setting.setOnClickListener(this);
        ll_settings.setOnClickListener(this);
        tv_addhelp.setOnClickListener(this);
        tv_moresetting.setOnClickListener(this);

        tv_en.setOnClickListener(this);
        tv_de.setOnClickListener(this);
        tv_fr.setOnClickListener(this);
        maginon_youxi.setOnClickListener(this);

        maginon_help.setOnClickListener(this);

        // The listener is attached before onResume calls setChecked, so when the restored state
        // differs from the switch, onCheckedChanged fires and writes the same value back to
        // preferences.
        switch1.setOnCheckedChangeListener(this);


        // getData returns an Object, hence the cast. The default false applies when the key has
        // never been saved.
        isDinggao = (Boolean) SharedPreferencesUtil.getData(AppData.SP_SAVE_DINGGAO, false);

        // These three SettingsActivity flags are loaded here so other code sees the saved values
        // even if the settings screen is never opened. is720p defaults to true here, although its
        // field initializer is false.
        SettingsActivity.isRight = (Boolean) SharedPreferencesUtil.getData("isRight", false);
        SettingsActivity.isFangzhuan = (Boolean) SharedPreferencesUtil.getData("isFangzhuan", false);
        SettingsActivity.is720p = (Boolean) SharedPreferencesUtil.getData("is720p", true);

        // getVerName returns an empty string on failure, in which case the label reads just
        // "Version: ".
        verso_name.setText("Version: " + getVerName());

        // The permission request is asynchronous, so createPath runs before the user has answered
        // the dialog.
        verifyStoragePermissions(this);
        createPath();

        // Only the country is checked. There are no Chinese help pages, so a locale whose country
        // is CN sets Language to 0 (English, as the launcher shows it); otherwise Language keeps
        // its current value, which is 0 on a first start.
        Locale locale = getResources().getConfiguration().locale;
        if (locale.getCountry().equals("CN")) {
            Language = 0;
        }
        Log.d("ccc", "onCreate: " + locale.getCountry());
    }

    @Override
    public void onClick(View v) {
        // Flips, shows and saves the flag. switch1 is not touched here and catches up on the next
        // onResume.
        if (v == mRedinggao) {
            isDinggao = !isDinggao;
            if (isDinggao) {
                mRedinggao.setBackgroundResource(R.mipmap.aiswtichopen);
                SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, true);
            } else {
                mRedinggao.setBackgroundResource(R.mipmap.aiswtichoclose);
                SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, false);
            }
        } else if (v == a15s_display) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else if (v == maginon_setting) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v == tv_addhelp || v == maginon_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (v == tv_moresetting) {

        } else if (v == tv_en) {
            // Each language branch follows the same order. It sets Language, changes the resource
            // locale, highlights the chosen label and blacks out the other two, then rereads the
            // five strings so this screen changes language without being recreated.
            Language = 0;
            setLanguage(Locale.ENGLISH);
            tv_en.setTextColor(Color.parseColor("#10B1E1"));
            tv_de.setTextColor(Color.parseColor("#000000"));
            tv_fr.setTextColor(Color.parseColor("#000000"));
            select_language.setText(getString(R.string.select_language));
            tv_addhelp.setText(getString(R.string.addhelp));
            tv_moresetting.setText(getString(R.string.moresetting));
            tv_start.setText(getString(R.string.functiondisplay));
            tv_connection.setText(getString(R.string.connectinformation));
        } else if (v == tv_de) {
            Language = 1;
            setLanguage(new Locale("de"));
            tv_en.setTextColor(Color.parseColor("#000000"));
            tv_de.setTextColor(Color.parseColor("#10B1E1"));
            tv_fr.setTextColor(Color.parseColor("#000000"));
            select_language.setText(getString(R.string.select_language));
            tv_addhelp.setText(getString(R.string.addhelp));
            tv_moresetting.setText(getString(R.string.moresetting));
            tv_start.setText(getString(R.string.functiondisplay));
            tv_connection.setText(getString(R.string.connectinformation));
        } else if (v == tv_fr) {
            Language = 2;
            setLanguage(Locale.FRANCE);
            tv_en.setTextColor(Color.parseColor("#000000"));
            tv_de.setTextColor(Color.parseColor("#000000"));
            tv_fr.setTextColor(Color.parseColor("#10B1E1"));
            select_language.setText(getString(R.string.select_language));
            tv_addhelp.setText(getString(R.string.addhelp));
            tv_moresetting.setText(getString(R.string.moresetting));
            tv_start.setText(getString(R.string.functiondisplay));
            tv_connection.setText(getString(R.string.connectinformation));
        } else if (v == maginon_youxi) {
            Intent intent = new Intent(this, PlayVideoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Kept only in memory and never saved, so it starts at 0 again whenever the process restarts.
     */
    public static int Language = 0;//0英语  1德语  2法语


    /**
     * Changes the Configuration object held by this Resources instance in place and applies it.
     * Every later getString call on these resources then returns text for the new locale.
     */
    private void setLanguage(Locale locale) {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Public flag: true from onResume until onDestroy.
        isStart = true;

        // Restores the switch and its image from isDinggao each time the screen comes back to the front.
        switch1.setChecked(isDinggao);
        if (isDinggao) {
            mRedinggao.setBackgroundResource(R.mipmap.aiswtichopen);
        } else {
            mRedinggao.setBackgroundResource(R.mipmap.aiswtichoclose);
        }

        // Checked on every resume, so a Wi-Fi change made while another screen was in front is
        // picked up here.
        if (isMjpeg(this)) {
            tv_connection.setVisibility(View.GONE);
        } else {
            tv_connection.setVisibility(View.VISIBLE);
        }
    }

    private TextView iv_kaiguan1;
    public boolean isStart = false;
    private Switch switch1;


    /**
     * Returns true when the current SSID matches any prefix in MjpegWifiNamePre, in two passes.
     * The first pass needs the SSID to be strictly longer than the prefix and to start with all of
     * it. The second pass compares only the prefix minus its last character and needs the SSID to
     * be at least as long as the full prefix. With a prefix "ABC": "ABCD" matches in the first
     * pass, "ABC" and "ABXY" match in the second, and "AB" matches neither. A null SSID returns
     * false.
     */
    private boolean isMjpeg(Context context) {
        boolean isMjpeg = true;
        String ssid = UIUtils.getConnectWifiSsid3(context);
        Log.d("ccc", "isMjpeg ssid: " + ssid);
        for (int i = 0; i < HnDevice.MjpegWifiNamePre.length; i++) {
            // The null check sits inside both loops, so a null SSID skips every prefix and falls
            // through to false.
            if (ssid != null && ssid.length() > HnDevice.MjpegWifiNamePre[i].length()) {
                String ssidPre = ssid.substring(0, HnDevice.MjpegWifiNamePre[i].length());
                Log.d("ccc", "isMjpeg ssidPre: " + ssidPre);
                if (ssidPre.equals(HnDevice.MjpegWifiNamePre[i])) {
                    return isMjpeg;
                }
            }
        }


        for (int i = 0; i < HnDevice.MjpegWifiNamePre.length; i++) {
            if (ssid != null && ssid.length() > (HnDevice.MjpegWifiNamePre[i].length() - 1)) {
                String ssidPre = ssid.substring(0, HnDevice.MjpegWifiNamePre[i].length() - 1);
                Log.d("ccc", "isMjpeg ssidPre: " + ssidPre);
                if (ssidPre.equals(HnDevice.MjpegWifiNamePre[i].substring(0, HnDevice.MjpegWifiNamePre[i].length() - 1))) {
                    return isMjpeg;
                }
            }
        }
        // Reached only when neither pass matched any prefix.
        isMjpeg = false;
        return isMjpeg;
    }

    @Override
    protected void onDestroy() {
        // isStart is cleared before the base class tears the activity down.
        isStart = false;
        super.onDestroy();
    }

    /**
     * Reads versionName from the package manager for this app's own package. On
     * NameNotFoundException it logs the error and returns the initial empty string.
     */
    public String getVerName() {
        String verName = "";
        try {
            verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Four permissions are asked for in one dialog, even though only the write permission is
     * checked before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO};
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Static, so any Activity can pass itself in. If write access is already granted, nothing is
     * requested, including the other three permissions in the array. Any exception is only logged.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            //检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * mkdirs also creates missing parent folders. The exists check skips the call when the folder
     * is already there.
     */
    private void createPath() {
        File savePath = new File(AppData.Path_Photo_Video_Save);
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
    }

    /**
     * Writes the same key as a tap on mRedinggao. The mRedinggao image is not changed here;
     * onResume fixes it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == switch1) {
            SharedPreferencesUtil.putData(AppData.SP_SAVE_DINGGAO, isChecked);
            isDinggao = isChecked;
        }
    }
}
