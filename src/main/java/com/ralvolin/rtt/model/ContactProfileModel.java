/*
 * Bundles a ProfileModel and a ContactModel in one holder; it has a no-argument constructor
 * alongside the full one.
 */
package com.ralvolin.rtt.model;

public class ContactProfileModel {

    public ProfileModel Profile;

    public ContactModel Contact;

    public ContactProfileModel(){

    }

    public ContactProfileModel(ProfileModel profile, ContactModel contact) {
        Profile = profile;
        Contact = contact;
    }
}
