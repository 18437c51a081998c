/*
 * Full-screen photo pager: it loads the same newest-first photo list as PhotoVideoAdapter, only
 * when isphoto is set, and builds each page as an ImageView decoded at about screen size; updata
 * lets the list adapter refresh it after deletions.
 */
package com.zennetor.hn_photovideo_ftp.photovideo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privavio.unity.kdmodel.data.AppData;
import com.zennetor.hn_photovideo_ftp.base.PhotoVideoChooseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 大图浏览：每张照片一页，顺序和 PhotoVideoAdapter 的照片列表相同。视频模式下没有页。
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<PhotoVideoAdapter.PhotoVideoData> photoList = new ArrayList<PhotoVideoAdapter.PhotoVideoData>();

    public ViewPagerAdapter(Context context) {
        this.context = context;
        load();
    }

    /** reload 为 true 时重新读取文件夹，然后刷新所有页 */
    public void updata(boolean reload) {
        if (reload) {
            // Without reload the list is kept and only the pages are rebuilt.
            load();
        }
        notifyDataSetChanged();
    }

    private void load() {
        photoList.clear();
        // In video mode the list stays empty, so getCount is 0.
        if (PhotoVideoChooseActivity.isphoto) {
            photoList.addAll(PhotoVideoAdapter.loadFiles(true));
        }
    }

    @Override
    public int getCount() {
        return photoList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Decoded per page at no less than the screen size in pixels, halving while that still
        // holds; null, giving an empty page, if the file cannot be read.
        imageView.setImageBitmap(PhotoVideoAdapter.decodeSampled(
                AppData.Path_Photo_Video_Save + "/" + photoList.get(position).name, dm.widthPixels, dm.heightPixels));
        container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // 让 notifyDataSetChanged 重建所有页
    @Override
    public int getItemPosition(Object object) {
        // Without this, pages kept at old positions would still show photos that a deletion has
        // shifted or removed.
        return POSITION_NONE;
    }
}
