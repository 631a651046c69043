/*
 * Stand-in for the Android support library's notification compat helper, known here only by its
 * obfuscated name. Holds just what MainService calls: the extras of a built notification.
 */
package android.support.v4.app;

import android.app.Notification;
import android.os.Bundle;

public final class ao {
    public static Bundle a(Notification notification) {
        return notification.extras;
    }
}
