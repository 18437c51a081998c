/*
 * Draws a stepped bar with a thumb that moves one notch per tap, horizontally or vertically
 * depending on a boolean layout attribute. The position is currentNum, a notch from 0 to 20 that
 * starts at 10. onTouchEvent picks the step direction from where the tap lands. setUporDown or
 * setLeftorRight clamp the notch and turn it into a pixel offset of currentNum/21 of the bar
 * length, and onDraw draws the thumb there. The offsets depend on the bar size that onMeasure
 * computes, and each step plays a click sound.
 */
package com.privavio.unity.kdmodel.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.unity.kdmodel.R;
import com.privavio.unity.kdmodel.ui.activity.MainActivity;

public class Myctrlbar extends View {
    private Drawable mThumbDrawable;
    private Drawable mCtrlbarDrawable;

    private int mCtrlbarLeft;
    private int mCtrlbarRight;
    private int mCtrlbarTop;
    private int mCtrlbarBottom;

    private int mCtrlbarHeigh;///高度
    private int mCtrlbarWidth;//宽度

    private int mThumbLeft;
    private int mThumbRight;
    private int mThumbTop;
    private int mThumbBottom;
    private int mThumbHeight;//高度
    private   boolean misvertical ;

    private int mThumbWidth;//宽度
    /**
     * true lays the bar out vertically, with the thumb moving along y; false lays it out
     * horizontally. Read from attribute index 2, default false.
     */
    private boolean mtype;
    private Context mcontext;


    public Myctrlbar(Context context) {
        this(context, null);
    }

    public Myctrlbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Myctrlbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 默认不调用onDraw(Canvas canvas)这个函数 所以在继承View的时候需要设置它
        setWillNotDraw(false);

        //设置控件声音效果
        setSoundEffectsEnabled(true);
        this.mcontext = context;

        //获取styleable集合
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MyCtrlbar);

        // Attribute index 0 is the bar and index 1 the thumb; onMeasure reads the intrinsic sizes
        // of both.
        mThumbDrawable = attributes.getDrawable(1);
        mCtrlbarDrawable = attributes.getDrawable(0);
        mtype = attributes.getBoolean(2,false );

        // 设置
        if (mThumbDrawable != null) {
            mThumbDrawable.setCallback(this);
        }
        if (mCtrlbarDrawable != null) {
            mCtrlbarDrawable.setCallback(this);
        }
        invalidate();
        // Starts at notch 10 of 0 to 20, which onMeasure matches with an initial offset of 10/21
        // of the bar length.
        currentNum = 10;//初始化中间值
        // 回收
        attributes.recycle();
    }
    /**
     * Thumb offset in pixels along the bar, derived from currentNum.
     */
    private int mOffsetx=0;
    private int mOffsety=0;
    /**
     * Guards the one-time initial offset in onMeasure, so later measure passes keep the thumb
     * where taps moved it.
     */
    private boolean isMeasured=false;
    int currentNum =10;
    /**
     * The pixel offset rescaled to 0..63 by countRealVaule on every onDraw.
     */
    private int mOffsetrealx=0;
    private int mOffsetrealy=0;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        if (mCtrlbarDrawable != null && mThumbDrawable != null) {
            canvas.save();
            if (mtype) {
                // Vertical: the bar stays fixed and the thumb moves down from the top by mOffsety.
                mOffsetrealy=countRealVaule(mOffsety,mCtrlbarHeigh);
                mCtrlbarDrawable.setBounds(mCtrlbarLeft, mCtrlbarTop, mCtrlbarRight, mCtrlbarBottom);
                mCtrlbarDrawable.draw(canvas);
                mThumbDrawable.setBounds(mThumbLeft, mThumbTop + mOffsety, mThumbRight, mThumbBottom + mOffsety);
                mThumbDrawable.draw(canvas);
            } else {

                // Horizontal: the thumb moves right from the left edge by mOffsetx.
                mOffsetrealx=countRealVaule(mOffsetx,mCtrlbarWidth);
                mCtrlbarDrawable.setBounds(mCtrlbarLeft, mCtrlbarTop, mCtrlbarRight, mCtrlbarBottom);
                mCtrlbarDrawable.draw(canvas);
                mThumbDrawable.setBounds(mThumbLeft+mOffsetx, mThumbTop , mThumbRight+mOffsetx, mThumbBottom );
                mThumbDrawable.draw(canvas);
            }
            // Calling invalidate from onDraw keeps the view redrawing every frame, so offset
            // changes from taps appear without another invalidate call.
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Sizes come from the drawables' intrinsic sizes times MainActivity.scale; the measure
        // specs are not consulted.
        mCtrlbarWidth = (int) (mCtrlbarDrawable.getIntrinsicWidth() * MainActivity.scale);
        mCtrlbarHeigh = (int) (mCtrlbarDrawable.getIntrinsicHeight() * MainActivity.scale);
        mThumbWidth = (int) (mThumbDrawable.getIntrinsicWidth() * MainActivity.scale);
        mThumbHeight = (int) (mThumbDrawable.getIntrinsicHeight() * MainActivity.scale);
        if (mtype) //上下
        {
            // Vertical: width is the wider of bar and thumb so neither is clipped sideways, and
            // height is the bar's.
            final  int mw=(mCtrlbarWidth>=mThumbWidth)?mCtrlbarWidth:mThumbWidth;
            final  int mh=mCtrlbarHeigh;
            setMeasuredDimension(mw, mh);
        } else {
            final  int mw=mCtrlbarWidth;
            final  int mh=(mCtrlbarHeigh>=mThumbHeight)?mCtrlbarHeigh:mThumbHeight;
            setMeasuredDimension(mw, mh);
        }

        // Centres the bar in the measured size.
        mCtrlbarLeft = (getMeasuredWidth()- mCtrlbarWidth) / 2;
        mCtrlbarRight = mCtrlbarLeft + mCtrlbarWidth;
        mCtrlbarTop = (getMeasuredHeight() - mCtrlbarHeigh) / 2;
        mCtrlbarBottom = mCtrlbarTop + mCtrlbarHeigh;

        // The thumb starts at the leading edge of the bar's axis (top or left) and is centred on
        // the other axis; the offset moves it from there.
        mThumbLeft = mtype? (getMeasuredWidth() - mThumbWidth) / 2 : 0;
        mThumbRight = mThumbLeft + mThumbWidth;
        mThumbTop = (mtype==true) ? 0 : (getMeasuredHeight() - mThumbHeight) / 2;
        mThumbBottom = mThumbTop + mThumbHeight;

        if(isMeasured == false)
        {
            if(mtype==true)
            {
                // Multiplies before dividing, as the step methods and setcutnum do: a height of
                // 200 gives 10*200/21 = 95.
                mOffsety = 10*mCtrlbarHeigh/21;
            }
            else
            {
                mOffsetx = 10*mCtrlbarWidth/21;
            }
            isMeasured=true;
        }
    }

    /**
     * Steps one notch toward the top when isup is true, otherwise toward the bottom, clamped to
     * 0..20. A bar height of 210 at notch 9 gives 9*210/21 = 90 px.
     */
    public  void setUporDown(boolean isup)
    {
        if(isup==true)
        {
            currentNum--;
            if(currentNum<0) currentNum = 0;
        }
        else
        {
            currentNum++;
            if(currentNum>20) currentNum =20;
        }
        mOffsety = currentNum*mCtrlbarHeigh/21;
        //按 currentNum 个格子计算偏移量
        if(currentNum==10){
            Playvoice(R.raw.btn_middle);
        }else {
            Playvoice(R.raw.btn_turn);
        }
    }
    /**
     * Horizontal counterpart of setUporDown: isleft steps toward the left, otherwise toward the
     * right, with the same clamping and sounds.
     */
    public  void setLeftorRight(boolean isleft)
    {
        if(isleft==true)
        {
            currentNum--;
            if(currentNum<0) currentNum = 0;
        }
        else
        {
            currentNum++;
            if(currentNum>20) currentNum =20;
        }

        // Multiplies before dividing, as setUporDown and setcutnum do: width 200 and notch 11
        // give 11*200/21 = 104.
        mOffsetx = currentNum*mCtrlbarWidth/21;
        if(currentNum==10){
            Playvoice(R.raw.btn_middle);
        }else {
            Playvoice(R.raw.btn_turn);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled()) {

            return false;
        }

        final float mX = event.getX();
        final float mY = event.getY();
        // Only ACTION_DOWN acts, so each tap moves at most one notch and dragging does not move
        // the thumb; returning true keeps the rest of the gesture coming here.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:{
                if(mtype == true)
                {
                    // A tap at or above the thumb's lower edge steps up, and any lower tap steps
                    // down; with a 30 px thumb at offset 95, y up to 125 moves up one notch.
                    if(mY<=(mThumbHeight+mOffsety))
                    {
                        setUporDown(true);
                    }
                    else
                    {
                        setUporDown(false);
                    }
                }
                else {
                    // A tap at or left of the thumb's right edge steps left, and any tap further
                    // right steps right.
                    if(mX<=(mThumbWidth+mOffsetx))
                    {setLeftorRight(true);
                    }
                    else{setLeftorRight(false);
                    }
                }
            }
            break;
        }
        return true;
    }
    /**
     * Scales an offset to 0..MAXVALUE and rounds half up by adding 0.5 before truncating; offset
     * 95 on a 200 px bar gives 95*63/200 = 29.925, so 30.
     */
    public int  countRealVaule(int percent,double basevalue){//四舍五入
        return (int) ((percent*MAXVALUE /basevalue )+0.5);
    }

    static final  int MAXVALUE  = 63;
    /**
     * Returns the notch index, which taps keep within 0 to 20.
     */
    public int getcutnum()
    {

        return  currentNum;
    }
    /**
     * Jumps straight to a notch without clamping or sound, so callers keep it within 0..20.
     */
    public void setcutnum(int cutnum)
    {
        currentNum = cutnum;
        if (mtype == true) {
            mOffsety = currentNum*mCtrlbarHeigh/21;
        } else {

            mOffsetx = currentNum*mCtrlbarWidth/21;
        }

    }
    /**
     * Plays only when the music stream volume is above 0. Each call creates its own MediaPlayer,
     * which the completion listener stops and releases, so quick taps can play overlapping sounds.
     */
    private  void Playvoice(int id){
        AudioManager mAudio = (AudioManager)mcontext.getSystemService(Context.AUDIO_SERVICE);
        int mvolume =  mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(mvolume != 0){
            MediaPlayer mMediaPlayer = MediaPlayer.create(mcontext, id);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        mp.stop();
                        mp.release();
                    }
                }
            });
            mMediaPlayer.start();
        }
    }
}
