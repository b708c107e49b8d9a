/*
 * Presence update saying whether a user is active in a chat, with the phones of both sides and a
 * timestamp.
 */
package com.ralvolin.rtt.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChatPresence {
	
	public static final String NAME = "NowChatPresense";
	
	/**
	 * Both use the same pattern, but only dateFormatGmt is set to GMT; the other uses the device
	 * time zone.
	 */
	static final SimpleDateFormat dateFormatGmt, dateFormatLocal;
	
	static {
		dateFormatGmt = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		dateFormatLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public boolean active;
	
	public Date time;
	
	public String sourcePhone;
	
	public String targetPhone;
	
	public ChatPresence() {
		this.active = false;
		this.time = new Date();
		this.sourcePhone = "";
		this.targetPhone = "";
	}
	
	public ChatPresence(boolean active, String sourcePhone, String targetPhone) {
		this.active = active;
		try {
			Date nowTime = new Date();
			// Formats now in GMT and parses that text as local time, so the Date's local fields
			// read as the GMT clock; e.g. 14:00 in a GMT+2 zone gives a Date showing 12:00 local.
			// On ParseException, time stays null.
			this.time = dateFormatLocal.parse(dateFormatGmt.format(nowTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.sourcePhone = sourcePhone;
		this.targetPhone = targetPhone;
	}
}
