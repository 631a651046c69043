/*
 * Stand-in for the Android support library's side-channel notify task, known here only by its
 * obfuscated name: the package and notification that bt queues.
 */
package android.support.v4.app;

import android.app.Notification;

public final class bz {
    final String packageName;
    final Notification notification;

    public bz(String packageName, Notification notification) {
        this.packageName = packageName;
        this.notification = notification;
    }
}
