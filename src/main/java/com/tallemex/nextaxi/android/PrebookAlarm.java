/*
 * Turns a reminder alarm broadcast into a notification that, when tapped, opens PrebookActivity
 * with the same data URI. PrebookModifyActivity.addAlarm fills that URI with the trip's saved
 * record.
 */
package com.tallemex.nextaxi.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallemex.nextaxi.R;

public class PrebookAlarm extends BroadcastReceiver {

	/**
	 * Fixed notification id, so a new reminder replaces one that is still showing instead of
	 * adding another.
	 */
	private static int NOTIFY = 1337;
	private NotificationManager notificationManager;
	private Intent notifyIntent;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String message = "Prebook Reminder";
	
		notifyIntent = new Intent(context, com.tallemex.nextaxi.android.PrebookActivity.class); 
		notifyIntent.setData(intent.getData());
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TASK clears the
		// app's existing task first.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification notificationDetails = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
		notificationDetails.setLatestEventInfo(context, NexTaxiFragment.TAG, message, contentIntent);
		notificationDetails.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationDetails.defaults = Notification.DEFAULT_ALL;
		notificationManager.notify(NOTIFY, notificationDetails);
	}
}
