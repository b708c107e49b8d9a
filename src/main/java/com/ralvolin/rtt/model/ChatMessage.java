/*
 * Holds one chat message as sent or stored: its text, the sender and target phones, the bubble
 * state, several flags and a list of media contents, plus transient media objects kept only in
 * memory. Each constructor gives the message a random UUID id and the current date, and forces the
 * bubble to Received when other is true. toJson hand-writes the stored fields as JSON.
 * getMessageType, isDelete and getNotificationMessage classify the message from its text and
 * contents. modifyContact copies a summary into a ContactModel and can set deleted as a side
 * effect.
 */
package com.ralvolin.rtt.model;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.ralvolin.rtt.util.DateUtil;
import com.ralvolin.rtt.util.StringUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifDrawable;

public class ChatMessage {
	
	public static final String NAME = "NowSendMessage";
	
	public enum ChatBubbleType {
		InProgress, TextMessage, Completed, Received
	}
	
	public enum ChatMessageType {
		Message, Media
	}
	
	/**
	 * Matches one UTF-16 surrogate pair, that is a single character outside the Basic Multilingual
	 * Plane, as most emoji are.
	 */
	static final Pattern emojiRegex = Pattern.compile("([\\uD800-\\uDBFF][\\uDC00-\\uDFFF])");
	
	public String message;
	
	public String name;
	
	public boolean other;
	
	public Date date;
	
	public String sourcePhone;
	
	public String targetPhone;
	
	public ChatBubbleType bubbleType;

	/**
	 * Cached first entry of contents, filled lazily by getContent. It is transient, so Gson skips
	 * it, and it is not refreshed if contents changes later.
	 */
	private transient ChatMessageContent content;

	public boolean isnew = false;

	/**
	 * Every constructor replaces this with a random UUID. An id that starts with "txt" makes
	 * getIsSMS true.
	 */
	public String messageid = "";
	
	// Deleted 
	public boolean deleted = false;
	
	// Payload completed
	public boolean completed = false;
	
	// Failed to send the message
	public boolean errored = false;
	
	public boolean isSMS = false;
	
	public boolean pending = false;
	
	/**
	 * An empty list makes this a text message (see getMessageType); toJson writes each entry's
	 * ext, name, uri, downloaded and contentType.
	 */
	public List<ChatMessageContent> contents;
	
	/**
	 * A non-empty list makes isGroupChat true.
	 */
	public ArrayList<ContactInfo> contactKeys;
	

	
	public ChatMessage() {
		this.other = false;
		this.message = "";
		this.name = "";
		this.date = new Date();
		this.sourcePhone = "";
		this.targetPhone = "";
		this.bubbleType = ChatBubbleType.Completed;
		this.contents = new ArrayList<>();
		this.messageid = UUID.randomUUID().toString();
		isnew = false;
		completed = false;
	}
	
	public ChatMessage(String message, boolean other, ChatBubbleType bubbleType) {
		this.message = message;
		this.other = other;
		this.name = "";
		this.sourcePhone = "";
		this.targetPhone = "";
		this.date = new Date();
		// All other payloads should be received
		this.bubbleType = other ? ChatBubbleType.Received : bubbleType;
		this.contents = new ArrayList<>();
		this.messageid = UUID.randomUUID().toString();
		isnew = false;
		completed = false;
	}
	
	public ChatMessage(String message, boolean other, ChatBubbleType bubbleType, boolean isnew) {
		this.message = message;
		this.other = other;
		this.name = "";
		this.sourcePhone = "";
		this.targetPhone = "";
		this.date = new Date();
		
		// All other payloads should be received
		this.bubbleType = other ? ChatBubbleType.Received : bubbleType;
		this.contents = new ArrayList<>();
		// This tests the passed bubbleType, not the field, so an InProgress argument clears isnew
		// even when other has forced the field to Received.
		this.isnew = bubbleType == ChatBubbleType.InProgress ? false : isnew;
		this.messageid = UUID.randomUUID().toString();
		completed = false;
	}
	
	/**
	 * Copies field by field into a fresh message and keeps messageid. contents, contactKeys and
	 * date are shared references, so changing an element of contents shows in both messages.
	 * Transient media fields are not copied, and content is rebuilt from contents on the first
	 * getContent call.
	 */
	public ChatMessage deepClone() {
		ChatMessage msg = new ChatMessage();
		msg.message = this.message;
		msg.name = this.name;
		msg.other = this.other;
		msg.date = this.date;
		msg.sourcePhone = this.sourcePhone;
		msg.targetPhone = this.targetPhone;
		msg.bubbleType = this.bubbleType;
		msg.isnew = this.isnew;
		msg.messageid = this.messageid;
		msg.contents = this.contents;
		msg.deleted = this.deleted;
		msg.completed = this.completed;
		msg.errored = this.errored;
		msg.isSMS = isSMS;
		msg.contactKeys = contactKeys;
		msg.pending = pending;
		return msg;
	}
	
	/**
	 * Returns the cached content or, on the first call, the first element of contents; it stays
	 * null while contents is null or empty.
	 */
	public ChatMessageContent getContent() {
		if (this.content == null) {
			if (this.contents != null && this.contents.size() > 0) {
				this.content = this.contents.get(0);
			}
		}
		return this.content;
	}
	
	public boolean isGroupChat() {
		return contactKeys != null && contactKeys.size() > 0;
	}
	
	/**
	 * Writes message, name, other, date (as createDate, formatted by DateUtil.dateFormat), both
	 * phones, bubbleType by enum name, isnew, messageid, deleted, completed and contents. errored,
	 * isSMS, pending and contactKeys are not written.
	 */
	public String toJson() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("{");
		
		buffer.append("\"message\": \"");
		buffer.append(escape(message));
		buffer.append("\",");
		
		buffer.append("\"name\": \"");
		buffer.append(escape(name));
		buffer.append("\",");
		
		buffer.append("\"other\": ");
		buffer.append(other ? "true" : "false");
		buffer.append(",");
		
		buffer.append("\"createDate\": \"");
		buffer.append(DateUtil.dateFormat.format(date));
		buffer.append("\",");
		
		buffer.append("\"sourcePhone\": \"");
		buffer.append(escape(sourcePhone));
		buffer.append("\",");
		
		buffer.append("\"targetPhone\": \"");
		buffer.append(escape(targetPhone));
		buffer.append("\",");
		
		buffer.append("\"bubbleType\": \"");
		buffer.append(bubbleType);
		buffer.append("\",");
		
		buffer.append("\"isnew\": ");
		buffer.append(isnew ? "true" : "false");
		buffer.append(",");
		
		buffer.append("\"messageid\": \"");
		buffer.append(escape(messageid));
		buffer.append("\",");
		
		buffer.append("\"deleted\": ");
		buffer.append(deleted ? "true" : "false");
		buffer.append(",");
		
		buffer.append("\"completed\": ");
		buffer.append(completed ? "true" : "false");
		buffer.append(",");
		
		buffer.append("\"contents\": [");
		if (contents != null) {
			for (ChatMessageContent content : contents) {
				// A comma goes before every object after the first: the previous character is '}'
				// only when an object was just closed, and it is '[' for the first one.
				if (buffer.charAt(buffer.length() - 1) == '}') {
					buffer.append(",");
				}
				buffer.append("{");
				
				buffer.append("\"ext\": \"");
				buffer.append(escape(content.ext));
				buffer.append("\",");
				
				buffer.append("\"name\": \"");
				buffer.append(escape(content.name));
				buffer.append("\",");
				
				buffer.append("\"uri\": \"");
				buffer.append(escape(content.uri));
				buffer.append("\",");
				
				buffer.append("\"downloaded\": ");
				buffer.append(content.downloaded ? "true" : "false");
				buffer.append(",");
				
				buffer.append("\"contentType\": \"");
				// Written as the enum name in quotes; a null contentType becomes the text null
				// inside the quotes.
				buffer.append(content.contentType);
				buffer.append("\"");
				
				buffer.append("}");
			}
		}
		buffer.append("]");
		buffer.append("}");
		return buffer.toString();
	}
	
	/**
	 * The value as JSON string content, without its quotes; null is written as "null".
	 */
	private static String escape(Object value) {
		// JSONObject.quote escapes quotes, backslashes and control characters and adds surrounding
		// quotes, which substring then strips; e.g. a"b gives a\"b.
		String quoted = JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}
	
	public boolean getIsSMS() {
		return this.messageid.startsWith("txt") || this.isSMS;
	}
	
	private transient MediaPlayer mediaPlayer;
	
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
	
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}
	
	private transient Bitmap generatedBitmap;

	public void setGeneratedBitmap(Bitmap bitmap) {
		this.generatedBitmap = bitmap;
	}

	public Bitmap getGeneratedBitmap() {
		return this.generatedBitmap;
	}

	private transient pl.droidsonroids.gif.GifDrawable gifDrawable;

	public GifDrawable getGifDrawable() {
		return gifDrawable;
	}

	public void setGifDrawable(GifDrawable gifDrawable) {
		this.gifDrawable = gifDrawable;
	}

	/**
	 * Appends " via SMS" to DateUtil's text when getIsSMS holds.
	 */
	public String getDateText() {
		String result = DateUtil.getDateText(date);
		
		if (getIsSMS()) {
			result += " via SMS";
		}
		return result;
	}
	
	public String getTargetPhone() {
		// Returns null when StringUtil.isNullOrWhiteSpace is true for the number; otherwise it
		// drops the first character, e.g. "#42" gives "42".
		return StringUtil.isNullOrWhiteSpace(targetPhone) ? null : targetPhone.substring(1);
	}
	
	/**
	 * There are four outcomes: a deleted text gives "Removed: " plus the trimmed text, deleted
	 * media gives "Removed Media", a live text gives its trimmed text and live media gives
	 * "Received Media".
	 */
	public String getNotificationMessage() {
		ChatMessageType messageType = getMessageType();
		
		return isDelete() ? (messageType == ChatMessageType.Message ? "Removed: " + getMessage()
				: "Removed Media") : (messageType == ChatMessageType.Message ? getMessage() : "Received Media");
	}
	
	public String getMessage() {
		return this.message != null ? this.message.trim() : null;
	}

	public void modifyContact(ContactModel contactModel) {
		modifyContact(contactModel, -1);
	}
	
	/**
	 * extraImage, createDate and viewOnly are always set. Text wins over media for extraText, and
	 * a message with blank text and no contents is marked deleted here as a side effect.
	 */
	public void modifyContact(ContactModel contactModel, int extraImage) {
		contactModel.extraImage = extraImage;
		
		if (!StringUtil.isNullOrWhiteSpace(this.message)) {
			contactModel.extraText = this.message;
			contactModel.contentType = null;
		} else {
			contactModel.extraText = "";
			if (this.getMessageType() == ChatMessageType.Media) {
				// The Media type means contents is non-empty, so getContent returns its first
				// element.
				contactModel.contentType = this.getContent().contentType;
			} else {
				this.deleted = true;
			}
		}
		contactModel.createDate = this.date;
		contactModel.viewOnly = true;
	}
	
	/**
	 * Message when contents is null or empty, Media otherwise.
	 */
	public ChatMessageType getMessageType() {
		return (this.contents == null || (this.contents != null && this.contents.size() == 0)) ? ChatMessageType.Message
		        : ChatMessageType.Media;
	}
	
	/**
	 * True when the text is blank and there are no contents, when the deleted flag is set, or when
	 * every content lacks a uri or has type None. For example, two contents, one with a blank uri
	 * and one of type None, give true, while a single Image with a uri gives false.
	 */
	public boolean isDelete() {
		boolean delete = StringUtil.isNullOrWhiteSpace(this.getMessage())
		        && this.getMessageType() == ChatMessageType.Message;
		
		if (!delete) {
			if (this.contents != null) {
				int count = 0;
				int totalCount = this.contents.size();
				for (ChatMessageContent content : this.contents) {
					if (StringUtil.isNullOrWhiteSpace(content.uri)
					        || content.contentType == ChatMessageContent.ChatMessageContentType.None) {
						count++;
					}
				}
				// totalCount > 0 keeps an empty contents list from counting as deleted at this
				// step.
				delete = totalCount > 0 && count == totalCount;
			} else {
				delete = true;
			}
		}
		return delete || this.deleted;
	}
}
