/*
 * Stand-in for the Android support library's notification manager compat, known here only by its
 * obfuscated name. Hands on to the platform NotificationManager; the app shows one status
 * notification, so the calls that MainService makes carry no id.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;

public final class bt {
    static final int ID = 1;
    public static final Poster c = new Poster();
    private static final Queue<bz> sideChannel = new ArrayDeque<bz>();

    public final Context a;
    public final NotificationManager b;

    private bt(Context context) {
        this.a = context;
        this.b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static bt a(Context context) {
        return new bt(context);
    }

    public void a() {
        c.a(b);
    }

    public void a(bz task) {
        synchronized (sideChannel) {
            sideChannel.add(task);
        }
    }

    public static final class Poster {
        public void a(NotificationManager manager) {
            manager.cancel(ID);
        }

        public void a(NotificationManager manager, Notification notification) {
            manager.notify(ID, notification);
        }
    }
}
