/*
 * Turns a finished sync into system notifications for the contacts or calendar authority.
 * notifyChanges asks buildNotifications for an array: one notification per log message, or a
 * single summary above five messages, plus a trailing error slot on success. Each posted
 * notification takes the next id from the NotificationState counter, so new ones appear beside
 * older ones, and the counter is written back. Tapping opens HomeActivity with extras saying which
 * data type, and sometimes which item, to show.
 */
package com.welbelix.sync.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.welbelix.icloud.sync.R;
import com.welbelix.sync.model.SyncStatus;
import com.welbelix.sync.model.SyncStatus.LogEntry;
import com.welbelix.sync.ui.HomeActivity;

public class SyncNotifier {

	/**
	 * Supplies the enabled flag, the running notification id and whether earlier syncs had errors.
	 */
	private NotificationState state;
	private Context context;
	private Uri soundUri;

	public SyncNotifier(Context context, NotificationState state){
		this.state=state;
		this.context=context;
		soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
	
	/**
	 * Level 2 selects the "new" title and level 3 the prefix message; any other level gets the
	 * update title. The authority's label is formatted into the chosen string.
	 */
	private String buildTitle(int level,String authority){
		int labelId=getAuthorityLabel(authority);
		String label=context.getString(labelId);
		int resId=R.string.notification_sync_update_title;
		switch (level) {
		case 2:
			resId=R.string.notification_sync_new_title;
			break;
		case 3:
			resId=R.string.notification_sync_prefix_message;
		}
		return String.format(context.getString(resId), label);
	}
	
	
	/**
	 * Returns a string resource id, not text; any authority other than contacts or calendar gives
	 * 0.
	 */
	int getAuthorityLabel(String authority){
		if(ContactsContract.AUTHORITY.equals(authority))
			return R.string.address_books;
		if(CalendarContract.AUTHORITY.equals(authority))
			return R.string.calendars;
		return 0;
	}
	
	Notification buildAuthErrorNotification(){
		String title=context.getString(R.string.authentication_error_title);
		String text=context.getString(R.string.authentication_error_msg);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);

		Intent i = new Intent(context, HomeActivity.class);		
		// A fresh action per build keeps each intent distinct, so with the shared request code and
		// FLAG_UPDATE_CURRENT a new PendingIntent does not overwrite an earlier notification's
		// extras.
		i.setAction(Long.toString(System.currentTimeMillis()));
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("notification", true);
		i.putExtra("AUTH_ISSUE", true);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				i, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setSmallIcon(R.drawable.ic_sync_problem_white_24dp)
		.setContentIntent(pendingIntent)
		.setContentTitle(title).setAutoCancel(true)
		.setContentText(text)
		.setSound(soundUri);
		
		return builder.build();
	}
	
	Notification buildAccountNotification(LogEntry entry,String authority){
		String title=buildTitle(entry.level, authority);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);

		String text=entry.text;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				buildContentIntent(authority, entry.timestamp), PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setSmallIcon(R.drawable.ic_sync_white_24dp)
		.setContentIntent(pendingIntent)
		.setContentTitle(title).setAutoCancel(true)
		.setContentText(text)
		.setSound(soundUri);
		
		return builder.build();
	}
	
	Intent buildContentIntent(String authority, long itemId){
		Intent i = new Intent(context, HomeActivity.class);		
		i.setAction(Long.toString(System.currentTimeMillis()));
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("notification", true);
		// Any authority other than contacts is treated as calendar.
		if(ContactsContract.AUTHORITY.equals(authority))
			i.putExtra("CARD", true);
		else
			i.putExtra("CAL", true);
		// Zero means no specific item; the summary notification relies on this to omit ITEM_ID.
		if(itemId != 0){
			i.putExtra("ITEM_ID", itemId);
		}
		return i;
	}

	public void notifyChanges(SyncStatus s,String authority){
		if(this.state.isNotificationsEnabled()){
			NotificationManager notificationManager=(NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
			int lastNotificationId=state.getLastNotificationId();
			for(Notification n: buildNotifications(s, authority)){
				// The id advances even for a null slot, so an unused error slot still uses up one
				// id.
				lastNotificationId++;
				if(n!=null)
					notificationManager.notify(lastNotificationId, n);
			}
			state.setLastNotificationId(lastNotificationId);
		}
	}
	
	/**
	 * Posts even when notifications are disabled, since isNotificationsEnabled is not checked
	 * here.
	 */
	public void notifyAuthError() {
		NotificationManager notificationManager=(NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
		int lastNotificationId=state.getLastNotificationId();
		Notification n=buildAuthErrorNotification();		
		lastNotificationId++;
		notificationManager.notify(lastNotificationId, n);
		state.setLastNotificationId(lastNotificationId);
	}

	Notification[] buildNotifications(SyncStatus s,String authority){
		// one extra slot at the end for the error notification
		int errors=0;
		// The extra slot exists only on success; a failed sync gets just the message
		// notifications.
		if(s.success)
			errors=1;
		Notification[] notifications;
		// Example: seven messages after a successful sync give a two-slot array, the summary plus
		// the error slot; three messages after a failed one give three account notifications.
		if(s.getMessages().size()>5){
			notifications=new Notification[1+errors];
			notifications[0]=buildSummaryNotification(s, authority);
		} else{
			notifications=new Notification[s.getMessages().size()+errors];
			for(int i=0;i<s.getMessages().size();i++){
				notifications[i]=buildAccountNotification(s.getMessages().get(i), authority);
			}
		}
		// Without past errors the trailing slot stays null, and notifyChanges skips it.
		if(s.success && state.hasSyncErrors()){
			notifications[notifications.length-1]=buildErrorNotification(s,authority);
		}
		return notifications;
	}
	
	Notification buildErrorNotification(SyncStatus s,String authority){
		// Level 2 picks the "new" title in buildTitle. This notification has no content intent, so
		// tapping only dismisses it.
		String title=buildTitle(2, authority);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		String text=context.getString(R.string.notification_sync_prefix_error);
		
		builder.setSmallIcon(R.drawable.ic_sync_problem_white_24dp)
		.setContentTitle(title).setAutoCancel(true)
		.setContentText(text)
		.setSound(soundUri);
		
		return builder.build();
	}
	
	Notification buildSummaryNotification(SyncStatus s,String authority){
		String title=buildTitle(3, authority);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		String text=String.format(context.getString(R.string.notification_sync_content), s.getMessages().size());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				buildContentIntent(authority, 0), PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setSmallIcon(R.drawable.ic_sync_white_24dp)
		.setContentIntent(pendingIntent)
		.setContentTitle(title).setAutoCancel(true)
		.setContentText(text)
		.setSound(soundUri);
		
		return builder.build();
	}

	public interface NotificationState{
		
		void setLastNotificationId(int lastNotificationId);
		
		int getLastNotificationId();
		
		boolean isNotificationsEnabled();
		
		boolean hasSyncErrors();
		
	}
}
