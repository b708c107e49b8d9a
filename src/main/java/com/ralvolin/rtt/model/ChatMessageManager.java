/*
 * Keeps the messages of one contact in three places: a map from messageid to message, a list in
 * load order, and the ids of removed messages. loadMessages reads each stored Payload row for the
 * contact from the SQLCipher database, parses it with Gson and adds it with loading set. Only
 * loaded messages enter the list; later adds change the map alone. commit hands this manager to
 * ChatMessageUtil.
 */
package com.ralvolin.rtt.model;

import android.content.Context;

import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class ChatMessageManager {

	private final String contactKey;
	private final Context context;
	
	/**
	 * Holds only messages that are not deletes. The key is messageid, so a second message with the
	 * same id is ignored.
	 */
	private final HashMap<String, ChatMessage> messagesMap = new HashMap<>();
	/**
	 * Ids taken out of messagesMap, either by remove or by a delete that arrives for a known id.
	 */
	private final HashSet<String> deletedMessages = new HashSet<>();
	private ArrayList<ChatMessage> messages = new ArrayList<>();
	
	public ChatMessageManager(Context context, String contactKey) {
		this.context = context;
		this.contactKey = contactKey;
	}
	
	public HashMap<String, ChatMessage> getMessagesMap() {
		return messagesMap;
	}
	
	public String getContactKey() {
		return contactKey;
	}
	
	public Context getContext() {
		return context;
	}

	public void commit(boolean clear) {
		ChatMessageUtil.commit(context, this, clear);
	}

	public void clear() {
		messages.clear();
		messagesMap.clear();
	}

	public HashSet<String> getDeletedMessages() {
		return deletedMessages;
	}

	/**
	 * Does nothing for an id that is not in the map.
	 */
	public void remove(ChatMessage chatMessage) {
		String messageID = chatMessage.messageid;

		if (messagesMap.containsKey(messageID)) {
			messagesMap.remove(messageID);
			deletedMessages.add(messageID);
		}
	}

	public void add(ChatMessage chatMessage){
		this.add(chatMessage,false);
	}
	/**
	 * A delete for a known id removes it and records the id. A delete for an unknown id and a
	 * repeat of a known id are both dropped. The messages list grows only when loading is true.
	 */
	public void add(ChatMessage chatMessage, boolean loading) {
		String messageID = chatMessage.messageid;
		boolean isDelete = chatMessage.isDelete();

		if (messagesMap.containsKey(messageID)) {
			if(isDelete) {
				messagesMap.remove(messageID);
				deletedMessages.add(messageID);
			}
		} else {
			if(!isDelete) {
				messagesMap.put(messageID, chatMessage);
				if(loading) {
					messages.add(chatMessage);
				}
			}
		}
	}
	
	public ArrayList<ChatMessage> loadMessages() {
		SQLiteDatabase database = ChatMessageUtil.getDatabase(context);
		String selectQuery = "SELECT Payload FROM ChatMessage WHERE ContactKey=?";
		Cursor cursor = database.rawQuery(selectQuery, new String[]{ contactKey });
		
		if (cursor.moveToFirst()) {
			do {
				String payload = cursor.getString(cursor.getColumnIndex("Payload"));
				ChatMessage chatMessage = HttpUtil.gson.fromJson(payload, ChatMessage.class);
				add(chatMessage, true);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		// Returns the held list itself; a second call adds only ids that are not already in the
		// map.
		return messages;
	}

	public void setMessages(ArrayList<ChatMessage> messages) {
		this.messages = messages;
	}
	
	public ArrayList<ChatMessage> getMessages() {
		return messages;
	}
}
