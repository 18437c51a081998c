/*
 * Base activity for the app's screens; it adds only showToast, which shows a short toast.
 */
package com.privavio.unity.kdmodel.ui.activity;

import android.app.Activity;
import android.widget.Toast;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
