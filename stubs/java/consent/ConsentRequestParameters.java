// Stand-in for the UMP SDK's ConsentRequestParameters (com.google.android.ump), under the names the callers use.
package consent;

public final class ConsentRequestParameters {

    public static final class ConsentRequestParametersBuilder {
        public ConsentRequestParametersBuilder setUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
