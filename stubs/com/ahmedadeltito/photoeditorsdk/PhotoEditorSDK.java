/*
 * Stand-in for the photo editor SDK (com.ahmedadeltito.photoeditorsdk), which no registry serves:
 * puts texts, images and emoji over the photo in the parent view, lets them be dragged, dropped on
 * the delete view, undone and cleared, runs the brush, and saves what the parent view shows.
 */
package com.ahmedadeltito.photoeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The builder's views are fixed at construction, and the constructor links the brush view back to
 * this editor so that it can call onStrokeStart and onStrokeEnd. Each text, image or emoji is
 * centred in the parent view, given its own MoveListener and appended to addedViews, whose order
 * drives viewUndo. The list's size goes to the listener after each add and each single removal,
 * but clearAllViews sends nothing. Each finished stroke appends the brush view again, so undo
 * takes strokes back one at a time through undoStroke. The listener is optional, and every
 * callback checks it for null.
 */
public class PhotoEditorSDK {

    private final Context context;
    private final RelativeLayout parentView;
    private final View deleteView;
    private final BrushDrawingView brushDrawingView;
    /** The additions, oldest first; a brush stroke stands here as the brush view. */
    private final List<View> addedViews = new ArrayList<>();
    private OnPhotoEditorSDKListener onPhotoEditorSDKListener;

    private PhotoEditorSDK(PhotoEditorSDKBuilder builder) {
        this.context = builder.context;
        this.parentView = builder.parentView;
        this.deleteView = builder.deleteView;
        this.brushDrawingView = builder.brushDrawingView;
        brushDrawingView.photoEditorSDK = this;
    }

    public void setOnPhotoEditorSDKListener(OnPhotoEditorSDKListener onPhotoEditorSDKListener) {
        this.onPhotoEditorSDKListener = onPhotoEditorSDKListener;
    }

    public void addText(String text, int colorCode) {
        TextView textView = newTextView(text, 30);
        textView.setTextColor(colorCode);
        addViewToParent(textView, ViewType.TEXT);
    }

    public void addImage(Bitmap image) {
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        addViewToParent(imageView, ViewType.IMAGE);
    }

    public void addEmoji(String emojiName, Typeface emojiFont) {
        TextView emojiView = newTextView(emojiName, 50);
        emojiView.setTypeface(emojiFont);
        addViewToParent(emojiView, ViewType.EMOJI);
    }

    private TextView newTextView(String text, float sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return textView;
    }

    private void addViewToParent(View view, ViewType viewType) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        parentView.addView(view, params);
        view.setOnTouchListener(new MoveListener(viewType));
        addedViews.add(view);
        if (onPhotoEditorSDKListener != null) {
            onPhotoEditorSDKListener.onAddViewListener(viewType, addedViews.size());
        }
    }

    private void removeAddedView(View view) {
        addedViews.remove(view);
        parentView.removeView(view);
        if (onPhotoEditorSDKListener != null) {
            onPhotoEditorSDKListener.onRemoveViewListener(addedViews.size());
        }
    }

    public void setBrushDrawingMode(boolean brushDrawingMode) {
        brushDrawingView.setBrushDrawingMode(brushDrawingMode);
    }

    public void setBrushColor(int color) {
        brushDrawingView.setBrushColor(color);
    }

    public void brushEraser() {
        brushDrawingView.brushEraser();
    }

    void onStrokeStart() {
        if (onPhotoEditorSDKListener != null) {
            onPhotoEditorSDKListener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    void onStrokeEnd() {
        addedViews.add(brushDrawingView);
        if (onPhotoEditorSDKListener != null) {
            onPhotoEditorSDKListener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
            onPhotoEditorSDKListener.onAddViewListener(ViewType.BRUSH_DRAWING, addedViews.size());
        }
    }

    /**
     * Takes off the newest addition; returns whether any addition is left.
     */
    public boolean viewUndo() {
        if (!addedViews.isEmpty()) {
            View last = addedViews.get(addedViews.size() - 1);
            if (last == brushDrawingView) {
                addedViews.remove(addedViews.size() - 1);
                brushDrawingView.undoStroke();
                if (onPhotoEditorSDKListener != null) {
                    onPhotoEditorSDKListener.onRemoveViewListener(addedViews.size());
                }
            } else {
                removeAddedView(last);
            }
        }
        return !addedViews.isEmpty();
    }

    public void clearAllViews() {
        for (View view : addedViews) {
            if (view != brushDrawingView) {
                parentView.removeView(view);
            }
        }
        addedViews.clear();
        brushDrawingView.clearAll();
    }

    /**
     * Draws the parent view into XM/folderName/imageName under the external storage as a JPEG and
     * returns that file's path, or null when it can't be written.
     */
    public String saveImage(String folderName, String imageName) {
        File folder = new File(Environment.getExternalStorageDirectory(), "XM" + File.separator + folderName);
        folder.mkdirs();
        File file = new File(folder, imageName);
        Bitmap bitmap = Bitmap.createBitmap(parentView.getWidth(), parentView.getHeight(), Bitmap.Config.ARGB_8888);
        parentView.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("PhotoEditorSDK", "Unable to save " + file, e);
            return null;
        }
    }

    /**
     * Drags an added view. A drop on the delete view removes it; a tap on a text takes it off and
     * hands its text and colour to the listener for editing.
     */
    private class MoveListener implements View.OnTouchListener {
        private final ViewType viewType;
        private final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private float startX, startY, lastX, lastY;
        private boolean moved;

        MoveListener(ViewType viewType) {
            this.viewType = viewType;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = lastX = event.getRawX();
                    startY = lastY = event.getRawY();
                    moved = false;
                    deleteView.setVisibility(View.VISIBLE);
                    if (onPhotoEditorSDKListener != null) {
                        onPhotoEditorSDKListener.onStartViewChangeListener(viewType);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    moved |= Math.abs(lastX - startX) > touchSlop || Math.abs(lastY - startY) > touchSlop;
                    break;
                case MotionEvent.ACTION_UP:
                    deleteView.setVisibility(View.GONE);
                    if (onPhotoEditorSDKListener != null) {
                        onPhotoEditorSDKListener.onStopViewChangeListener(viewType);
                    }
                    if (moved && isOverDeleteView(event.getRawX(), event.getRawY())) {
                        removeAddedView(view);
                    } else if (!moved && viewType == ViewType.TEXT) {
                        TextView textView = (TextView) view;
                        removeAddedView(textView);
                        if (onPhotoEditorSDKListener != null) {
                            onPhotoEditorSDKListener.onEditTextChangeListener(
                                    textView.getText().toString(), textView.getCurrentTextColor());
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        private boolean isOverDeleteView(float rawX, float rawY) {
            int[] location = new int[2];
            deleteView.getLocationOnScreen(location);
            return new Rect(location[0], location[1], location[0] + deleteView.getWidth(),
                    location[1] + deleteView.getHeight()).contains((int) rawX, (int) rawY);
        }
    }

    public static class PhotoEditorSDKBuilder {
        private final Context context;
        private RelativeLayout parentView;
        private View deleteView;
        private BrushDrawingView brushDrawingView;

        public PhotoEditorSDKBuilder(Context context) {
            this.context = context;
        }

        public PhotoEditorSDKBuilder parentView(RelativeLayout parentView) {
            this.parentView = parentView;
            return this;
        }

        /** The photo under the additions; they are drawn over it inside the parent view. */
        public PhotoEditorSDKBuilder childView(ImageView childView) {
            // This stub ignores the child view, while the library's builder keeps it as the
            // editor's image view.
            return this;
        }

        public PhotoEditorSDKBuilder deleteView(View deleteView) {
            this.deleteView = deleteView;
            return this;
        }

        public PhotoEditorSDKBuilder brushDrawingView(BrushDrawingView brushDrawingView) {
            this.brushDrawingView = brushDrawingView;
            return this;
        }

        public PhotoEditorSDK buildPhotoEditorSDK() {
            return new PhotoEditorSDK(this);
        }
    }
}
