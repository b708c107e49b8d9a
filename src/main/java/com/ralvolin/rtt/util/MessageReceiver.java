/*
 * Turns incoming SMS and MMS broadcasts into chat history entries for known contacts. onReceive
 * loads the profile and decides which path to take. For an MMS push (when SMS notifications are on
 * and the profile key is set), it takes the sender from the push data and, after a delay, calls
 * handleMMS, which finds the newest inbox MMS from that sender and reads its text and image parts.
 * Every other broadcast goes to handleSMS, which decodes each PDU and either closes the phone
 * verification dialog or passes the text on. Both paths end in createNotification, which builds a
 * received ChatMessage and stores it through ChatMessageUtil.
 */
package com.ralvolin.rtt.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;

import com.ralvolin.rtt.ChatActivity;
import com.ralvolin.rtt.MainActivity;
import com.ralvolin.rtt.PhoneVerificationActivity;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ProfileModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class MessageReceiver extends BroadcastReceiver {

	public final static String MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	/**
	 * Inbox MMS count this instance has seen; handleMMS scans only when the current count exceeds
	 * it, then records the new count.
	 */
	private int mmsCount = 0;
	/**
	 * Set through setMainActivity; when non-null, onReceive uses it instead of the broadcast
	 * context for the profile read and for every later call.
	 */
	private static MainActivity activity = null;

	public static void setMainActivity(MainActivity a) {
		activity = a;
	}

	/**
	 * Case-insensitive match against five image MIME types; any other type, such as image/webp,
	 * gives false, so handleMMS skips that part.
	 */
	private boolean isImageType(String type) {
		boolean image = false;
		if (type.equalsIgnoreCase("image/jpg")
				|| type.equalsIgnoreCase("image/jpeg")
				|| type.equalsIgnoreCase("image/png")
				|| type.equalsIgnoreCase("image/gif")
				|| type.equalsIgnoreCase("image/bmp")) {
			image = true;
		}
		return image;
	}

	/**
	 * Reads the MMS Part Image and Text
	 */
	private byte[] readMMSPart(Context context, String partId) {
		// Stays null if resolving, opening or reading the part throws, and callers treat null as
		// no data.
		byte[] data = null;
		Uri partURI = Uri.parse("content://mms/part/" + partId);
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ContentResolver mContentResolver = context.getContentResolver();
			is = mContentResolver.openInputStream(partURI);
			// Copies the stream in 256-byte chunks until read returns -1.
			byte[] buffer = new byte[256];
			int len = is.read(buffer);
			while (len >= 0) {
				baos.write(buffer, 0, len);

				len = is.read(buffer);
			}
			data = baos.toByteArray();
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream on every path; close failures are ignored so the bytes already
			// read are still returned.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				} catch (Exception e) {

				}
			}
		}
		return data;
	}

	/**
	 * Event Handler for the MMS received
	 */
	private void handleMMS(final String address, final String myAddress,
			final Context context) {
		// -1 means no MMS was chosen, and the part-reading block below is then skipped.
		int mms_id = -1;
		int phoneType = 137; /* Address type of the sender */
		String body = null;
		final String normalizeSender = ContactUtil.normalizePhone(context,
				address);
		/* Read all the MMS from the inbox */
		Uri uri = Uri.parse("content://mms/");
		// Sorted by _id ascending, so moveToLast lands on the newest inbox MMS.
		Cursor cursor = context.getContentResolver().query(uri, null,
				"msg_box = 1", null, "_id");
		int count = 0;
		if (cursor != null && cursor.getCount() > 0) {
			count = cursor.getCount();
		}
		/* Latest MMS */
		if (count > mmsCount && cursor != null) {
			mmsCount = count;
			// Walks from newest to oldest until one MMS has a sender row whose normalized address
			// equals normalizeSender.
			cursor.moveToLast();
			boolean match = false;
			/* Read all the MMS for the sender to verify */
			do {
				int columnIndex = cursor.getColumnIndex("_id");
				if (columnIndex > -1) {
					mms_id = Integer.parseInt(cursor.getString(columnIndex));
				}
				uri = Uri.parse("content://mms/" + mms_id + "/addr");
				// Only address rows of the sender type are read, so recipient rows never match.
				Cursor addr = context.getContentResolver().query(uri, null,
						"type=" + phoneType, null, "_id");
				if (addr != null) {
					// Scans sender addresses from last to first, if there are any, and stops on a
					// match or when no earlier row is left.
					if (addr.moveToLast()) do {
						String temp = null;
						columnIndex = addr.getColumnIndex("address");
						if (columnIndex > -1) {
							temp = addr.getString(columnIndex);
						}
						temp = ContactUtil.normalizePhone(context, temp);
						if (normalizeSender.equals(temp)) {
							match = true;
						} else if (addr.moveToPrevious()) {
							continue;
						}
						break;
					} while (true);
					addr.close();
				}
			} while (!match && cursor.moveToPrevious());
			// None is from the sender: the last one checked is not theirs to add
			if (!match) {
				mms_id = -1;
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		if (mms_id != -1) {
			/* Read the MMS Tables */
			Uri partURI = Uri.parse("content://mms/part");
			Cursor cur = context.getContentResolver().query(partURI, null,
					"mid = " + mms_id, null, "_id");

			// Visits every part of the chosen MMS in _id order; text and image parts each produce
			// their own chat entry.
			if (cur.moveToFirst()) {
				do {
					boolean validData = false;
					int columnIndex = -1;
					String id = null;
					String contentType = null;
					/* Get Content Type */
					columnIndex = cur.getColumnIndex("ct");
					try {
						if (columnIndex < 0) {
							contentType = null;
						} else {
							contentType = cur.getString(columnIndex);
						}
						columnIndex = cur.getColumnIndex("_id");
						if (columnIndex < 0) {
							id = null;
						} else {
							id = cur.getString(columnIndex);
						}
					} catch (Exception e) {
					}
					// A part missing its content type or id is skipped.
					if (contentType != null && id != null) {
						validData = true;
					}
					if (validData) {
						if (contentType.equalsIgnoreCase("text/plain")) {
							byte[] bodyData = readMMSPart(context, id);
							if (bodyData != null && bodyData.length > 0) {
								// Decoded with the platform default charset.
								body = new String(bodyData);
							}
							/* Fall back to reading the text from the part table */
							if (body == null || "".equals(body)) {
								// Reuses the cursor variable, which was closed above, for a
								// single-row query on this part.
								cursor = context.getContentResolver().query(
										partURI, null,
										"mid = " + mms_id + " and _id =" + id,
										null, "_id");
								if (cursor != null) {
									cursor.moveToLast();
									try {
										// Any failure reading this column leaves body as it was.
										body = cursor.getString(13);
									} catch (Exception e) {
									}
									cursor.close();
								}
							}
							if (body != null && !"".equals(body)) {
								createNotification(context, myAddress, body,
										normalizeSender, null, address, null);
							}
						} else if (this.isImageType(contentType)) {
							byte[] imageData = this.readMMSPart(context, id);
							String imageValue = UriUtil
									.writeBufferImageToUri(imageData)
									.toString();
							if (imageValue != null) {
								// Takes the MIME subtype as the file extension, e.g. image/png
								// gives png.
								final String ext = contentType.split("/")[1];
								// The message is passed as null, so createNotification stores this
								// entry as image content rather than text.
								createNotification(context, myAddress, null,
										normalizeSender, imageValue, address, ext);
							}
						}
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
	}

	/**
	 * Handles the SMS Message
	 */
	private void handleSMS(String myAddress, Context context, Intent intent,
			boolean receiveSMS) {

		Bundle bundle = intent.getExtras();
		// One raw PDU per entry; each is handled as its own message, so a three-segment SMS yields
		// three chat entries.
		Object[] pdus = (Object[]) bundle.get("pdus");

		if (pdus != null) {
			for (int i = 0; i < pdus.length; i++) {
				SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);
				String origin = msg.getOriginatingAddress();
				String senderKey = ContactUtil.normalizePhone(context, origin);
				String message = msg.getMessageBody();
				// Text that contains the app's verification marker never becomes a chat entry,
				// whether or not it closes the dialog.
				if (!StringUtil.isNullOrWhiteSpace(message)
						&& !msg.isEmail()
						&& message.indexOf(context
								.getString(R.string.app_verification_msg)) >= 0) {
					try {
						String verificationMsg = ContactUtil
								.getVerificationMessage(context);
						// Only an exact case-insensitive match with the expected verification
						// text, while the dialog is open, closes it and exits the verification
						// screen.
						if (verificationMsg.equalsIgnoreCase(message)
								&& PhoneVerificationActivity.mDialog != null) {
							PhoneVerificationActivity.mDialog.cancel();
							PhoneVerificationActivity.mDialog.dismissWithAnimation();
							PhoneVerificationActivity.exit();
						}
					} catch (Exception e) {
					}
				} else {
					// Ordinary texts are stored only when notifications are on and the user's own
					// key is known.
					if (receiveSMS && !StringUtil.isNullOrWhiteSpace(myAddress)) {
						createNotification(context, myAddress, message,
								senderKey, null, origin, null);
					}
				}
			}
		}
	}

	/**
	 * Stores one received SMS or MMS entry for senderKey; with imageValue set it stores an image,
	 * otherwise the text. myAddress must be non-null.
	 */
	public static void createNotification(final Context context,
			final String myAddress, final String message,
			final String senderKey, final String imageValue, final String address,
			final String ext) {

		// Skips senders who are not contacts and texts whose normalized sender equals the user's
		// own key.
		if (ContactUtil.hasContact(context, senderKey) && !myAddress.equals(senderKey)) {
			final String sourcePhone = senderKey, targetPhone = myAddress;
			// The entry is built in the callback, after contact references are refreshed, and the
			// contact is looked up again by key; if that lookup gives null, the message is
			// dropped.
			ContactUtil.updateContactReferences(context,
							new ContactUtil.ContactCallback() {
								@Override
								public void execute(ArrayList<ContactModel> models) {
									ContactModel model = ContactUtil.getContactByKey(
											context, sourcePhone);
									if (model != null) {
										// Anonymous contacts are flagged as not added before the
										// message is attached.
										if (model.anonymous) {
											model.added = false;
										}
										// Gives each entry a fresh id, e.g. "txt" followed by a
										// random UUID, so repeated texts never collide.
										String messageid = "txt"
												+ UUID.randomUUID().toString();
										// Check if Image or Text message Type
										// can added.
										ChatMessage textMessage = new ChatMessage();
										textMessage.bubbleType = ChatMessage.ChatBubbleType.Received;
										textMessage.completed = true;
										textMessage.date = new Date();
										textMessage.messageid = messageid;
										textMessage.isnew = true;
										textMessage.isSMS = true;
										textMessage.name = model.name;
										textMessage.other = true;
										textMessage.sourcePhone = sourcePhone;
										textMessage.targetPhone = targetPhone;
										// Not empty Image uri
										if (!StringUtil
												.isNullOrWhiteSpace(imageValue)) {
											textMessage.contents = new ArrayList<ChatMessageContent>();
											ChatMessageContent content = new ChatMessageContent();
											content.contentType = ChatMessageContent.ChatMessageContentType.Image;
											content.uri = imageValue;
											content.localUri = imageValue;
											content.downloaded = true;
											content.ext = ext;
											textMessage.contents.add(content);
										} else {
											textMessage.message = message;
										}
										ChatMessageUtil
												.updateChatHistory(
														context,
														sourcePhone,
														textMessage,
														ChatActivity
																.getChatActivity());
									}
								}
							});
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Incoming messages are stored only if both the profile's SMS notification flag and the
		// global notification preference are on.
		boolean receiveSMS = false;
		Context ctx = null;
		if (activity != null) {
			ctx = activity;
		} else {
			ctx = context;
		}
		ProfileModel model = ProfileUtil.getProfile(ctx);
		if (model.sms_notification && PrefUtil.isNotificationEnabled(ctx)) {
			receiveSMS = true;
		}

		// The user's own key; both the MMS path and the SMS chat path need it to be non-blank.
		String myAddress = model.key;
		// MMS Received
		if (MMS_RECEIVED.equals(intent.getAction()) && receiveSMS
				&& !StringUtil.isNullOrWhiteSpace(myAddress)) {
			String sender = null;
			try {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Decodes the push bytes with the default charset, splits on U+FFFD, and takes
					// the text before the first slash of the last segment as the sender.
					byte[] buffer = bundle.getByteArray("data");
					String incomingNumber = new String(buffer);

					String[] numberStrings = incomingNumber.split("\ufffd");
					sender = numberStrings[numberStrings.length - 1].split("/")[0];
				}
				// Give the provider time to store the MMS before reading it, without holding the
				// main thread; the broadcast stays pending until then
				final String from = sender;
				final Context target = ctx;
				// goAsync keeps the broadcast alive through the 8-second delay; finish is called
				// after handleMMS returns or throws.
				final PendingResult pending = goAsync();
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// Any read failure is swallowed, and the MMS is then dropped.
							handleMMS(from, myAddress, target);
						} catch (Exception e) {
						}
						pending.finish();
					}
				}, 8000);
			} catch (Exception e) {
			}
		} else {
			// Any other action lands here, including when receiveSMS is false, so verification
			// texts are still checked while chat storage is off.
			handleSMS(myAddress, ctx, intent, receiveSMS);
		}
	}
}
