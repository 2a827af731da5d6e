/*
 * Stand-in for the update-check SDK that Entry calls; the real SDK can't be had here. There is no
 * update server to ask, so g() says so by throwing, and Entry logs "Update check unavailable".
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        throw new IllegalStateException("No update server in this build");
    }
}
