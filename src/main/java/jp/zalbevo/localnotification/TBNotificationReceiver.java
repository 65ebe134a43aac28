/*
 * Runs when a scheduled alarm broadcast arrives. It reads the ticker, title, message and key that
 * TBNotification stored in the intent, then builds a notification with the app's own icon that
 * opens the launch activity. The notification is posted under that key.
 */
package jp.zalbevo.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class TBNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	
		String ticker = intent.getStringExtra("TICKER");
		String title = intent.getStringExtra("TITLE");
		String message = intent.getStringExtra("MESSAGE");
		// A missing key falls back to 0, which then serves as the notification id.
		int primary_key = intent.getIntExtra("PRIMARY_KEY", 0);
    	
    	// Tapping opens the app's launch activity. Every notification shares request code 0.
    	// FLAG_CANCEL_CURRENT cancels the previous one, so only the newest keeps a live content intent.
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
    			context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
    			PendingIntent.FLAG_CANCEL_CURRENT);
		
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo;
		int icon;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			icon = appInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package info cannot be read, no notification is posted.
			return;
		}
		// The launcher icon resource serves as the small icon and, once decoded to a bitmap, as
		// the large icon.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), icon);
 
		// DEFAULT_ALL: sound, vibration and lights.
		Notification notification = new Notification.Builder(context)
		.setContentIntent(contentIntent)
		.setTicker(ticker)
		.setSmallIcon(icon)
		.setContentTitle(title)
		.setContentText(message)
		.setLargeIcon(largeIcon)
		.setWhen(System.currentTimeMillis())
		.setDefaults(Notification.DEFAULT_ALL)
		.setAutoCancel(true)
		.build();

		// 通知をOSに渡す
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under primary_key replaces any shown notification with the same key instead of
		// adding another.
		manager.notify(primary_key, notification);

    }
}
