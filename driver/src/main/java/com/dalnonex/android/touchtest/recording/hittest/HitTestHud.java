/*
 * Transparent overlay laid over a decor view that shows the latest hit of its DecorViewHitTest.
 * When the debug-HUD switch is on, onDraw reads the hit point, rect, view and flags back from the
 * hit test, outlines and labels the rect and circles the point; findViewAt triggers these redraws
 * by invalidating it. Detaching clears the hit test's lists and drops the stroke paint, which
 * attaching again rebuilds.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;
import com.dalnonex.android.touchtest.TouchTestDriver;

public class HitTestHud extends View {
    private TextPaint textPaint;
    private Paint strokePaint;
    private TextPaint outlinePaint;
    private Rect textBounds = new Rect();
    private View hostView = null;
    private DecorViewHitTest hitTest;

    public HitTestHud(Context context, View hostView, DecorViewHitTest hitTest) {
        super(context);

        // Color 0 is fully transparent, so only what onDraw paints covers the app.
        this.setBackgroundColor(0);
        this.hostView = hostView;
        this.hitTest = hitTest;

        this.strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        // Alpha 90 of 255 keeps the red stroke see-through; the 10 px width applies to both the
        // rect outline and the point circle.
        strokePaint.setAlpha(90);

        strokePaint.setStrokeWidth(10);
        strokePaint.setStyle(Paint.Style.STROKE);

        textPaint = new TextPaint();
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(32);

        this.outlinePaint = new TextPaint();
        outlinePaint.setColor(Color.BLUE);
        outlinePaint.setAlpha(90);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TTLog.s_debugHud) {
            Point point = hitTest.getHitPoint();
            Rect rect = hitTest.getHitRect();
            View view = hitTest.getHitView();

            // When several flags are set the last check wins: smart gives blue, else interactive
            // magenta, else visible green. With no flag set the paint keeps the previous draw's
            // color, initially blue at alpha 90.
            boolean mustBeVisible = (hitTest.getHitFlags() & HitTestManager.FLAG_VISIBLE) == HitTestManager.FLAG_VISIBLE;
            boolean mustBeInteractive = (hitTest.getHitFlags() & HitTestManager.FLAG_INTERACTIVE) == HitTestManager.FLAG_INTERACTIVE;
            boolean smartLocator = (hitTest.getHitFlags() & HitTestManager.FLAG_SMART) == HitTestManager.FLAG_SMART;
            if (mustBeVisible) {
                outlinePaint.setColor(Color.GREEN);
                outlinePaint.setAlpha(50);
            }
            if (mustBeInteractive) {
                outlinePaint.setColor(Color.MAGENTA);
                outlinePaint.setAlpha(50);
            }
            if (smartLocator) {
                outlinePaint.setColor(Color.BLUE);
                outlinePaint.setAlpha(50);
            }

            // hitPoint is always set before hitView, so point is non-null whenever this branch
            // runs.
            if (rect != null && view != null) {
                canvas.drawRect(rect, strokePaint);
                // Same id lookup as findViewAt: the driver's id first, then a string resource
                // keyed by the view id, with an empty string counted as no id.
                String id = TouchTestDriver.getInstance().getTouchTestId(hitTest.getHitView());
                if (id == null) {
                    id = TTR.getString("string", hitTest.getHitView().getId());
                    if ("".equals(id)) {
                        id = null;
                    }
                }

                String text = "";
                if (id != null) {
                    text = "id=" + id;
                } else {
                    // Without an id the label is the class name from its last dot on, e.g.
                    // ".Button" for android.widget.Button.
                    text = hitTest.getHitView().getClass().getName().substring(hitTest.getHitView().getClass().getName().lastIndexOf('.'));
                }
                textPaint.getTextBounds(text, 0, text.length(), this.textBounds);

                canvas.drawRect(rect, outlinePaint);
                // The baseline sits the text height plus 10 px below the rect's top, so the label
                // draws inside the rect.
                canvas.drawText(text, rect.left, rect.top + textBounds.height() + 10, textPaint);
                canvas.drawCircle(point.x, point.y, 10, strokePaint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (TTLog.s_debug) {
            TTLog.debug("TTDecorViewHitTestHud: Detached from " + hostView);
        }

        // A null strokePaint tells onAttachedToWindow to rebuild it.
        this.strokePaint = null;

        hitTest.clear();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.strokePaint == null) {
            this.strokePaint = new Paint();
            strokePaint.setColor(Color.RED);
            strokePaint.setAlpha(90);
            strokePaint.setStrokeWidth(10);
            strokePaint.setStyle(Paint.Style.STROKE);
        }

        if (TTLog.s_debug) {
            TTLog.debug("TTDecorViewHitTestHud: Attached to " + hostView);
        }

    }
}
