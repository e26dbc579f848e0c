// Stand-in for the UMP SDK's ConsentForm (com.google.android.ump) dismissal listener, under the names the callers use.
package consent;

public interface ConsentForm {
    interface Callback {
        void onConsentFormError(ConsentFormError error);
    }
}
