// Stand-in for the Mobile Ads SDK's LoadAdError (com.google.android.gms.ads); never raised here.
package com.google.android.gms.ads;

public final class LoadAdError {
}
