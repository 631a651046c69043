/*
 * Stand-in for the Android support library's notification builder, known here only by its
 * obfuscated name. Holds just what MainService fills in and builds a real Notification from it.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class at {
    private final Context context;
    public int y;
    public Notification B = new Notification();
    public CharSequence b;
    public CharSequence c;
    public PendingIntent d;

    public at(Context context) {
        this.context = context;
    }

    public static CharSequence a(CharSequence text) {
        return text;
    }

    public Notification a() {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(B.icon)
                .setWhen(B.when)
                .setColor(y)
                .setContentTitle(b)
                .setContentText(c)
                .setContentIntent(d)
                .build();
        notification.flags |= B.flags;
        return notification;
    }
}
