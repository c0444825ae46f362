/*
 * Stand-in for the photo editor SDK (com.ahmedadeltito.photoeditorsdk), which no registry serves:
 * the layer over the photo on which a finger draws strokes in brush mode.
 */
package com.ahmedadeltito.photoeditorsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BrushDrawingView extends View {

    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private Paint brushPaint = newPaint(Color.BLACK);
    private Path currentPath;
    private boolean brushDrawMode;

    /** Told when a stroke starts and ends. */
    PhotoEditorSDK photoEditorSDK;

    public BrushDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(25);
        paint.setColor(color);
        return paint;
    }

    void setBrushDrawingMode(boolean brushDrawMode) {
        this.brushDrawMode = brushDrawMode;
    }

    void setBrushColor(int color) {
        brushPaint = newPaint(color);
    }

    /** The strokes drawn next wipe out what earlier strokes drew. */
    void brushEraser() {
        brushPaint = newPaint(Color.TRANSPARENT);
        brushPaint.setStrokeWidth(50);
        brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    void undoStroke() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    void clearAll() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A layer of its own, so that the eraser clears strokes and not the photo below.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!brushDrawMode) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(event.getX(), event.getY());
                paths.add(currentPath);
                paints.add(brushPaint);
                photoEditorSDK.onStrokeStart();
                break;
            case MotionEvent.ACTION_MOVE:
                currentPath.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                currentPath.lineTo(event.getX(), event.getY());
                photoEditorSDK.onStrokeEnd();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }
}
