/*
 * Draws a background drawable, lets the user trace a finger trail over it, then replays that trail
 * by moving an icon from point to point. onTouchEvent collects points into mMypointList while the
 * finger moves, clears them when a new touch begins and starts the replay when the finger lifts.
 * onDraw renders the background, a blurred green glow under a white line through the points, and
 * the icon at the current replay point. The replay uses a java.util.Timer whose ticks are posted
 * through mHandler, so each step runs on the thread that created the view. Each step advances
 * flycout and reports the heading through Listener.onSelected; after the last point it clears the
 * list and calls onmyStop.
 */
package com.privavio.unity.kdmodel.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.unity.kdmodel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DarwView extends View {
    private Drawable mMyprobgDrawable;//音量显示/调节区域 的图标
    private Drawable mFlybg;//飞行人
    /**
     * Replay tick period in milliseconds, passed as the Timer period in timersendTask; a change
     * takes effect from the next replay started.
     */
    public long detely = 300;//周期
    // 起点和终点
    private int mstarx = 0;
    private int mstary = 0;
    /**
     * mendx and mendy hold the latest ACTION_MOVE position; they are compared against mstarx and
     * mstary, which onTouchEvent sets to the position of every event it handles.
     */
    private int mendx = 0;
    private int mendy = 0;
    //保存一条轨迹线
    private ArrayList<MyPoint> msave = new ArrayList<MyPoint>();
    private Context mcontext;
    /**
     * Background bounds, set in onMeasure with the top-left corner at the view origin.
     */
    private int mMyprobgLeft;
    private int mMyprobgRight;
    private int mMyprobgTop;
    private int mMyprobgBottom;

    private int mMyprobgHeigh;///高度
    private int mMyprobgWidth;//宽度

    /**
     * Returns the measured view height, 1.4 times the background's intrinsic height; it is 0 until
     * onMeasure has run.
     */
    public int getmyheight() {
        return mMyprobgHeigh;
    }

    /**
     * Icon bounds centred on (0,0); onDraw shifts them by offsetx and offsety so the icon's centre
     * sits on the current replay point.
     */
    private int mMyflyLeft;
    private int mMyflyRight;
    private int mMyflyTop;
    private int mMyflyBottom;

    private int mMyflyWidth;
    private int mMyflyHeigh;

    private Path path;
    /**
     * Trail points in touch order; onTouchEvent, onDraw and the replay all use this one list, and
     * setPointList replaces it, so a list passed in is cleared when a new touch begins or the
     * replay ends.
     */
    public List<MyPoint> mMypointList;
    private Paint paintQ;
    private Path path2;
    Bitmap bbgbmp;
    //画布
    Canvas mcavas;

    /**
     * Both callbacks run on the thread that built the view: replay steps are posted through
     * mHandler, and a new touch stops the replay from onTouchEvent.
     */
    public interface Listener {
        void onSelected(double angel);//手指移开 运动角度

        void onmyStop();//运动停了
    }

    private Listener mListener;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the view.
     */
    Handler mHandler = new Handler();
    /**
     * Index of the point the icon currently sits on; -1 means no replay is running and the icon is
     * hidden. Each replay step increments it before use, so the first step shows point 0.
     */
    int flycout = -1;
    /**
     * Position of the current replay point, added to the icon bounds in onDraw.
     */
    int offsetx = 0;//偏移
    int offsety = 0;
    /**
     * Heading in radians as returned by Math.atan2, between -pi and pi; reset to 0 when a new
     * touch starts or a replay ends.
     */
    double mFlyangle = 0;//手指移动 微妙 角度 以前一个点为 中心旋转

    public double getmFlyangle() {
        return mFlyangle;
    }

    public void setmFlyangle(double mFlyangle) {
        this.mFlyangle = mFlyangle;
    }

    public DarwView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DarwView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public DarwView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        // 默认不调用onDraw(Canvas canvas)这个函数 所以在继承View的时候需要设置它
        setWillNotDraw(false);

        //设置控件声音效果
        setSoundEffectsEnabled(true);
        this.mcontext = context;

        //获取styleable集合
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DarwView);


        // Index 0 of the DarwView styleable is read as the background and index 1 as the flying
        // icon.
        mMyprobgDrawable = attributes.getDrawable(0);
        mFlybg = attributes.getDrawable(1);
        // 设置
        if (mMyprobgDrawable != null) {
            mMyprobgDrawable.setCallback(this);
        }
        if(mFlybg != null){
            mFlybg.setCallback(this);
        }
        //绘图主题背景

        if (mMypointList == null) {
            mMypointList = new ArrayList<MyPoint>();

        }
        // The offscreen bitmap takes the background's intrinsic size, so a background drawable
        // must be supplied in the layout attributes.
        bbgbmp = Bitmap.createBitmap(mMyprobgDrawable.getIntrinsicWidth(), mMyprobgDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        mcavas = new Canvas(bbgbmp);
        setLayerType(LAYER_TYPE_SOFTWARE, null);//如果不采用 软件渲染模式 出不来光晕效果
        invalidate();
        // 回收
        attributes.recycle();

        path = new Path();
        path2 = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The trail is drawn only when there is a background; the icon below is drawn either way.
        if (mMyprobgDrawable != null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);// 消除锯齿
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);// 空心
            paint.setStrokeWidth(5);//设置边缘宽度
            paint.setStrokeCap(Paint.Cap.ROUND);//圆角匹配
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);//空心
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(blurMaskFilter);// 出现光晕轮廓
            Paint mLinePaint = new Paint();
            mLinePaint.setAntiAlias(true);
            mLinePaint.setColor(Color.WHITE);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeCap(Paint.Cap.ROUND);
            mLinePaint.setStrokeJoin(Paint.Join.ROUND);
            mLinePaint.setStrokeWidth(7f);
            //先 画整个背景
            canvas.save();
            mMyprobgDrawable.setBounds(mMyprobgLeft, mMyprobgTop, mMyprobgRight, mMyprobgBottom);
            mMyprobgDrawable.draw(canvas);
            canvas.restore();//保证背景不被移动




            // Walks consecutive pairs and draws each stretch as quadratic curves that end at the
            // midpoint between point i and point i+1, which rounds off the corners of the raw
            // touch polyline; points (0,0) and (10,4) give a midpoint of (5,2).
            for (int i = 0; i < mMypointList.size() - 1; i++)
            //从每个点开始绘制
            {
                float mstrx = mMypointList.get(i + 1).m_x;//下一个点 的起点
                float mstry = mMypointList.get(i + 1).m_y;
                //以上一个 点为起点 终点
                float mendx = mMypointList.get(i).m_x;
                float mendy = mMypointList.get(i).m_y;
                //先获得 y之轴差值绝对值 x轴差值的绝对值
                float dx = Math.abs(mstrx - mendx);
                float dy = Math.abs(mstry - mendy);
                float midx = (mstrx + mendx) / 2.0f;
                float midy = (mstry + mendy) / 2.0f;


                // 两点过近时跳过
                if (dx < 3.0f && dy < 3.0f)
                    continue;
                // The pen starts wherever the previous curve left off, with point i as control;
                // the curve for the first pair is built but not drawn.
                path.quadTo( mendx, mendy, midx, midy);
                if (i != 0) {
                    canvas.drawPath(path, paint);
                }
                // path2 repeats each curve of path so the 7 px white line is drawn over the 5 px
                // blurred green glow.
                path2.quadTo(mendx, mendy, midx, midy);
                if (i != 0) {
                    canvas.drawPath(path2, mLinePaint);
                }
                // Both paths restart at the midpoint, so the next pair's curve begins there.
                path.reset();
                path.moveTo(midx, midy);
                path.quadTo(mstrx, mstry, midx, midy);
                canvas.drawPath(path, paint);
                path2.reset();
                path2.moveTo(midx, midy);
                path2.quadTo(mstrx, mstry, midx, midy);
                canvas.drawPath(path2, mLinePaint);
            }

        }

        // The icon is drawn only while a replay is running (flycout >= 0).
        canvas.save();
        if (flycout >= 0) {//活动
            mFlybg.setBounds(mMyflyLeft + offsetx, mMyflyTop + offsety, mMyflyRight + offsetx, mMyflyBottom + offsety);

            mFlybg.draw(canvas);
        }
        canvas.restore();
        // Requesting another frame from onDraw keeps the view redrawing continually, so replay
        // steps and new trail points show without any other invalidate call.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The view is sized to the background scaled by 1.2 in width and 1.4 in height, ignoring
        // the measure specs; a 100x100 background gives a 120x140 view.
        mMyprobgWidth = (int) (mMyprobgDrawable.getIntrinsicWidth() * 1.2);
        mMyprobgHeigh = (int) (mMyprobgDrawable.getIntrinsicHeight() * 1.4);
        mMyprobgLeft = 0;//原点
        mMyprobgRight = mMyprobgLeft + mMyprobgWidth;
        mMyprobgTop = 0;
        mMyprobgBottom = mMyprobgTop + mMyprobgHeigh;

        mMyflyWidth = mFlybg.getIntrinsicWidth();
        mMyflyHeigh = mFlybg.getIntrinsicHeight();
        // Centres the icon on the origin: a 40 px wide icon gets left -20 and right 20.
        mMyflyLeft = -mMyflyWidth/2 ;
        mMyflyRight = mMyflyLeft + mMyflyWidth;
        mMyflyTop =  -mMyflyHeigh/2;
        mMyflyBottom = mMyflyTop + mMyflyHeigh;
        setMeasuredDimension(mMyprobgWidth, mMyprobgHeigh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {

            return false;
        }
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // A new touch stops any replay as its end does, discards the old trail and hides
                // the icon.
                cancelsendtimerTask();
                // Cancelling the Timer does not remove steps it has already posted. Pending
                // Runnables are dropped here so a stale step cannot move the icon or fire
                // callbacks after the reset.
                mHandler.removeCallbacksAndMessages(null);
                mFlyangle = 0;
                if (mListener != null) mListener.onmyStop();
                mMypointList.clear();
                path.reset();
                // Both paths start at the touch point, and onDraw continues them from here.
                path.moveTo(event.getX(), event.getY());
                path2.reset();
                path2.moveTo(event.getX(), event.getY());
                flycout = -1;
                break;
            case MotionEvent.ACTION_MOVE:

                // A point is kept only if it moved more than 2 px on either axis from the previous
                // event. After an event at (100,100), a move to (102,103) is kept because dy is 3,
                // while (102,102) is dropped.
                mendx = (int) event.getX();
                mendy = (int) event.getY();
                if ((Math.abs(mendx - mstarx) > 2 || Math.abs(mendy - mstary) > 2))
                {
                    MyPoint point = new MyPoint();
                    point.m_x = mendx;
                    point.m_y = mendy;
                    mMypointList.add(point);

                }
                break;
            case MotionEvent.ACTION_UP://手指抬起
                // Starting the replay also cancels any earlier Timer, so only one replay runs at a
                // time.
                timersendTask();//启动定时器
                break;
        }


        // Stored after every action, so the next ACTION_MOVE is compared with this event,
        // including the ACTION_DOWN position.
        mstarx = (int) event.getX() ;
        mstary = (int) event.getY() ;
        return true;
    }


    /**
     * Returns the live list rather than a copy; changes by the caller show in the next frame and
     * the next replay step.
     */
    public List<MyPoint> getPointList() {
        return mMypointList;
    }

    public void setPointList(List<MyPoint> mlist) {
        this.mMypointList = mlist;
    }

    /**
     * Empties the trail list in place, so a list handed in through setPointList is emptied too,
     * along with msave.
     */
    public void clearpoint() {
        mMypointList.clear();
        msave.clear();
    }


    /**
     * Schedules the replay: after 150 ms, and then every detely milliseconds with fixed-delay
     * timing, a step is posted to mHandler. With 5 points, steps show points 0 to 4; headings are
     * computed at 0 to 3, and at 4 the heading from 3 is reported again before the replay stops.
     */
    public void timersendTask() {

        cancelsendtimerTask();
        mSendTimer = new Timer();
        mSendTimer.schedule(new TimerTask() {//调用timertask
            @Override
            public void run() {
                // This runs on the Timer thread, so the step is handed to mHandler to touch the
                // list and fields on the view's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flycout++;
                        // With an empty list the offsets stay unchanged, and flycout 0 meets the
                        // end check below, so the replay stops on its first step and still calls
                        // onmyStop.
                        if(mMypointList.size()>0)
                        {
                            offsetx = mMypointList.get(flycout).m_x;
                            offsety = mMypointList.get(flycout).m_y;
                        }
                        // The heading is computed only for more than 3 points, toward the next
                        // point. At the last point the previous angle is reported again.
                        if (mMypointList.size() > 3) {
                            if (flycout >= 0 && flycout <= mMypointList.size() - 2) {
                                // The angle is atan2 of the current point minus the next point:
                                // current (10,10) and next (20,10) give atan2(0, -10) = pi.
                                double y = mMypointList.get(flycout).m_y - mMypointList.get(flycout + 1).m_y;
                                double x = mMypointList.get(flycout).m_x - mMypointList.get(flycout + 1).m_x;
                                mFlyangle = Math.atan2(y, x);
                            }

                            if (mListener != null) mListener.onSelected(mFlyangle);
                        }

                        // Reaching the last index ends the replay: the index returns to -1 to hide
                        // the icon and the list is cleared, so the trail disappears from the next
                        // frame.
                        if (flycout >= mMypointList.size() - 1 ) {
                            flycout = -1;
                            mFlyangle = 0;
                            cancelsendtimerTask();
                            mMypointList.clear();
                            if (mListener != null) mListener.onmyStop();
                        }

                    }
                });

            }
        }, 150, detely);

    }

    /**
     * Current replay timer; cancelsendtimerTask cancels it but keeps the reference, and
     * timersendTask replaces it with a new Timer every time.
     */
    public Timer mSendTimer;

    public void cancelsendtimerTask() {
        if (mSendTimer != null) {
            // A cancelled Timer cannot be scheduled again, which is why timersendTask always
            // creates a new one.
            mSendTimer.cancel();

        }
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }
}
