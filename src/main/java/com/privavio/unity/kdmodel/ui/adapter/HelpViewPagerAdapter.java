/*
 * Pager adapter for the help screens: the constructor picks one row of PAGES by language, and each
 * page is a new ImageView showing one image of that row, added to and removed from the pager's
 * container.
 */
package com.privavio.unity.kdmodel.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privavio.unity.kdmodel.R;

/**
 * 帮助页，language 0 英语 1 德语 2 法语
 */
public class HelpViewPagerAdapter extends PagerAdapter {
    /**
     * One row per language index, two images each; the row length sets the page count.
     */
    private static final int[][] PAGES = {
            {R.mipmap.help_en_1, R.mipmap.help_en_2},
            {R.mipmap.help_de_1, R.mipmap.help_de_2},
            {R.mipmap.help_fr_1, R.mipmap.help_fr_2}};
    private final Context context;
    private final int[] pages;

    public HelpViewPagerAdapter(Context context, int language) {
        this.context = context;
        // language must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException here.
        pages = PAGES[language];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setImageResource(pages[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
