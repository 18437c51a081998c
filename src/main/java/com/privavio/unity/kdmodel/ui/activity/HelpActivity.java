/*
 * Shows the help pages in a swipeable pager, and the back area closes the screen.
 */
package com.privavio.unity.kdmodel.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.privavio.unity.kdmodel.R;
import com.privavio.unity.kdmodel.ui.adapter.HelpViewPagerAdapter;

/**
 * 帮助列表
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager vp_bg_big;

    private RelativeLayout rl_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        vp_bg_big = (ViewPager) findViewById(R.id.vp_bg_big);

        // Language is read only once, when the adapter is built. If the launcher changes it while
        // this screen is open, the pages stay in the old language until the screen is reopened.
        HelpViewPagerAdapter helpViewPagerAdapter = new HelpViewPagerAdapter(this, LauncherActivity.Language);
        vp_bg_big.setAdapter(helpViewPagerAdapter);

        rl_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == rl_back) {
            finish();
        }
    }
}
