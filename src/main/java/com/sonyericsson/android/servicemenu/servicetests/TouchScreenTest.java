/*
 * Runs a touch screen test that draws every finger track as white line segments on a full-screen
 * view. Touch events only queue points in TouchTestView. A Handler message repeats every 100 ms
 * while the activity is resumed, and each one makes the view turn the queued points into segments
 * on its offscreen bitmap and then redraw. Because touches are queued and drawing happens on the
 * handler ticks, on-screen strokes can lag by up to about one tick.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.android.servicemenu.R;

import java.util.ArrayList;

/**
 * Service tests class for touch screen.
 */
public class TouchScreenTest extends ServiceTestsBase {

    private TouchTestView mView = null;

    private static final int MSG_ID_VIEW_UPDATE = 1;
    /**
     * Each update message draws and then schedules the next one 100 ms later, so the loop keeps
     * itself going until onPause removes the pending message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case MSG_ID_VIEW_UPDATE:
                mView.draw();
                mHandler.sendMessageDelayed(mHandler
                        .obtainMessage(MSG_ID_VIEW_UPDATE), 100);
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TouchScreenTest.this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mView = new TouchTestView(this, getString(R.string.sm_touchscreen_txt));
        setContentView(mView);
    };

    @Override
    protected final void onResume() {
        super.onResume();
        // Pending messages are removed first so repeated resumes do not start a second update
        // loop.
        mHandler.removeMessages(MSG_ID_VIEW_UPDATE);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ID_VIEW_UPDATE), 100);
    };

    @Override
    protected final void onPause() {
        super.onPause();
        mHandler.removeMessages(MSG_ID_VIEW_UPDATE);
    };

    /**
     * TouchTestView class. Used to receive and draw line segments on touch events.
     */
    private static class TouchTestView extends View {
        /**
         * Queue of touch points waiting to be drawn; a (-1, -1) entry marks the end of a stroke.
         */
        private ArrayList<Point> mPoints = null;
        private Paint mPaint = null;
        private Path mPath = null;

        /**
         * Offscreen image that keeps every stroke drawn so far; onDraw only copies it to the
         * screen.
         */
        private Bitmap mBitmap = null;
        private Canvas mCanvas = null;
        private String mGuidance = null;

        public TouchTestView(final Context c, final String guidance) {
            super(c);
            setFocusable(true);

            mPoints = new ArrayList<Point>();

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
            mPaint.setColor(Color.WHITE);

            mPath = new Path();

            mGuidance = guidance;
        }

        @Override
        protected final void onSizeChanged(final int w,
                                           final int h,
                                           final int oldw,
                                           final int oldh) {
            int bitmapWidth = 0;
            int bitmapHeight = 0;

            if (mBitmap != null) {
                bitmapWidth = mBitmap.getWidth();
                bitmapHeight = mBitmap.getHeight();
            }
            // The bitmap only grows, so content is kept across rotations; for example, an existing
            // 480x800 bitmap and a new 800x480 size give an 800x800 bitmap with the old image
            // copied in.
            if ((bitmapWidth < w) || (bitmapHeight < h)) {
                bitmapWidth = (bitmapWidth < w) ? w : bitmapWidth;
                bitmapHeight = (bitmapHeight < h) ? h : bitmapHeight;

                Bitmap newbitmap = Bitmap.createBitmap(bitmapWidth,
                        bitmapHeight, Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas();
                canvas.setBitmap(newbitmap);

                if (mBitmap != null) {
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                }

                mBitmap = newbitmap;
                mCanvas = canvas;
                // The guidance text is drawn again each time the bitmap is recreated.
                mCanvas.drawText(mGuidance, 10, 10, mPaint);
            }
        }

        @Override
        public final boolean onTouchEvent(final MotionEvent event) {
            Point p = new Point();
            p.x = (int) event.getX();
            p.y = (int) event.getY();
            // Every event, including down and move, adds a point; on ACTION_UP a (-1, -1) sentinel
            // follows so the next stroke is not joined to this one.
            mPoints.add(p);
            if(event.getAction() == MotionEvent.ACTION_UP) {
                Point invalidPoint = new Point();
                invalidPoint.x = -1;
                invalidPoint.y = -1;
                mPoints.add(invalidPoint);
            }
            return true;
        }

        @Override
        protected final void onDraw(final Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }

        protected final void draw() {
            Point prvPoint;
            Point curPoint;
            // Points are consumed in pairs, keeping the last one for the next tick. For example,
            // A, B, sentinel, C draws only A to B. The two pairs that touch the sentinel are
            // skipped, and C stays queued.
            while (mPoints.size() > 1) {
                prvPoint = mPoints.get(0);
                curPoint = mPoints.get(1);
                mPoints.remove(0);
                if ((prvPoint.x == -1 && prvPoint.y == -1)
                        || (curPoint.x == -1 && curPoint.y == -1)) {
                    continue;
                }
                mPath.moveTo(prvPoint.x, prvPoint.y);
                mPath.lineTo(curPoint.x, curPoint.y);
                // mPath is never reset, so each drawPath also redraws all earlier segments.
                mCanvas.drawPath(mPath, mPaint);
            }
            // invalidate makes onDraw copy the updated bitmap to the screen.
            invalidate();
        }
    }
}
