/*
 * Passes the activity to one call and logs any RuntimeException from it instead of letting it
 * reach the caller.
 */
package org.lorvolin.port135931;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException ex) {
            // Errors are not caught here and still propagate to the caller.
            Log.w("AV-PORT-135931", "Update check unavailable", ex);
        }
    }
}
