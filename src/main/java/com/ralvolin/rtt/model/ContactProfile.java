/*
 * Plain holder that pairs a profile key with a contact key.
 */
package com.ralvolin.rtt.model;

public class ContactProfile {
    public String ProfileKey;

    public String Key;

    public ContactProfile(){

    }

    public ContactProfile(String profileKey, String key) {
        ProfileKey = profileKey;
        Key = key;
    }
}
