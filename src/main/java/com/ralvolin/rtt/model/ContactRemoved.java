/*
 * Holder that describes a removed contact by name with a source and a target phone; NAME is a
 * fixed label string for this message type.
 */
package com.ralvolin.rtt.model;

public class ContactRemoved {

    public static final String NAME = "NowContactRemovedMessage";

    public ContactRemoved(String name, String sourcePhone, String targetPhone) {
        this.name = name;
        this.sourcePhone = sourcePhone;
        this.targetPhone = targetPhone;
    }

    public ContactRemoved() {
    }

    public String name;

    public String sourcePhone;

    public String targetPhone;

}
