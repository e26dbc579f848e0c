// Stand-in for the UMP SDK's ConsentRequestParameters (com.google.android.ump).
package com.google.android.ump;

public final class ConsentRequestParameters {

    public static final class Builder {
        /**
         * The flag is ignored in this stub.
         */
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
