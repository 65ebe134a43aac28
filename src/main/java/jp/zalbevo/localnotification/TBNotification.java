/*
 * Schedules and cancels local notifications for a Unity app. sendNotification sets a wake-up alarm
 * that later broadcasts the text to TBNotificationReceiver, and cancelNotification removes that
 * alarm using the same primary key.
 */
package jp.zalbevo.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class TBNotification {

	/**
	 * 通知を登録する
	 * @param title タイトル
	 * @param message メッセージ
	 * @param add_second 何秒後？
	 * @param primary_key 通知用のプライマリキー
	 */
	public void sendNotification(String ticker, String title, String message, int add_second ,int primary_key) {

		Log.i("Unity", "SendNotificationStart");

		// Both methods read the activity Unity currently holds, so a null activity here throws.
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		
		Intent intent = new Intent(context, TBNotificationReceiver.class);
		intent.putExtra("TICKER", ticker);
		intent.putExtra("TITLE", title);
		intent.putExtra("MESSAGE", message);
		intent.putExtra("PRIMARY_KEY", primary_key);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The fire time is now plus add_second seconds of wall-clock time; for example, 60
		// schedules one minute ahead.
		calendar.add(Calendar.SECOND, add_second);
		
		// primary_key is the request code, so each key gets its own alarm; reusing a key replaces
		// the extras through FLAG_UPDATE_CURRENT, and set() replaces the earlier alarm time.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

	}

	/**
	 * 通知をキャンセルする
	 * @param primary_key 通知用のプライマリキー
	 */
	public void cancelNotification(int primary_key) {

		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();

		// Extras are left out because PendingIntent matching ignores them; the same receiver class
		// and request code find the scheduled intent.
		Intent intent = new Intent(context, TBNotificationReceiver.class);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent serviceintent = PendingIntent.getBroadcast(context, primary_key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancels both the pending intent and any alarm registered with it.
		serviceintent.cancel();
		alarm.cancel(serviceintent);

	}
}
