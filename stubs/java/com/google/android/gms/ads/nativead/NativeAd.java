// Stand-in for the Mobile Ads SDK's NativeAd (com.google.android.gms.ads.nativead): a plain placeholder ad.
package com.google.android.gms.ads.nativead;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /**
     * Releases nothing in this stub, unlike the SDK.
     */
    public void destroy() {
    }
}
