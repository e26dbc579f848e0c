// Stand-in for the UMP SDK's FormError (com.google.android.ump); never raised here.
package com.google.android.ump;

public final class FormError {
}
