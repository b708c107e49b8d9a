/*
 * Payload naming the target and source phone of an accepted contact request, with NAME as its
 * fixed type label.
 */
package com.ralvolin.rtt.model;

public class AcceptContactNotification {
	public static final String NAME = "NowContactAccepted";
	
	public String targetPhone;
	
	public String sourcePhone;
	
	public AcceptContactNotification() {
		
	}
	
	public AcceptContactNotification(String targetPhone, String sourcePhone) {
		this.targetPhone = targetPhone;
		this.sourcePhone = sourcePhone;
	}
}
