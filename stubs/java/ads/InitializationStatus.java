// Stand-in for the Mobile Ads SDK's InitializationStatus (com.google.android.gms.ads.initialization), under the name the callers use.
package ads;

public interface InitializationStatus {
}
