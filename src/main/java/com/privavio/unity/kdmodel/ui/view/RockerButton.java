/*
 * Draws a joystick and keeps its deflection as two floats clamped to -1..1; callers set it from
 * touch pixels, direct values or a heading, and read it back as floats or bytes, with the vertical
 * axis flipped so up is positive.
 */
package com.privavio.unity.kdmodel.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 摇杆：底盘和圆钮。推量 mx、my 为 -1..1，mx 向右为正，my 向下为正（屏幕方向）。
 * getmOffsetx/getmOffsety 给 0..255，128 居中，向右、向上变大，推满为 0 或 255。
 */
public class RockerButton extends View {
    private float mx = 0, my = 0;
    /**
     * true：油门型，松手后竖直方向停在原处，静止位置在底部；false：回中型，静止位置在中间。
     */
    private boolean mtype = false;
    private final Paint mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RockerButton(Context context) {
        this(context, null);
    }

    public RockerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBasePaint.setColor(Color.argb(0x80, 0xB0, 0xBE, 0xC5));
        mKnobPaint.setColor(Color.rgb(0x10, 0xB1, 0xE1));
    }

    /**
     * 手指在本控件中的像素位置，超出边缘按边缘算
     */
    public void setXY(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Maps 0..width to -1..1: with width 200, x 150 gives 150/100 - 1 = 0.5 and x 250 gives
        // 1.5, clamped to 1.
        mx = clamp(x / (getWidth() / 2f) - 1);
        my = clamp(y / (getHeight() / 2f) - 1);
        invalidate();
    }

    public void setmOffsetx(float x) {
        mx = clamp(x);
        invalidate();
    }

    public void setmOffsety(float y) {
        my = clamp(y);
        invalidate();
    }

    public int getmOffsetx() {
        return toByte(mx);
    }

    public int getmOffsety() {
        return toByte(-my);
    }

    public float getxflaotvalue() {
        return mx;
    }

    public float getyflaotvalue() {
        return -my;
    }

    /**
     * 按画线的航向推满摇杆。angle 为 atan2(当前点 - 下一点)，π 表示向右飞。
     */
    public void setange(double angle) {
        // Negated because the angle points from the next point back to the current one: angle π
        // gives mx 1 (right), angle π/2 gives my -1 (up).
        mx = clamp((float) -Math.cos(angle));
        my = clamp((float) -Math.sin(angle));
        invalidate();
    }

    public void sertype(boolean type) {
        mtype = type;
    }

    /**
     * 把竖直方向放回本类型的静止位置（油门型在底部，回中型在中间），再向上偏 offset 像素
     */
    public void setrelayoffsety(int offset) {
        float rest = mtype ? 1 : 0;
        // With height 200, throttle type and offset 50: 1 - 50/100 = 0.5; before layout the offset
        // is skipped.
        my = getHeight() == 0 ? rest : clamp(rest - offset / (getHeight() / 2f));
        invalidate();
    }

    private static float clamp(float v) {
        return v > 1 ? 1 : (v < -1 ? -1 : v);
    }

    private static int toByte(float v) {
        // Positive side scales by 127 and negative by 128, so 1 maps to 255, -1 to 0 and 0 to 128;
        // 0.5 gives round(191.5) = 192.
        return v >= 0 ? Math.round(128 + 127 * v) : Math.round(128 + 128 * v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = Math.min(getWidth(), getHeight()) / 2f;
        float knob = r / 3;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mBasePaint);
        // The knob centre travels at most half the size minus the knob radius, so at full
        // deflection its edge meets the view edge: 300x300 gives r 150, knob 50, centre x 250.
        canvas.drawCircle(getWidth() / 2f + mx * (getWidth() / 2f - knob),
                getHeight() / 2f + my * (getHeight() / 2f - knob), knob, mKnobPaint);
    }
}
