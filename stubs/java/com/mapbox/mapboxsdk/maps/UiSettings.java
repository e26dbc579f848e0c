// Stand-in for the map SDK's UiSettings (com.mapbox.mapboxsdk.maps, MapLibre 9.x): nothing but the map is drawn and
// only a one-finger drag is handled, so only setAllGesturesEnabled has an effect.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    boolean gesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setDoubleTapGesturesEnabled(boolean enabled) {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setRotateVelocityAnimationEnabled(boolean enabled) {
    }

    public void setScaleVelocityAnimationEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
