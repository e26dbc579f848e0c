// Stand-in for the UMP SDK's FormError (com.google.android.ump), under the name the callers use; never raised here.
package consent;

public final class ConsentFormError {
}
