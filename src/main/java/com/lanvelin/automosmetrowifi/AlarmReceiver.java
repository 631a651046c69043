/*
 * Restarts authentication each time the alarm broadcast arrives, but only while the service runs
 * and the connected flag is set. A task that is still running is left alone; any other is
 * cancelled and replaced by a new AuthenticateTask, because an AsyncTask can be executed only
 * once.
 */
package com.lanvelin.automosmetrowifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public final class AlarmReceiver extends BroadcastReceiver {
	private static String logTag = "AlarmReceiver";
	private MainService service;

	public AlarmReceiver(MainService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
        if (!MainService.isRunning() || !MainService.connected) {
            return;
        }

        if (this.service.postTask.getStatus() != AsyncTask.Status.RUNNING) {
            this.service.postTask.cancel(true);
            this.service.postTask = new AuthenticateTask(this.service);
            this.service.postTask.execute();
        }

    }
}
