/*
 * Stand-in for the ProgressWheel view (com.todddavies.components.progressbar), which no registry
 * here serves: a small View with the members the more-game download button calls. It draws the
 * rim, an arc of the progress in degrees and the text, and turns a short arc while spinning.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ProgressWheel extends View {

    private static final int SPIN_ARC_DEGREES = 60;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint contourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int rimColor = Color.argb(0xAA, 0xDD, 0xDD, 0xDD);
    private String text = "";
    private float spinSpeed = 2f;
    private float progress;
    private boolean spinning;

    public ProgressWheel(Context context) {
        super(context);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(rimColor);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(1);
        barPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBarWidth(int barWidth) {
        barPaint.setStrokeWidth(barWidth);
    }

    public void setBarColor(int barColor) {
        barPaint.setColor(barColor);
    }

    public void setContourColor(int contourColor) {
        contourPaint.setColor(contourColor);
    }

    public int getRimColor() {
        return rimColor;
    }

    public void setRimWidth(int rimWidth) {
        rimPaint.setStrokeWidth(rimWidth);
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
    }

    public void setTextSize(int textSize) {
        textPaint.setTextSize(textSize);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    /** @param degrees 0 to 360 */
    public void setProgress(int degrees) {
        spinning = false;
        progress = degrees;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth());
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        canvas.drawArc(bounds, 0, 360, false, contourPaint);
        if (spinning) {
            canvas.drawArc(bounds, progress - 90, SPIN_ARC_DEGREES, false, barPaint);
            progress = (progress + spinSpeed) % 360;
            invalidate();
        } else {
            canvas.drawArc(bounds, -90, progress, false, barPaint);
        }
        float textY = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), textY, textPaint);
    }
}
