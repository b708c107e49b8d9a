/*
 * Groups chat messages under a month-year label and keeps the list adapter assigned to that group.
 */
package com.ralvolin.rtt.model;

import com.ralvolin.rtt.adapter.SharedMediaFileListAdapter;

import java.util.ArrayList;

public class SharedMediaInfo {
    public String monthYear;
    public ArrayList<ChatMessage> messages;
    private SharedMediaFileListAdapter adapter;

    public void setAdapter(SharedMediaFileListAdapter adapter) {
        this.adapter = adapter;
    }

    public SharedMediaFileListAdapter getAdapter() {
        return adapter;
    }
}
