package com.ralvolin.rtt.model;

/**
 * Tells the profile at targetPhone that a message for it reached the profile with this name and
 * phone instead.
 */
public class InterceptMessage {

    public InterceptMessage() {
    }

    public String name;

    public String phone;

    public String targetPhone;
}
