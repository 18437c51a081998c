/*
 * Application subclass that stores itself in a static field at startup, records the screen size
 * and calls the shared-preferences helper; other classes reach the app context through its static
 * getters.
 */
package com.privavio.unity.kdmodel.data;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import com.privavio.unity.kdmodel.utils.SharedPreferencesUtil;

public class MyApplication extends Application {
    private static MyApplication myApplication = null;


    String TAG = "MyApplication";


    /**
     * Created when the class is initialised, bound to that thread's looper.
     */
    public static Handler handler = new Handler();

    /**
     * 屏幕宽.
     */
    public int Swidth;
    /**
     * 屏幕高.
     */
    public int Sheight;


    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // Read once here; later rotation or display changes do not update Swidth or Sheight.
        Swidth = wm.getDefaultDisplay().getWidth();
        Sheight = wm.getDefaultDisplay().getHeight();

        SharedPreferencesUtil.getInstance(this, AppData.SP_SAVE_NAME);

    }

    public static Context getContext() {
        // Returns null until onCreate has run.
        return myApplication;
    }

    public static MyApplication getMyApplication() {
        return myApplication;
    }

}
