/*
 * Turns an incoming push into a stored inbox message and a system notification. onReceive accepts
 * the push only for the first account of the app's account type and only while push notifications
 * are on. It then builds the message with getMessage and inserts it through PretinacDatasource.
 * When the insert returns a positive id, it signals the inbox URI and calls makeNotification,
 * which keeps earlier notification lines in package-named shared preferences so that successive
 * pushes merge into one grouped notification.
 */
package hr.obderia.u03.kp.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import hr.obderia.u03.kp.PretinacActivity;
import hr.obderia.u03.kp.R;
import hr.obderia.u03.kp.fragment.SettingsFragment;
import hr.obderia.u03.kp.model.MessageListFolder;
import hr.obderia.u03.kp.model.MessagePresentation;
import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.provider.PretinacDatasource;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * One fixed id, so each notify call replaces the previous notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 30071988;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));

		if (accounts != null && accounts.length > 0) {
			String accountOib = accountManager.getUserData(accounts[0], "kp_account_oib");
			String messageOib = intent.getStringExtra("kp_message_oib");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			// StringUtils.equals counts two nulls as equal. The push preference counts as on when
			// it was never saved, and GoogleCloudMessagingHandler's failure listeners write it.
			if (StringUtils.equals(accountOib, messageOib) &&  preferences.getBoolean(context.getString(R.string.pushNotificationKey), true)) {
				String messageUuid = intent.getStringExtra("kp_message_uuid");
				String senderShortName = null;
				String subject = null;

				try {
					// Sender and subject arrive URL-encoded and are decoded as UTF-8.
					senderShortName = URLDecoder.decode(intent.getStringExtra("kp_message_sender"), "UTF-8");
					subject = URLDecoder.decode(intent.getStringExtra("kp_message_subject"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				String receivedTime = intent.getStringExtra("kp_message_date");
				String attachmentFlag = intent.getStringExtra("kp_message_attachment_flag");
                String securityLevel = intent.getStringExtra("kp_message_security_level");

				MessagePresentation message = getMessage(messageUuid, senderShortName, subject, receivedTime, attachmentFlag, securityLevel);
				PretinacDatasource datasource = PretinacDatasource.getInstance(context);
				long id = datasource.insertNewMessage(message);

				// Observers of the inbox URI are told to reload before the notification appears.
				if (id > 0) {
					context.getContentResolver().notifyChange(new MessageListFolder(Folder.INBOX).getUri(), null);
					makeNotification(context, preferences, accounts[0].name, messageUuid, senderShortName, subject, securityLevel);
				}
			}
		}
	}

	private void makeNotification(Context context, SharedPreferences preferences, String accountName, String messageUuid, String senderShortName, String subject, String securityLevel) {

		// Creating Notification
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences lastNotificationPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		String lastNotificationSet = lastNotificationPreferences.getString("kp_notofication_set_key", "");
		// The new line goes in front of the saved set. After a push from A and then one from B,
		// the set reads "<b>B</b> - subjectB", a separator, "<b>A</b> - subjectA", and a trailing
		// separator.
		String notificationSet = "<b>" + senderShortName + "</b> - " + subject + SystemUtils.LINE_SEPARATOR + lastNotificationSet;

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_notification_message)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_message))
						.setTicker(context.getString(R.string.notificationTicker))
						.setAutoCancel(true);

		Intent intent = new Intent(context, PretinacActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// StringUtils.split drops empty tokens, so the trailing separator left by an empty saved
		// set yields one line. Any separator character inside a subject also starts a new line.
		String[] contentLines = StringUtils.split(notificationSet, SystemUtils.LINE_SEPARATOR);
		// More than one line means earlier lines are still saved, so the inbox style lists them
		// all and setNumber shows their count.
		boolean isSetOfNotification = contentLines.length > 1;

		if (isSetOfNotification) { // Set of notifications
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);

			for (String line : contentLines) {
				style.addLine(Html.fromHtml(line));
			}

			style.setSummaryText(accountName);
			builder.setContentTitle(context.getString(R.string.notificationContentText)).setNumber(contentLines.length);
			intent.setAction("hr.obderia.u03.kp.open_messages");
		} else { // Single notification
			// A single message opens directly, so the intent carries its uuid and security level;
			// the grouped case carries no message extras.
			intent.setAction("hr.obderia.u03.kp.open_message");
			intent.putExtra("message_uuid_key", messageUuid);
            intent.putExtra("message_security_level", securityLevel);
			builder.setContentTitle(senderShortName).setContentText(subject);
		}

		String notificationRingtone = preferences.getString(context.getString(R.string.pushNotificationRingtoneKey), SettingsFragment.DEFAULT_NOTIFICATION);

		// Taking the request code from the clock gives each pending intent its own code, so
		// FLAG_UPDATE_CURRENT does not overwrite an earlier one.
		builder.setContentIntent(PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setSound(Uri.parse(notificationRingtone));
		Notification notification = builder.build();
		
		if (preferences.getBoolean(context.getString(R.string.pushNotificationVibrationKey), false)) {
			notification.defaults = Notification.DEFAULT_VIBRATE;
		}

		// Showing Notification
		notificationManager.notify(NOTIFICATION_ID, notification);

		// The set is saved only after notify, so the next push prepends to the text shown now.
		// Nothing in this class trims the set.
		lastNotificationPreferences.edit().putString("kp_notofication_set_key", notificationSet).commit();
	}
	
	private MessagePresentation getMessage(String messageUuid, String senderShortName, String subject, String receiveTime, 
			String attachmentFlag, String securityLevel) {
		MessagePresentation message = new MessagePresentation();
		message.setMessageUuid(messageUuid);
		message.setSenderShortName(senderShortName);
		message.setSubject(subject);
		// receiveTime must be decimal milliseconds since the epoch. For any other value, or null,
		// Long.parseLong throws NumberFormatException out of onReceive, and nothing is stored.
		message.setReceiveTime(new Date(Long.parseLong(receiveTime)));
		message.setAttachmentFlag("1".equals(attachmentFlag));
		// Status "P" puts the message in the inbox by Folder.getByStatus. Only the exact flag "1"
		// marks an attachment.
		message.setStatus("P");
		message.setState("N");
		message.setHighlighted(false);
		message.setMapId(0);
		message.setSecurityLevel(securityLevel);

		return message;
	}
}
