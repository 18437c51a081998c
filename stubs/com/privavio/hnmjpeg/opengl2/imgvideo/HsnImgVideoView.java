// Stand-in for the camera SDK (the camera is a device): view that shows the newest decoded camera
// frame scaled to fill it, optionally as two side-by-side VR halves and rotated about its centre;
// before the first frame it shows the background image set through HnDevice.setSurfaceBg.
package com.privavio.hnmjpeg.opengl2.imgvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class HsnImgVideoView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private volatile Bitmap frame;
    private volatile Bitmap background;
    private volatile boolean vr;
    private volatile float angle;

    public HsnImgVideoView(Context context) {
        super(context);
    }

    public HsnImgVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Newest decoded frame; callable from any thread. */
    public void setFrame(Bitmap bitmap) {
        frame = bitmap;
        postInvalidate();
    }

    /** Image shown until the first frame arrives. */
    public void setBackgroundImage(Bitmap bitmap) {
        background = bitmap;
        postInvalidate();
    }

    public void setVR(boolean on) {
        vr = on;
        postInvalidate();
    }

    /** Rotation of the picture about the view centre, in degrees clockwise on screen. */
    public void setAngle(float degrees) {
        angle = degrees;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        Bitmap f = frame;
        if (f == null) {
            Bitmap bg = background;
            if (bg != null) {
                dst.set(0, 0, w, h);
                canvas.drawBitmap(bg, null, dst, paint);
            }
            return;
        }
        canvas.save();
        canvas.rotate(angle, w / 2f, h / 2f);
        if (vr) {
            dst.set(0, 0, w / 2, h);
            canvas.drawBitmap(f, null, dst, paint);
            dst.set(w / 2, 0, w, h);
            canvas.drawBitmap(f, null, dst, paint);
        } else {
            dst.set(0, 0, w, h);
            canvas.drawBitmap(f, null, dst, paint);
        }
        canvas.restore();
    }
}
