/*
 * Handles Google Cloud Messaging intents passed on by GcmBroadcastReceiver on the IntentService
 * worker thread. onHandleIntent filters by message type, and for send-error, deleted and regular
 * messages it calls sendNotification. That method reads the "message" extra and either posts a
 * plain notification that opens SipHome or, when the text carries #url# or #imgurl# markers, hands
 * off to notifyAndSendToURL. That method builds a link or app intent and, given an image address,
 * downloads a bitmap for a big-picture notification. Every post uses NOTIFICATION_ID, so each new
 * notification replaces the previous one.
 */
package com.syvavex.voip.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.normetix.ui.SipHome;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.syvavex.voip.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GcmIntentService extends IntentService {
	/**
	 * Shared by both notify calls, so a newer notification overwrites an older one instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	NotificationCompat.Builder builder;
	public static final String TAG = "SyvaVex Voip";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	
	  @Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips all handling, but the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any message type not
			 * handled here is ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// sendNotification posts only when a "message" extra is present; without it this
				// branch does nothing.
				sendNotification(extras);

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(extras);

				// Regular GCM message.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				sendNotification(extras);

				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(Bundle extras) 
	{
		// Stored in the field because notifyAndSendToURL, called from here, uses it without
		// fetching it again.
		mNotificationManager = (NotificationManager) this
		    .getSystemService(Context.NOTIFICATION_SERVICE);
		
		  String mess = extras.getString("message");
		  
		  if (mess!=null)
		  {
			  // Either marker removes both markers from the text; for example, "Sale #url#"
			  // becomes "Sale ", and the target is read from the "url" extra.
			  if (mess.contains("#url#") || mess.contains("#imgurl#"))
			  {
				  mess = mess.replace("#url#", "").replace("#imgurl#", "");
				  String url = extras.getString("url");
				  String imgurl = extras.getString("imgurl");
				  notifyAndSendToURL(mess, url,imgurl);
			  }
			  else 
			  {
					// The cast keeps only the low 32 bits of the millisecond clock. This gives a
					// changing request code, so successive PendingIntents do not match each other.
					int requestID = (int) System.currentTimeMillis(); 
			
				  
				  PendingIntent contentIntent = PendingIntent.getActivity(this, requestID,
				      new Intent(this, SipHome.class), 0);

				  NotificationCompat.Builder mBuilder =
				          new NotificationCompat.Builder(this)
							  .setSmallIcon(R.drawable.ic_launcher_insta)
							  .setContentTitle("SyvaVex Voip")
							  .setStyle(new NotificationCompat.BigTextStyle()
						      .bigText(extras.getString("message")))
							  .setContentText(extras.getString("message"));


 				 mBuilder.setAutoCancel(true); 
				 mBuilder.setContentIntent(contentIntent);
				
				 
				 mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
				 mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			  }			  
		  }
	}

	private void notifyAndSendToURL(String mess, String url, String imgurl)  {
		
		    Bitmap image=null;
 		  	// Values shorter than five characters count as absent; for example, "abc" becomes ""
 		  	// and no link is opened.
 		  	if (url==null || url.length()<5)
		  		 url="";
		  	if (imgurl==null || imgurl.length()<5)
		  		imgurl="";	
  		  
		  
		  	
		  Intent i = new Intent(Intent.ACTION_VIEW);
		 
		  // With no usable link, the notification opens SipHome instead of an ACTION_VIEW for the
		  // address.
		  if (url.length()!=0)
			  i.setData(Uri.parse(url));
		  else
		  {
			  
			  i = new Intent(this, SipHome.class);
			  			  
		  }
		  
		 
		  
		  int requestID = (int) System.currentTimeMillis(); 
		  
		  // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
		  PendingIntent contentIntent = 
				        PendingIntent.getActivity(this, requestID, i,PendingIntent.FLAG_UPDATE_CURRENT);
		  
		  NotificationCompat.Builder mBuilder =
		          new NotificationCompat.Builder(this)
		
		                  .setSmallIcon(R.drawable.ic_launcher_insta)
		                  .setContentTitle("SyvaVex Voip")
		                  .setStyle(new NotificationCompat.BigTextStyle()
		                  .bigText(mess))
		                  .setContentText(mess);
		
		 		  

		 		  if (imgurl.length()!=0)
		 			  {
				  		// The download runs on the service's worker thread and blocks until it
				  		// completes or fails.
				  		image = getBitmapFromURL(imgurl); 		
				  		
				  		 // Replaces the BigTextStyle set above, and the message moves into the
				  		 // picture's summary line.
				  		 mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
		 						    .bigPicture(image)
		 						    .setSummaryText(mess));
		 		  }

		 		  mBuilder.setAutoCancel(true); 
		 		  mBuilder.setContentIntent(contentIntent);
		 		  mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		 	 mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		 			 
	
	}

		 /**
		  * Set in sendNotification before either notify call uses it.
		  */
		 private NotificationManager mNotificationManager;

		 /**
		  * Opens an HTTP connection and decodes the response stream into a Bitmap. It returns null
		  * on any IOException or when BitmapFactory cannot decode the data.
		  */
		 public Bitmap getBitmapFromURL(String strURL) {
		     try {
		         URL url = new URL(strURL);
		         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		         connection.setDoInput(true);
		         connection.connect();
		         InputStream input = connection.getInputStream();
		         Bitmap myBitmap = BitmapFactory.decodeStream(input);
		         input.close();
		         connection.disconnect();
		         return myBitmap;
		     } catch (IOException e) {
		         e.printStackTrace();
		         return null;
		     }
		 }

}
