package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a level meter.
 */
class LevelMeterView extends View {
    /** mLevelInPercent */
    private int mLevelInPercent;
    private Paint mFramePaint = null;
    private Paint mRecFillPaint = null;
    private Paint mScalePaint = null;
    /** mResultFillPaint */
    private Paint mResultFillPaint = null;
    private RectF mRectFrame = null;
    /** mRectLevel */
    private RectF mRectLevel = null;
    /** mMaxScaleInPercent */
    private int mMaxScaleInPercent = 60;
    /** mMinScaleInPercent */
    private int mMinScaleInPercent = 40;

    /**
     * LevelMeterView constructor.
     *
     * @param context
     *            The current context.
     */
    public LevelMeterView(final Context context) {
        super(context);
        initialize();
    }

    /**
     * LevelMeterView inflated layout.
     *
     * @param context
     *            The current context.
     * @param attrs
     *            AttributeSet
     */
    public LevelMeterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * setup view properties
     */
    public void initialize() {
        // Calling this again resets the level to 0 and replaces all paints, which drops any status
        // or result colour already set.
        mLevelInPercent = 0;

        mFramePaint = new Paint();
        mFramePaint.setAntiAlias(true);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(4);
        mFramePaint.setColor(Color.BLACK);

        mRecFillPaint = new Paint();
        mRecFillPaint.setAntiAlias(true);
        mRecFillPaint.setStyle(Paint.Style.FILL);
        mRecFillPaint.setColor(Color.GREEN);

        mScalePaint = new Paint();
        mScalePaint.setAntiAlias(true);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setColor(Color.BLACK);

        mResultFillPaint = new Paint();
        mResultFillPaint.setAntiAlias(true);
        mResultFillPaint.setStyle(Paint.Style.FILL);
        mResultFillPaint.setColor(Color.WHITE);

        mRectFrame = new RectF();
        mRectLevel = new RectF();
    }

    /**
     * Method to input level.
     *
     * @param percentage
     *            The value of percentage
     */
    public void setLevelInPercent(final int percentage) {
        // Does not invalidate the view, so the new level appears on the next draw. Values outside
        // 0–100 are not clamped.
        this.mLevelInPercent = percentage;
    }

    /**
     * Method to input scale.
     *
     * @param max
     *            The value of max.
     * @param min
     *            The value of min
     */
    public void setMaxAndMinScaleInPercent(final int max, final int min) {
        // Same units as the level. Min is not checked against max.
        mMaxScaleInPercent = max;
        mMinScaleInPercent = min;
    }

    /**
     * Method to set status.
     *
     * @param status The value of status.
     */
    public void setLevelStatus(final int status) {
        // 1 = yellow, 0 = green, -1 = red. Any other value keeps the current colour.
        switch (status) {
        case 1:
            mRecFillPaint.setColor(Color.YELLOW);
            break;
        case 0:
            mRecFillPaint.setColor(Color.GREEN);
            break;
        case -1:
            mRecFillPaint.setColor(Color.RED);
            break;
        default:
            break;
        }
    }

    /**
     * Method to set the color.
     *
     * @param color The value of color.
     */
    public void setResultFillColor(final int color) {
        mResultFillPaint.setColor(color);
    }

    /**
     * OnDraw the view.
     *
     * @param canvas
     *            The canvas.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        int level;

        canvas.drawColor(Color.WHITE);

        // The left 32 px hold the result colour strip and the scale labels. The frame starts at x
        // 34, and the fill sits 2 px inside the frame on every side.
        mRectFrame.set(34, 2, getWidth() - 2, getHeight() - 2);

        // Top offset of the fill, multiplied before dividing to keep integer precision. With
        // height 208 and 60 %: 200 × 40 / 100 = 80, so the fill spans y 84 to 204.
        level = (getHeight() - 8) * (100 - mLevelInPercent) / 100;
        mRectLevel.set(36, level + 4, getWidth() - 4, getHeight() - 4);

        canvas.drawRect(mRectFrame, mFramePaint);
        canvas.drawRect(mRectLevel, mRecFillPaint);

        canvas.drawRect(0, 0, 32, getHeight(), mResultFillPaint);

        // Uses the same formula and +4 inset as the fill, so a level equal to max lines up with
        // its tick. The label baseline sits 4 px lower.
        int max_position = (getHeight() - 8) * (100 - mMaxScaleInPercent) / 100;
        canvas.drawText("Max", 0, max_position + 8, mScalePaint);
        canvas.drawLine(24, max_position + 4, 32, max_position + 4, mScalePaint);

        int min_position = (getHeight() - 8) * (100 - mMinScaleInPercent) / 100;
        canvas.drawText("Min", 0, min_position + 8, mScalePaint);
        canvas.drawLine(24, min_position + 4, 32, min_position + 4, mScalePaint);

    }
}
