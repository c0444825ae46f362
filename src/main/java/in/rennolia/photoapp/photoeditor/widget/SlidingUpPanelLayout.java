package in.rennolia.photoapp.photoeditor.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The editor's sliding panel: the library's panel under the name the editor's layout uses.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    /**
     * The library panel's three constructors, passed through unchanged. Inflation from XML uses
     * the two-argument one.
     */
    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
