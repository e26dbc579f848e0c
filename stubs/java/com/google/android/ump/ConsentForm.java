// Stand-in for the UMP SDK's ConsentForm (com.google.android.ump): its dismissal listener only.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
