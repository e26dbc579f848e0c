// Stand-in for the UMP SDK's UserMessagingPlatform entry points (com.google.android.ump), under the names the callers use: no form is shown, each closes with no error.
package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentLoader {
    private static final ConsentInformation INFORMATION = new ConsentInformation();

    private ConsentLoader() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFORMATION;
    }

    public static void showConsentFormIfRequired(Activity activity, ConsentForm.Callback callback) {
        post(() -> callback.onConsentFormError(null));
    }

    public static void requestConsent(Activity activity, ConsentForm.Callback callback) {
        post(() -> callback.onConsentFormError(null));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
