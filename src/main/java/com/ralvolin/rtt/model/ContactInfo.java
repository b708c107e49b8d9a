/*
 * Describes one contact: its name, key, avatar, info, the key of whoever added it and a membership
 * state. ChatMessage keeps a list of these and treats a non-empty list as a group chat.
 */
package com.ralvolin.rtt.model;

public class ContactInfo {
	
	public static enum ContactState {
		None, Join, Remove, Leave, Owner
	}
	
	public String name;
	
	public String key;
	
	public ContactState state = ContactState.None;
	
	public String avatar;
	
	public String info;
	
	public String addedByKey = "";

	public ContactInfo() {
	}
	
	public ContactInfo(String name, String key) {
		this.name = name;
		this.key = key;
	}
	
	public ContactInfo(String name, String key, ContactState state, String avatar, String info, String addedByKey) {
		this.name = name;
		this.key = key;
		this.state = state;
		this.avatar = avatar;
		this.info = info;
		this.addedByKey = addedByKey;
	}
}
