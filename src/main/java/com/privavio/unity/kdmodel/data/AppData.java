/*
 * Holds app-wide constants: storage folders built from the external storage root and the app name,
 * preference and list keys, Wi-Fi name prefixes and a broadcast message name.
 */
package com.privavio.unity.kdmodel.data;

import android.os.Environment;

import com.privavio.unity.kdmodel.R;

public class AppData {
    //存放图片和  视频的路径  手机SD卡/APPFOLDER/
    public static String DIR_SD = Environment.getExternalStorageDirectory() + "";
    /**
     * Computed once when the class loads, so MyApplication.onCreate must have run first; otherwise
     * getMyApplication() returns null and class loading fails.
     */
    public static final String Path_Photo_Video_Save = DIR_SD + "/" + MyApplication.getMyApplication().getString(R.string.app_name)
            + "/PhotoVideo";
    public static final String Path_H264_Save = DIR_SD + "/" + MyApplication.getMyApplication().getString(R.string.app_name)
            + "/H264/";
    /**
     * Resolves to the same folder as Path_H264_Save.
     */
    public static final String Path_Temp_H264_ACC_Save = DIR_SD + "/" + MyApplication.getMyApplication().getString(R.string.app_name)
            + "/H264/";

    public static final String AccountInfoList = "Panor_AccoutInfo";
    public static final String HN_SERVER_P2P_LIST = "deviceInfo";

    public static final String SP_SAVE_NAME = "SP_SAVE_NAME";
    public static final String SP_SAVE_DINGGAO = "SP_SAVE_DINGGAO";
    public static final String[] WIFI_NAME_PRE_SKR = {"SKR", "IPCAM"};

    //消息广播
    public static final String MSG_Back_Login_Main_Close = "MSG_Back_Login_Main_Close";


}
