/*
 * Wraps one SharedPreferences file held in a static field: getInstance opens it on the first call,
 * after which the static putData and getData write and read values, choosing the typed setter or
 * getter from the runtime type of the value or default.
 */
package com.privavio.unity.kdmodel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存设置的工具类：getInstance 打开一次指定名字的 SharedPreferences，之后用静态方法存取。
 * getData 按默认值的类型读取。
 */
public class SharedPreferencesUtil {
    private static SharedPreferencesUtil instance;
    /**
     * Null until getInstance has run; putData and getData dereference it, so calling them earlier
     * throws NullPointerException.
     */
    private static SharedPreferences sp;

    private SharedPreferencesUtil(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(Context context, String name) {
        if (instance == null) {
            instance = new SharedPreferencesUtil(context, name);
        }
        return instance;
    }

    public static void putData(String key, Object value) {
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, including Double, is stored as its String.valueOf text, so 1.5
            // becomes "1.5".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates the in-memory copy at once and writes to disk in the background.
        editor.apply();
    }

    public static Object getData(String key, Object defValue) {
        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        }
        return sp.getString(key, (String) defValue);
    }
}
