package net.velnodex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.maps.MapView;

/**
 * A map inside a scrolling layout: once a finger goes down on the map, the parents may not take
 * the rest of the gesture from it.
 */
public class MapViewWithDispatch extends MapView {

    public MapViewWithDispatch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapViewWithDispatch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs on every down, because the disallow request lasts only for the current gesture.
        // ViewGroup passes it on to all ancestors.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }
}
