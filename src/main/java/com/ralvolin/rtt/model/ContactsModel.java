/*
 * Holds a list of contact keys, which starts empty, tied to one profile key.
 */
package com.ralvolin.rtt.model;

import java.util.ArrayList;

public class ContactsModel {

    public ArrayList<String> Keys = new ArrayList<String>();

    public String ProfileKey;
}
