package com.alvolor.unityplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts local notifications through one app-wide channel. Every notification built here uses
 * NOTIFICATION_CHANNEL_ID, so on Android 8+ that channel must be registered before notify is
 * called.
 */
public class NotificationBuilder
{
	/**
	 * The id names a channel that persists on the device. Once the channel exists, its importance
	 * can no longer be changed by code, so new channel settings need a new id.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "petsraceandroidchannel";
	public static final CharSequence CHANNEL_NAME = "Pets Race";
	
	/**
	 * Builds and shows a notification to the notification center.
	 * 
	 * @param context Used to retrieve information from the device.
	 * @param notificationId After this notification is shown to the notification center, this id can be used to
	 *                       cancel this notification.
	 * @param title Title of the notification.
	 * @param message Message of the notification.
	 * @param actionPendingIntent Action to execute when this notification is clicked.
	 */
	public static void buildNotification(Context context, int notificationId, String title, String message, PendingIntent actionPendingIntent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// Build for Android 9 (Pie)
			Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(notificationIcon(context))
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(actionPendingIntent)
				.build();
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is registered before notify, and again on every call. Creating a channel
			// with an existing id does not reset the user's settings for it.
			setNotificationChannel(notificationManager);
			
			notificationManager.notify(notificationId, notification);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Build for Android 8 (Oreo) and Android 8.1
			Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(notificationIcon(context))
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(actionPendingIntent)
				.build();
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			setNotificationChannel(notificationManager);
			
			notificationManager.notify(notificationId, notification);
		}
		else
		{
			// Build for earlier than Android 8 (Oreo)
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(notificationIcon(context))
				.setContentTitle(title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentIntent(actionPendingIntent)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setAutoCancel(true);
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// This call does nothing on this branch, since setNotificationChannel checks the API
			// level itself.
			setNotificationChannel(notificationManager);
			
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
	}
	
	/**
	 * Sets a notification channel to be used with new notifications.
	 *
	 * A notification channel is needed in Android 8 (Oreo)+. If this method is called on a device that is less
	 * than Android 8 (Oreo), this method does nothing.
	 *
	 * @param notificationManager Used to get the notification channel.
	 */
	public static void setNotificationChannel(final NotificationManager notificationManager)
	{
		// NotificationChannel exists only from API 26, so older devices skip this block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Register the notification channel with the system.
			// Note: Variable Importance must be Importance.DEFAULT or higher, or sound and visual disturbance do NOT
			// happen.
			NotificationChannel channel = new NotificationChannel(
				NOTIFICATION_CHANNEL_ID,
				CHANNEL_NAME,
				NotificationManager.IMPORTANCE_DEFAULT);
			
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Gets the notification icon.
	 *
	 * @param context Used to retrieve the icon id.
	 * @return The id of the notification icon.
	 */
	public static int notificationIcon(final Context context)
	{
		// The icon is looked up by name at runtime, so a drawable with exactly this name must
		// exist. getIdentifier returns 0 when it is missing.
		String iconName = "app_icon";
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// From Lollipop the system draws small icons from their alpha channel only, so a white
			// silhouette version is used.
			iconName = "app_icon_white";
		}
		
		return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
	}
}
