/*
 * Stand-in for the photo editor SDK (com.ahmedadeltito.photoeditorsdk), which no registry serves:
 * what PhotoEditorSDK tells the screen that hosts it.
 */
package com.ahmedadeltito.photoeditorsdk;

public interface OnPhotoEditorSDKListener {

    /** An added text was tapped: it has been taken off so that it can be typed again. */
    void onEditTextChangeListener(String text, int colorCode);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
