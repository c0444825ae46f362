/*
 * Image view that lets the user pan and pinch-zoom a bitmap by editing one shared Matrix.
 * onMeasure fits the bitmap to the view, centres it and derives the margins, fitted content size
 * and pan limits. The touch listener pans within those limits, while ScaleListener scales between
 * minZoom and maxZoom and recomputes the limits. setImageBitmap has to run before measuring,
 * because onMeasure divides by the stored bitmap size. A release that moved under 3 pixels is
 * passed on as a click.
 */
package in.rennolia.photoapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import in.rennolia.photoapp.logging.Logger;

@SuppressLint("AppCompatCustomView")
public class ZoomableImageView extends ImageView {

    // This matrix is used to move and zoom the image
    Matrix matrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int touchMode = NONE;

    // Remember some things for zooming
    PointF lastTouchPoint = new PointF();
    PointF startTouchPoint = new PointF();

    /**
     * zoomLevel is relative to the fitted size set in onMeasure: 1 means the whole bitmap fits,
     * and 4 is four times that.
     */
    float minZoom = 1f, maxZoom = 4f;
    float zoomLevel = 1f;

    Context context;

    ScaleGestureDetector scaleDetector;
    float[] matrixValues;
    float viewWidth, viewHeight;
    /**
     * offsetX and offsetY are the margins on each side of the fitted bitmap; contentWidth and
     * contentHeight are its fitted size.
     */
    float bitmapWidth, bitmapHeight, offsetX, offsetY, contentWidth, contentHeight;
    /**
     * Panning clamps the matrix translation to the range from -maxTranslateX to 0, and likewise
     * for Y.
     */
    float maxTranslateX, maxTranslateY;

    public ZoomableImageView(Context context, AttributeSet attrs) {

        super(context, attrs);

        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The scale detector sees every event first, so a pinch updates zoomLevel and
                // touchMode before the move handling below reads them.
                scaleDetector.onTouchEvent(event);
                matrix.getValues(matrixValues);
                // The translation from before this event is what the pan clamps are measured
                // against.
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF pointF = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastTouchPoint.set(event.getX(), event.getY());
                        startTouchPoint.set(lastTouchPoint);
                        touchMode = DRAG;
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_DOWN: {
                        lastTouchPoint.set(event.getX(), event.getY());
                        startTouchPoint.set(lastTouchPoint);
                        touchMode = ZOOM;
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        touchMode = NONE;
                        // A release within 3 pixels of the press on both axes counts as a click,
                        // e.g. a press at (100,100) and a release at (102,101).
                        int xDiff = (int) Math.abs(pointF.x - startTouchPoint.x);
                        int yDiff = (int) Math.abs(pointF.y - startTouchPoint.y);
                        if (xDiff < 3 && yDiff < 3) {
                            performClick();
                        }
                        break;
                    }

                    // Lifting one finger of a pinch sets NONE, so later moves do nothing until a
                    // new press.
                    case MotionEvent.ACTION_POINTER_UP: {
                        touchMode = NONE;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        // Moves pan during a pinch, or with one finger only once zoomed past
                        // minZoom, so a one-finger drag at the fitted size does nothing.
                        if ((touchMode == ZOOM) || (touchMode == DRAG && zoomLevel > minZoom)) {
                            float translateX = pointF.x - lastTouchPoint.x;
                            float translateY = pointF.y - lastTouchPoint.y;
                            float scaledWidth = Math.round(contentWidth * zoomLevel);
                            float scaledHeight = Math.round(contentHeight * zoomLevel);
                            // Content narrower than the view blocks horizontal panning and clamps
                            // only Y; the next branch does the same for height; otherwise both
                            // axes are clamped. Example: x = -50 and translateX = 80 give 30 > 0,
                            // so translateX becomes 50 and the left edge stops at 0.
                            if (scaledWidth < viewWidth) {
                                translateX = 0;
                                if (y + translateY > 0) {
                                    translateY = -y;
                                } else if (y + translateY < -maxTranslateY) {
                                    translateY = -(y + maxTranslateY);
                                }
                            } else if (scaledHeight < viewHeight) {
                                translateY = 0;
                                if (x + translateX > 0) {
                                    translateX = -x;
                                } else if (x + translateX < -maxTranslateX) {
                                    translateX = -(x + maxTranslateX);
                                }
                            } else {
                                if (x + translateX > 0) {
                                    translateX = -x;
                                } else if (x + translateX < -maxTranslateX) {
                                    translateX = -(x + maxTranslateX);
                                }

                                if (y + translateY > 0) {
                                    translateY = -y;
                                } else if (y + translateY < -maxTranslateY) {
                                    translateY = -(y + maxTranslateY);
                                }
                            }

                            matrix.postTranslate(translateX, translateY);
                            // lastTouchPoint advances only when a pan is applied.
                            lastTouchPoint.set(pointF.x, pointF.y);
                        }
                        break;
                    }
                }

                setImageMatrix(matrix);

                invalidate();
                return true;
            }

        });

    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float prev = zoomLevel;
            // Example with maxZoom 4: zoomLevel 3.5 times factor 1.5 gives 5.25, which is clamped
            // to 4. The factor becomes 4 / 3.5 ≈ 1.143, so the matrix grows only by the allowed
            // amount.
            zoomLevel *= scaleFactor;

            if (zoomLevel > maxZoom) {
                zoomLevel = maxZoom;
                scaleFactor = maxZoom / prev;
            } else if (zoomLevel < minZoom) {
                zoomLevel = minZoom;
                scaleFactor = minZoom / prev;
            }

            // Pan limits grow with zoom. For example, viewWidth 1000, offsetX 100 and zoomLevel 2
            // give 2000 - 1000 - 400 = 600.
            maxTranslateX = viewWidth * zoomLevel - viewWidth - 2 * offsetX * zoomLevel;
            maxTranslateY = viewHeight * zoomLevel - viewHeight - 2 * offsetY * zoomLevel;

            // While the content still fits in either dimension, scaling is centred on the view;
            // once it overflows both, it follows the pinch focus.
            if (contentWidth * zoomLevel <= viewWidth || contentHeight * zoomLevel <= viewHeight) {

                try {
                    matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
                    // Edges are pulled back into the pan range only when shrinking.
                    if (scaleFactor < 1) {
                        matrix.getValues(matrixValues);
                        float x = matrixValues[Matrix.MTRANS_X];
                        float y = matrixValues[Matrix.MTRANS_Y];
                        if (scaleFactor < 1) {
                            // While the width is still narrower than the view, only the vertical
                            // translation is pulled back; otherwise only the horizontal one.
                            if (Math.round(contentWidth * zoomLevel) < viewWidth) {
                                if (y < -maxTranslateY) {
                                    matrix.postTranslate(0, -(y + maxTranslateY));
                                } else if (y > 0) {
                                    matrix.postTranslate(0, -y);
                                }
                            } else {
                                if (x < -maxTranslateX) {
                                    matrix.postTranslate(-(x + maxTranslateX), 0);
                                } else if (x > 0) {
                                    matrix.postTranslate(-x, 0);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.AppLogger.error("Exception in onScale if part ,", ex);
                }

            } else {
                try {
                    matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (scaleFactor < 1) {
                        if (x < -maxTranslateX) {
                            matrix.postTranslate(-(x + maxTranslateX), 0);
                        } else if (x > 0) {
                            matrix.postTranslate(-x, 0);
                        }
                        if (y < -maxTranslateY) {
                            matrix.postTranslate(0, -(y + maxTranslateY));
                        } else if (y > 0) {
                            matrix.postTranslate(0, -y);
                        }
                    }
                } catch (Exception ex) {
                    Logger.AppLogger.error("Exception in onScale else part ,", ex);
                }

            }
            return true;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        try {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The fit scale is the smaller ratio. A 2000x1000 bitmap in a 1000x1000 view gives
            // min(0.5, 1) = 0.5, a 1000x500 image with offsetX 0 and offsetY (1000 - 500) / 2 =
            // 250.
            float scaleX = viewWidth / bitmapWidth;
            float scaleY = viewHeight / bitmapHeight;
            float scale = Math.min(scaleX, scaleY);

            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
            // Every measure pass rebuilds the matrix with setScale, which resets zoom to 1 and
            // discards any pan.
            zoomLevel = 1;
            offsetY = viewHeight - (scale * bitmapHeight);
            offsetX = viewWidth - (scale * bitmapWidth);
            offsetY = offsetY / 2;
            offsetX = offsetX / 2;
            matrix.postTranslate(offsetX, offsetY);
            // Equals the fitted bitmap size, 1000 by 500 in the example above.
            contentWidth = viewWidth - 2 * offsetX;
            contentHeight = viewHeight - 2 * offsetY;
            // At zoom 1 both limits come out to 0, so no panning is possible until the user zooms.
            maxTranslateX = viewWidth * zoomLevel - viewWidth - 2 * offsetX * zoomLevel;
            maxTranslateY = viewHeight * zoomLevel - viewHeight - 2 * offsetY * zoomLevel;

            setImageMatrix(matrix);
        } catch (Exception e) {
            Logger.AppLogger.error("Exception in onMeasure ,", e);
        }

    }


    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // Sizes are read only here, so an image set by other means leaves the fit based on the
        // last bitmap set through this method.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
    }

    /**
     * Takes effect at the next scale step; if the current zoom is above the new limit, it is
     * clamped down then.
     */
    public void setMaxZoom(float max) {
        maxZoom = max;
    }


}
