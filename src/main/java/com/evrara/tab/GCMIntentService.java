/*
 * Turns incoming push messages into system notifications, but only when the stored "receivePush"
 * preference is true; otherwise the message is dropped. onMessage picks one of three builders from
 * the extras. A "messageId" opens MessageActivity, a "movie_id" opens MovieDetailActivity, and
 * anything else opens MovieListActivity. Each builder adds a booking warning while
 * SkApplication.bapiSessionId is set, then posts an auto-cancelling notification with the default
 * sound and vibration. Registration, unregistration, deleted-message and error callbacks do
 * nothing here.
 */
package com.evrara.tab;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";  // Place your Sender ID here.
	static final String SERVER_URL = "http://admin.example/app_messages/register_device/";
	
	/**
	 * The base GCM service is given SENDER_ID as the sender it works with.
	 */
	public GCMIntentService() {
		super(SENDER_ID);
	}
	@Override
	protected void onRegistered(Context context, String registrationId) {
		
	}
	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		boolean recPush = false;
		SharedPreferences prefs = context.getSharedPreferences("SkPreferences", MODE_PRIVATE);
		// A missing preference counts as opted out, and SkApplication.hasMessages is only raised
		// for opted-in users.
		if ( prefs.contains("receivePush") && prefs.getBoolean("receivePush", false) == true )
		{
			SkApplication.hasMessages = true;
			recPush = true;
		}
		
		if(recPush)
		{
			String message = intent.getExtras().getString("message");
			boolean bShowDefault = true;
			// messageId takes priority: when the key is present, movie_id is never checked, even
			// if messageId is blank. For example, messageId="" with movie_id="5" gives the default
			// notification.
			if (intent.getExtras().containsKey("messageId")) {
				String messageId = intent.getExtras().getString("messageId");
				if (messageId != null && messageId.trim().equals("") == false) {
					generateNotificationMessageId(context, message, messageId);
					bShowDefault = false;
				}
			}else if (intent.getExtras().containsKey("movie_id")) {
				//Check if valid movieid
				String movieId = intent.getExtras().getString("movie_id").trim();
				if(movieId != null && movieId.equals("") == false)
				{
					generateNotificationMovieId(context, message, movieId);
					bShowDefault = false;
				}
			} 
			// This is reached when neither id extra produced a non-blank value.
			if (bShowDefault)
				generateNotification(context, message);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {

	}
	
	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	* Issues a notification to inform the user that server has sent a message.
	*/
	private static void generateNotificationMessageId(Context context, String message, String messageId) {
		//Let user know that booking will be cancelled...
		if(SkApplication.bapiSessionId != "")
			message = message + "\n" + "Viewing this message will cancel your current booking.";
		int icon = R.drawable.sk_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon,message, when);
		String title = context.getString(R.string.app_name);

		// MessageActivity reads this "messageId" string extra. No "cancelBooking" extra is added,
		// so MessageActivity uses its default of true and starts CancelBookingTask, which matches
		// the warning text above.
		Intent notificationIntent = new Intent(context, MessageActivity.class);
		
		notificationIntent.putExtra("messageId", messageId);
		// Distinct request code per notification
		int requestID = (int) System.currentTimeMillis();

		// PendingIntents whose intents differ only in extras are matched by request code. A
		// time-based code keeps each notification tied to its own messageId rather than reusing an
		// earlier one's extras.
		PendingIntent intent =  PendingIntent.getActivity(context, requestID, notificationIntent, 0);
		notification.setLatestEventInfo(context, title , message, intent);
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		//set sound .defaults,
		notification.defaults |= Notification.DEFAULT_SOUND;
		 
		//vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		 
		//mId allows you to update the notification later on.
		int mId = Integer.parseInt(messageId);
		// messageId must be a decimal integer. It becomes the notification id, so a later push
		// with the same messageId replaces the earlier notification.
		notificationManager.notify(mId, notification);
	}
	
	private static void generateNotificationMovieId(Context context, String message, String movieId) {

		//Let user know that booking will be cancelled...
		if(SkApplication.bapiSessionId != "")
			message = message + "\n" + "Viewing this message will cancel your current booking.";
		int icon = R.drawable.sk_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon,message, when);
		String title = context.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent(context, MovieDetailActivity.class);
		// The shared timeId is cleared before the detail screen opens from a notification.
		SkApplication.timeId = 0;
		// The detail screen gets the id as an int under this key; movieId must parse as a decimal
		// integer.
		notificationIntent.putExtra("com.evrara.tab.movieId", Integer.parseInt(movieId)); 
                                                               
		// Distinct request code per notification
		int requestID = (int) System.currentTimeMillis();
		                                                           
		PendingIntent intent =  PendingIntent.getActivity(context, requestID, notificationIntent, 0);
		notification.setLatestEventInfo(context, title , message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		 
		//set sound .defaults,
		notification.defaults |= Notification.DEFAULT_SOUND;
		 
		 
		//vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		 
		//mId allows you to update the notification later on.
		int mId = Integer.parseInt(movieId);
		// Movie ids share the id space with message ids, so message 7 and movie 7 replace each
		// other's notification.
		notificationManager.notify(mId, notification);  
	}
	
	/**
	* Issues a notification to inform the user that server has sent a message.
	*/
	private static void generateNotification(Context context, String message) {

		//Let user know that booking will be cancelled...
		if(SkApplication.bapiSessionId != "")
			message = message + "\n" + "Viewing this message will cancel your current booking.";
		int icon = R.drawable.sk_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon,message, when);
		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, MovieListActivity.class);		
		// Request code 0 and no extras, so every default notification shares one PendingIntent to
		// the movie list.
		PendingIntent intent =  PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, title , message, intent);
		// The notify call below uses message.length() as the id, so two messages of equal length
		// ("Hello" and "World", both 5) replace each other.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		//set sound .defaults,
		notification.defaults |= Notification.DEFAULT_SOUND;
		 
		//vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		 
		//mId allows you to update the notification later on.
		notificationManager.notify(message.length(), notification);
	}
}
