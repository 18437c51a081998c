/*
 * VideoView that ignores the size its parent offers whenever both static fields hold a positive
 * size.
 */
package com.privavio.unity.kdmodel.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView whose size is the screen size put into WIDTH and HEIGHT before it is laid out.
 */
public class MyVideoView extends VideoView {
    /**
     * Shared by every instance; while either is 0, as on class load, normal VideoView measuring
     * applies.
     */
    public static int WIDTH;
    public static int HEIGHT;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (WIDTH > 0 && HEIGHT > 0) {
            setMeasuredDimension(WIDTH, HEIGHT);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
