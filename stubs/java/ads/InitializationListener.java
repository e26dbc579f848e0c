// Stand-in for the Mobile Ads SDK's OnInitializationCompleteListener (com.google.android.gms.ads.initialization), under the name the callers use.
package ads;

public interface InitializationListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
