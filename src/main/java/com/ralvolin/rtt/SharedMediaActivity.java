/*
 * Shows a contact's non-text chat messages grouped by month in a grid, with a search box that
 * filters them. onCreate reads the contact from the "contact" intent extra, which is JSON parsed
 * with Gson, finds the grid and then calls setup. setup collects the messages, keeps those whose
 * type is not Message, sorts them newest first and buckets them into SharedMediaInfo groups held
 * in mediaInfos, which the group adapter then displays. filterMedia walks the same list, gives
 * each group a file adapter and applies the query to it, then asks the group adapter to redraw.
 * setup needs mContact set and the grid found before it runs.
 */
package com.ralvolin.rtt;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.ralvolin.rtt.adapter.SharedMediaFileListAdapter;
import com.ralvolin.rtt.adapter.SharedMediaGroupAdapter;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.SharedMediaInfo;
import com.ralvolin.rtt.util.DateUtil;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Displays Shared media grouped by month.
 */

public class SharedMediaActivity extends AppCompatActivity {
    /**
     * Contact whose media is shown; it stays null when the intent carries no usable "contact"
     * extra.
     */
    private ContactModel mContact;
    private GridView mSharedMediaGroup;
    /**
     * One entry per month, newest month first, built in setup and shared by the group adapter and
     * filterMedia.
     */
    private ArrayList<SharedMediaInfo> mediaInfos;
    /**
     * Kept so filterMedia can tell the grid to redraw after filtering.
     */
    private SharedMediaGroupAdapter mediaGroupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_media);

        // Set up the action bar, navigation back
        Toolbar toolsBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolsBar);
        String title = getString(R.string.app_shared_media_title);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            String contactJSON = intent.getStringExtra("contact");
            // A null, empty or whitespace-only extra leaves mContact unset.
            if (!StringUtil.isNullOrWhiteSpace(contactJSON))
                mContact = HttpUtil.gson.fromJson(contactJSON, ContactModel.class);
        }

        // The grid must be found before setup, because setup sets its adapter.
        mSharedMediaGroup = (GridView) findViewById(R.id.shared_media_grid);
        setup();
    }

    /**
     * Reuses the message manager of a ChatActivity, if one exists for mContact; otherwise builds
     * one from mContact.key and loads its messages.
     */
    private void setup() {
        // When the open chat shows the same contact (matched by key), its manager already holds
        // the messages, so they are not loaded a second time; otherwise a new manager for
        // mContact.key loads them here.
        ChatActivity chatActivity = ChatActivity.getChatActivity();
        ChatMessageManager chatMessageManager;
        if (chatActivity != null && mContact.key.equals(chatActivity.getContact().key))
            chatMessageManager = chatActivity.getChatMessageManager();
        else {
            chatMessageManager = new ChatMessageManager(this, mContact.key);
            chatMessageManager.loadMessages();
        }

        // Filter and sort Media files
        HashMap<String, ChatMessage> messageHashMap = chatMessageManager.getMessagesMap();
        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (Map.Entry<String, ChatMessage> kv : messageHashMap.entrySet()) {
            ChatMessage cm = kv.getValue();
            // Every message type other than plain Message counts as shared media.
            if (cm.getMessageType() != ChatMessage.ChatMessageType.Message)
                messages.add(cm);
        }

        // Sort the file by descending order
        Collections.sort(messages, new Comparator<ChatMessage>() {
            public int compare(ChatMessage c1, ChatMessage c2) {
                // The arguments are compared in reverse order (c2 against c1), so later dates sort
                // first.
                return c2.date.compareTo(c1.date);
            }
        });

        // Show files based on date and section header
        mediaInfos = new ArrayList<>();
        // Maps each month-year label to the index of its group in mediaInfos, so a message finds
        // its group without a search. Because the messages are already newest first, groups are
        // created newest month first, and each group keeps its messages newest first. Example:
        // labels A, A, B in that order give added {A:0, B:1}; group 0 gets two messages and group
        // 1 gets one.
        HashMap<String, Integer> added = new HashMap<>();
        int i = 0;
        for (ChatMessage msg : messages) {
            String monthYear = DateUtil.monthYearFormat.format(msg.date);
            if (!added.containsKey(monthYear)) {
                // i is the next free index, which equals mediaInfos.size() just before the add
                // below.
                added.put(monthYear, i++);
                SharedMediaInfo mediaInfo = new SharedMediaInfo();
                mediaInfo.monthYear = monthYear;
                mediaInfo.messages = new ArrayList<>();
                mediaInfos.add(mediaInfo);
            }

            int ind = added.get(monthYear);
            mediaInfos.get(ind).messages.add(msg);
        }

        // Show the shared media items
        mediaGroupAdapter = new SharedMediaGroupAdapter(this, mediaInfos);
        mSharedMediaGroup.setAdapter(mediaGroupAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int id = item.getItemId();
        // The Up arrow closes the activity, and the method returns true to mark the item handled.
        if (id == android.R.id.home) {
            finish();
        } else
            returnValue = super.onOptionsItemSelected(item);

        return returnValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shared_media_main, menu);
        MenuItem item = menu.findItem(R.id.media_search);
        if (item != null) {
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            final SearchView searchView = (SearchView) item.getActionView();
            if (searchView != null) {
                // Ties the search view to this activity's searchable configuration from the
                // SearchManager.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setQueryHint(getString(R.string.app_shared_media_search_hint_text));

                // Filter the shared media files based on user input query.
                SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                    // Filtering runs on every text change as well as on submit, and both paths use
                    // the same method.
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        filterMedia(newText);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        filterMedia(query);
                        return true;
                    }
                };

                // Add search close listener
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search passes an empty query to every group. Returning false
                        // lets the SearchView still run its own close handling.
                        filterMedia("");
                        return false;
                    }
                });

                searchView.setOnQueryTextListener(queryTextListener);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every group is filtered, its file adapter made first if it was not shown yet. The grid is
     * then notified so group rows redraw.
     */
    private void filterMedia(String queryText) {
        for (SharedMediaInfo info : mediaInfos) {
            SharedMediaFileListAdapter fileListAdapter = info.getAdapter();
            if (fileListAdapter == null) {
                fileListAdapter = new SharedMediaFileListAdapter(this, info.messages);
                info.setAdapter(fileListAdapter);
            }
            fileListAdapter.filterFiles(queryText);
        }

        // The group rows hold the file adapters, so the grid redraws only after every group has
        // been filtered.
        mediaGroupAdapter.notifyDataSetChanged();
    }
}
