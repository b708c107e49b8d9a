package com.ralvolin.rtt.model;

import java.util.ArrayList;

/**
 * A profile key with its favorite contact keys, as sent to and read from the server.
 */
public class ProfileFavs {

    public String key;

    public ArrayList<String> friends;
}
