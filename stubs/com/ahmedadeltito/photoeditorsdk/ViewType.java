/*
 * Stand-in for the photo editor SDK (com.ahmedadeltito.photoeditorsdk), which no registry serves:
 * the kinds of addition that the editor reports to its listener.
 */
package com.ahmedadeltito.photoeditorsdk;

public enum ViewType {
    BRUSH_DRAWING,
    TEXT,
    IMAGE,
    EMOJI
}
