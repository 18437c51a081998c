/*
 * Lists the photo or video files of AppData.Path_Photo_Video_Save, chosen by
 * PhotoVideoChooseActivity.isphoto, as rows with optional thumbnails and check boxes. A row click
 * either toggles its selection when isChoicing is set, or opens the file in LookPhotoActivity's
 * static views: the photo pager moves to the same index, or the video path and index are stored in
 * the static fields here and playback is started. loadFiles is shared with ViewPagerAdapter so
 * list positions and pager pages match, and deletion reloads both.
 */
package com.zennetor.hn_photovideo_ftp.photovideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privavio.unity.kdmodel.data.AppData;
import com.privavio.unity.kdmodel.utils.UIUtils;
import com.zennetor.hn_photovideo_ftp.R;
import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 照片 / 视频列表：照片模式列出 .jpg，视频模式列出 .avi 和 .mp4，新的在前。
 * 点一行：选择状态下切换选中，否则在 LookPhotoActivity 的大图 / 播放界面打开。
 */
public class PhotoVideoAdapter extends BaseAdapter {

    /** 正在播放的视频的完整路径 */
    public static String playing_video_path;
    /** 正在播放的视频在列表中的位置 */
    public static int chooseVideoNum;

    /**
     * Rebuilt from disk by updata, so chosen flags do not survive a reload.
     */
    public List<PhotoVideoData> photoVideoDataList = new ArrayList<PhotoVideoData>();
    /**
     * Selection mode: shows check boxes and makes row clicks toggle chosen instead of opening the
     * file.
     */
    public boolean isChoicing;

    private final Context context;
    private final Handler handler;
    private final int thumbSize;

    public PhotoVideoAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // 64 dp in pixels; at density 2 it is 128, the minimum width and height passed to
        // decodeSampled.
        this.thumbSize = (int) (64 * context.getResources().getDisplayMetrics().density);
        photoVideoDataList.addAll(loadFiles(PhotoVideoChooseActivity.isphoto));
    }

    /** 列表中的一个文件 */
    public static class PhotoVideoData {
        public String name;
        boolean chosen;

        PhotoVideoData(String name) {
            this.name = name;
        }
    }

    /** 重新读取文件夹并刷新列表 */
    public void updata() {
        photoVideoDataList.clear();
        photoVideoDataList.addAll(loadFiles(PhotoVideoChooseActivity.isphoto));
        notifyDataSetChanged();
    }

    public void clearChoose() {
        for (PhotoVideoData data : photoVideoDataList) {
            // Only resets flags; rows keep showing the old checks until the list is redrawn, for
            // example by notifyDataSetChanged.
            data.chosen = false;
        }
    }

    public int getChooseSum() {
        int sum = 0;
        for (PhotoVideoData data : photoVideoDataList) {
            if (data.chosen) {
                sum++;
            }
        }
        return sum;
    }

    /** 确认后删除选中的文件 */
    public void showNormalDialog() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.pv_delete_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The result of each deletion is ignored; a file that fails to delete
                        // reappears after the reload below.
                        for (PhotoVideoData data : photoVideoDataList) {
                            if (data.chosen) {
                                UIUtils.deleteFile(AppData.Path_Photo_Video_Save + "/" + data.name);
                            }
                        }
                        // Reloading also drops all chosen flags, since the list gets new
                        // PhotoVideoData objects.
                        updata();
                        // 大图的 ViewPager 也要去掉删除的照片
                        if (LookPhotoActivity.viewPagerAdapter != null) {
                            LookPhotoActivity.viewPagerAdapter.updata(true);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public int getCount() {
        return photoVideoDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return photoVideoDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_video, parent, false);
            holder = new ViewHolder();
            holder.iv_thumb = (ImageView) convertView.findViewById(R.id.iv_item_pv_thumb);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_item_pv_name);
            holder.cb_chosen = (CheckBox) convertView.findViewById(R.id.cb_item_pv_chosen);
            convertView.setTag(holder);
            // Attached once per inflated row; it reads holder.position at click time, so a
            // recycled row reports the position it was last bound to.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(holder.position);
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Must be updated on every bind for the click listener above to reach the right item.
        holder.position = position;
        PhotoVideoData data = photoVideoDataList.get(position);
        holder.tv_name.setText(data.name);
        if (PhotoVideoChooseActivity.isphoto) {
            holder.iv_thumb.setVisibility(View.VISIBLE);
            // Decoded from disk on every bind, with no cache.
            holder.iv_thumb.setImageBitmap(decodeSampled(AppData.Path_Photo_Video_Save + "/" + data.name, thumbSize, thumbSize));
        } else {
            holder.iv_thumb.setVisibility(View.GONE);
        }
        holder.cb_chosen.setVisibility(isChoicing ? View.VISIBLE : View.GONE);
        // Set on every bind even when hidden, because a recycled row would otherwise keep another
        // item's check state.
        holder.cb_chosen.setChecked(data.chosen);
        return convertView;
    }

    private void onItemClick(int position) {
        // A row bound before the list shrank, for instance after a deletion, can carry a position
        // past the end.
        if (position >= photoVideoDataList.size()) {
            return;
        }
        PhotoVideoData data = photoVideoDataList.get(position);
        if (isChoicing) {
            data.chosen = !data.chosen;
            notifyDataSetChanged();
            return;
        }
        // The shared overlay is shown first; then only the pager or the video surface for the
        // current mode is made visible.
        LookPhotoActivity.fl_big.setVisibility(View.VISIBLE);
        if (PhotoVideoChooseActivity.isphoto) {
            LookPhotoActivity.vp_bg_big.setVisibility(View.VISIBLE);
            LookPhotoActivity.sfv_ijk.setVisibility(View.GONE);
            // The same index works because both adapters list photos through loadFiles in the same
            // order.
            LookPhotoActivity.vp_bg_big.setCurrentItem(position);
        } else {
            LookPhotoActivity.sfv_ijk.setVisibility(View.VISIBLE);
            LookPhotoActivity.vp_bg_big.setVisibility(View.GONE);
            playing_video_path = AppData.Path_Photo_Video_Save + "/" + data.name;
            chooseVideoNum = position;
            // 准备好之后才有时长，所以在 onPrepared 里开始刷新进度条
            LookPhotoActivity.sfv_ijk.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    handler.post(LookPhotoActivity.updataTime);
                }
            });
            LookPhotoActivity.initIJK();
        }
    }

    private static class ViewHolder {
        ImageView iv_thumb;
        TextView tv_name;
        CheckBox cb_chosen;
        int position;
    }

    /**
     * 读取文件夹：photos 为 true 时 .jpg，否则 .avi / .mp4；按修改时间新的在前。
     * ViewPagerAdapter 也用它，两边顺序一致。
     */
    static List<PhotoVideoData> loadFiles(boolean photos) {
        List<File> files = new ArrayList<File>();
        // listFiles returns null when the folder is missing or unreadable; the result is then an
        // empty list.
        File[] all = new File(AppData.Path_Photo_Video_Save).listFiles();
        if (all != null) {
            for (File f : all) {
                // Lower-cased so IMG.JPG and clip.MP4 match too.
                String n = f.getName().toLowerCase();
                boolean match = photos ? n.endsWith(".jpg") : (n.endsWith(".avi") || n.endsWith(".mp4"));
                // isFile skips directories whose names end in a matched extension.
                if (match && f.isFile()) {
                    files.add(f);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(b.lastModified(), a.lastModified());
                // Equal times fall back to name, descending, so the order is fixed and both
                // adapters agree: a.jpg and b.jpg with the same time list b.jpg first.
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        List<PhotoVideoData> list = new ArrayList<PhotoVideoData>();
        for (File f : files) {
            list.add(new PhotoVideoData(f.getName()));
        }
        return list;
    }

    /** 按 inSampleSize 缩小解码，宽高不小于 reqW x reqH；失败返回 null */
    static Bitmap decodeSampled(String path, int reqW, int reqH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the halved image still covers the request: 4000x3000 with
        // 128x128 stops at 16, since 4000/32 = 125 < 128, giving about 250x187.
        while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // If the first pass failed, outWidth is -1, the loop never runs and this decode returns
        // null as well.
        return BitmapFactory.decodeFile(path, options);
    }
}
