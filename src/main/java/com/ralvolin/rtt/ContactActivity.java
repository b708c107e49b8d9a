/*
 * Lists the contacts from ContactUtil in an animated list that can be searched and refreshed by
 * swipe. When the intent carries a selection, rows can also be ticked to save favorites or to
 * build a group chat. onCreate reads the intent extras and wires the floating button, and setup
 * fills the adapter and asks ContactUtil to update its contacts. Every reload goes through
 * getCurrentContacts, whose result mCurrentContacts the search filter and the save both read.
 * mSelectionMode must be set before a reload or a menu rebuild, since both depend on it.
 */
package com.ralvolin.rtt;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.ralvolin.rtt.adapter.ContactAdapter;
import com.ralvolin.rtt.model.ContactInfo;
import com.ralvolin.rtt.model.ContactInfo.ContactState;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContactSelection;
import com.ralvolin.rtt.model.ContactSelection.ContactSelectionType;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ContactUtil.ContactCallback;
import com.ralvolin.rtt.util.ContactUtil.ContactClickCallback;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.NotificationUtil;
import com.ralvolin.rtt.util.PSBUtil;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.ProfileUtil.ProfileCallback;
import com.miterix.psb.PSBCallback;
import com.miterix.psb.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

/**
 * One screen serves three uses: plain browsing, a share picker (shareContentMode) and a
 * tick-to-select picker driven by a ContactSelection. The static fields let code outside reach the
 * open screen and the main activity.
 */
public class ContactActivity extends AppCompatActivity {
	
	private ContactAdapter contactAdapter;
    private DynamicListView mDynamicListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
	private FloatingActionButton mFab;
	private ProgressBar mProgress;
	/**
	 * Parsed from the JSON "selection" extra. Its type (Favorite or GroupChat) and
	 * needActionButton decide how the button, the menu, the rows and the save behave.
	 */
	private ContactSelection selection;
	/**
	 * True while rows can be ticked. It becomes true only at onCreate or in updateSelectionMode,
	 * and both happen only when selection is non-null, so code that sees it true can use
	 * selection.
	 */
	private boolean mSelectionMode = false;
	/**
	 * Keys that limit the list. They come from the "contacts" extra or, when a selection is given,
	 * from selection.contactKeys. Null means no limit.
	 */
	private ArrayList<String> mOnlyContacts;
	/** The rows getCurrentContacts built last, before any search filter; ticks are kept on them. */
	private ArrayList<ContactModel> mCurrentContacts;
	/**
	 * Set in onCreate and cleared on back, home or a confirmed new group, so getContactActivity
	 * returns null once the screen is closed that way.
	 */
	private static ContactActivity contactActivity;
	/**
	 * The NotificationUtil.fabY value from before this screen opened. It is put back on back, home
	 * and a confirmed new group.
	 */
	private float originalFabY;
	/**
	 * Toolbar title restored when selection mode ends; the group-name dialog overwrites the
	 * visible title meanwhile.
	 */
	private String title;
	/**
	 * True only when a selection extra was parsed, so selection is non-null whenever it is set.
	 */
	private boolean needSelection = false;
    /**
     * Set from outside through setMainActivity and null-checked before each use, so the screen
     * also works without it.
     */
    private static MainActivity mainActivity;
    /**
     * Share mode keeps only added contacts, disables swipe refresh and replaces the title.
     */
    private boolean shareContentMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		contactActivity = this;		
        setContentView(R.layout.activity_contacts);
		
        // NotificationUtil.fabY is reset to -1 so the button click below can record this screen's
        // button position.
        originalFabY = NotificationUtil.fabY;
        NotificationUtil.fabY = -1;		
		
        // Initialize SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);

        mDynamicListView = (DynamicListView) findViewById(R.id.dynamic_listview);
		mProgress = (ProgressBar) findViewById(R.id.contact_progress_bar);
		
		Intent intent = getIntent();
		title = getString(R.string.app_contacts_title);
		
        if (intent != null) {
            String pSelection = intent.getStringExtra("selection");
            String pTitle = intent.getStringExtra("title");
            mOnlyContacts = intent.getStringArrayListExtra("contacts");
            shareContentMode = intent.getBooleanExtra("shareContentMode", false);
            
            // An explicit selection or share mode overrides the title set here, in that order, so
            // share mode wins over both.
            if(pTitle == null)
                pTitle = title;
            
            title = pTitle;

            if(pSelection != null){
                selection = HttpUtil.gson.fromJson(pSelection, ContactSelection.class);
                // With a selection, its keys replace any "contacts" extra.
                mOnlyContacts = selection.contactKeys;
                title = selection.title;
                needSelection = true;
            }

            if(shareContentMode){
                title = getString(R.string.app_contact_share);
            }
        }
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mFab = (FloatingActionButton)findViewById(R.id.fab);
        
		// With an action button, the screen starts in browsing mode and the button enters
		// selection mode. Without one, selection mode is on from the start and cannot be left.
		if(selection != null){
			if(selection.needActionButton){
				mSelectionMode = false;
				mFab.setVisibility(View.VISIBLE);
				
				mFab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Records the button position only the first time, while fabY still holds
						// the -1 written in onCreate.
						if(NotificationUtil.fabY == -1)
							NotificationUtil.fabY = mFab.getY();
						
						// A group chat needs a name first: selection mode starts only after the
						// dialog accepts one. Any other type starts it at once.
						if(selection.type == ContactSelectionType.GroupChat){
							final Context context = ContactActivity.this;
							MaterialDialog dialog = new MaterialDialog.Builder(ContactActivity.this)
									.title(R.string.app_group_chat_name)
									.positiveText(R.string.app_dialog_ok)
									.negativeText(R.string.app_dialog_cancel)									
									.iconRes(R.drawable.ic_group_add_grey600_24dp)
									.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
									.input(R.string.app_group_chat_hint, R.string.app_group_chat_prefill,
                                            false, new MaterialDialog.InputCallback() {
										@Override
										public void onInput(MaterialDialog dialog,CharSequence input) {
										}
									}).inputMaxLength(25, getResources().getColor(R.color.main_color_500))
									.callback(new ButtonCallback() {
										@Override
										public void onPositive(MaterialDialog dialog) {
											EditText nameInput = dialog.getInputEditText();	
											String groupName = nameInput.getText().toString();
											
											// The checks add up: a blank name yields only the
											// empty message, and a name over 25 characters that
											// also exists yields both messages joined.
											StringBuilder errorMessage = new StringBuilder();
											
											if(StringHelper.isNullOrWhiteSpace(groupName))
												errorMessage.append(getString(R.string.app_group_chat_name_empty));
											
											if(!StringHelper.isNullOrWhiteSpace(groupName) && 
												groupName.length() > 25)
												errorMessage.append(getString(R.string.app_group_chat_name_invalid));											
											
											if(!StringHelper.isNullOrWhiteSpace(groupName) && 
												ConversationModel.exists(context, groupName))
												errorMessage.append(StringHelper.format(getString(R.string.app_group_chat_exists), groupName));
											
											if(errorMessage.length() > 0){
												 SweetAlertDialog alert = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
		                                     	   .setTitleText(getString(R.string.app_group_chat_name))
		                                     	   .setContentText(errorMessage.toString())
		                                         .setConfirmText(getString(R.string.app_dialog_ok))
		                                         .setConfirmClickListener(new OnSweetClickListener() {
		                                         	@Override
		                                         	public void onClick(SweetAlertDialog sweetAlertDialog) {
		                                                 sweetAlertDialog.dismissWithAnimation();
		                                         	}
		                                         });
		                                
		                                 alert.show();
		                                 
		                                 return;
											}else{
												// The name lives only in the toolbar title.
												// saveSelectedContacts reads it back from there as
												// the group name, so nothing may change the title
												// before saving.
												ContactActivity.this.getSupportActionBar().setTitle(groupName);
												updateSelectionMode(true);												
											}
										}										
										
										@Override
										public void onNegative(MaterialDialog dialog) {
				                        	dialog.dismiss();
				                        }
									}).build();
							
							ImageUtil.setCursorDrawableColor(dialog.getInputEditText(), 
									getResources().getColor(R.color.main_color_500));
							
									dialog.show();
						}else{
							updateSelectionMode(true);
						}
					}
				});
			}else{
				mSelectionMode = true;
				mFab.setVisibility(View.GONE);
			}
		}else{
			mFab.setVisibility(View.GONE);
		}
		
        setup();
    }
    
    public void refresh(){
    	refresh(null);
    }
    
    /**
     * Runs on the UI thread, so it can be called from any thread. When selectedContactKey matches
     * a row after the reload, the list scrolls to that row; an unknown key leaves the position
     * alone.
     */
    public void refresh(final String selectedContactKey){
    	runOnUiThread(new Runnable() {		
    		@Override
    		public void run() {
    			// The reload shows every row, so an open search is applied again below. An empty
    			// query shows all rows, and null means no search item was found.
    			contactAdapter.addAllData(getCurrentContacts());
    			contactAdapter.notifyDataSetChanged();
    			
    			if(selectedContactKey != null){
    				int contactPosition = -1;
    				ArrayList<ContactModel> contacts = contactAdapter.getContacts();
    				for(int index=0; index<contacts.size(); index++){
    					if(contacts.get(index).key.equals(selectedContactKey)){
    						contactPosition = index;
    						break;
    					}
    				}
    				
    				if(contactPosition > -1)
    					mDynamicListView.smoothScrollToPosition(contactPosition);
    			}
    			
    			String query = getSearchQuery();
    			if(query != null)
    				filterContacts(query);
    		}
    	});
    }
    
    public static void setMainActivity(MainActivity activity){
    	mainActivity = activity;
    }
    
    /**
     * In selection mode with an action button, back only leaves selection mode. Otherwise,
     * including fixed selection mode, the screen closes and the shared static state is restored.
     */
    @Override
    public void onBackPressed() {
    	if(mSelectionMode && selection.needActionButton)
    		updateSelectionMode(false);
    	else{
    		contactActivity = null;
    		NotificationUtil.fabY = originalFabY;
        	super.onBackPressed();
    	}
    }
    
    public static ContactActivity getContactActivity(){
    	return contactActivity;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	// Home closes the screen at once, even in selection mode, unlike back.
    	if(item.getItemId() == android.R.id.home){
    		NotificationUtil.fabY = originalFabY;
    		contactActivity = null;
    		finish();
    		handled = true;
    	}else{
    		String title = (String) item.getTitle();
    		// Items are told apart by their title text, not by id. A Save that returns false,
    		// which happens for every group chat save and for an empty one, leaves selection mode
    		// on.
    		if(title.equals("Save") && saveSelectedContacts())
    			updateSelectionMode(false);
    		else if(title.equals("Cancel"))
    			updateSelectionMode(false);
    		
    		handled = super.onOptionsItemSelected(item);
    	}
    	
    	return handled;
    }
    
	/**
	 * Returns true when the caller may leave selection mode. Favorites are saved at once; a group
	 * chat only opens a confirmation and always returns false.
	 */
	private boolean saveSelectedContacts(){    	
    	final ProfileModel profile = ProfileUtil.getProfile(this);
    	// Every row, also those a search hides.
    	ArrayList<ContactModel> contacts = mCurrentContacts;
    	
    	if(selection.type == ContactSelectionType.Favorite){
    		ArrayList<String> favorites = new ArrayList<String>();    	
	    	for(ContactModel contact:contacts){
	    		if(contact.selected){
	    			favorites.add(contact.key);
	    		}
	    	}
	    	
	    	// The new favorites also become mOnlyContacts, so leaving selection mode rebuilds the
	    	// list to show just them. Ticking a and c shows only a and c afterwards.
	    	profile.favorites = favorites;
	    	mOnlyContacts = favorites;
	    	
	    	// The profile is stored and the drawer updated before the favorites are sent through
	    	// updateFavorites, whose callback only shows a notice.
	    	ProfileUtil.updateProfileInfo(this, profile);	    	
            if(mainActivity != null)
                mainActivity.updateDrawerList(profile);

	    	ProfileUtil.updateFavorites(this, profile, new ProfileCallback() {
				
				@Override
				public void execute(ProfileModel profile) {
					NotificationUtil.notify(ContactActivity.this, 
							getString(R.string.app_fav_updated_msg));
				}
			});
    	}else if(selection.type == ContactSelectionType.GroupChat){
    		final ArrayList<ContactInfo> contactInfos = new ArrayList<ContactInfo>();    		
    		for(ContactModel contact:contacts){
    			if(contact.selected){
    				contactInfos.add(new ContactInfo(contact.name, contact.key, 
    						ContactState.Join, contact.avatar, contact.extraText, profile.key));
    			}
    		}
    		
			// Only picked rows are counted here. The owner is appended after the check, so one
			// picked contact plus the owner is enough.
			if(contactInfos.size() < 1){
				new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
          		   .setTitleText(getString(R.string.app_group_chat_dialog_title))
          		   .setContentText(getString(R.string.app_group_chat_failed_msg))
                   .setConfirmText(getString(R.string.app_dialog_ok))
                   .setConfirmClickListener(new OnSweetClickListener() {
                	   @Override
                       public void onClick(SweetAlertDialog sweetAlertDialog) {
                           sweetAlertDialog.dismissWithAnimation();
                       }
                   }).show();
				return false;
			}else{
				// The owner joins as a member in the same Join state, with the owner's info as its
				// extra text.
				contactInfos.add(new ContactInfo(profile.name, profile.key, 
						ContactState.Join, profile.avatar, profile.info, profile.key));				
			}
			
			final String groupName = (String) getSupportActionBar().getTitle();
			final ContactActivity activity = this;
            new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
     		   .setTitleText(getString(R.string.app_group_chat_dialog_title))
     		   .setContentText(StringHelper.format(getString(R.string.app_group_chat_dialog_message), groupName))
     		   .setCancelText(getString(R.string.app_dialog_no))
     		   .setConfirmText(getString(R.string.app_dialog_yes))
               .showCancelButton(true)
                   .setConfirmClickListener(new OnSweetClickListener() {
                       @Override
                       public void onClick(SweetAlertDialog sweetAlertDialog) {
                           // On yes, the screen is closed first and the group is built and stored
                           // afterwards.
                           sweetAlertDialog.cancel();
                           
                           // The activity finishes before the group is stored, as on back. The
                           // steps below keep using the activity reference as their Context.
                           contactActivity = null;
                           NotificationUtil.fabY = originalFabY;
                           ContactActivity.this.finish();

                           final String uriAvatar = "assets://img/ic_launcher.png";
                           
                           final ContactModel groupChat = new ContactModel();
                           groupChat.name = groupName;
                           // The key is the owner's key followed by a random UUID string, so two
                           // groups with the same name still get different keys.
                           groupChat.key = profile.key + UUID.randomUUID().toString();
                           groupChat.avatar = uriAvatar;
                           groupChat.added = true;
                           groupChat.pending = false;
                           groupChat.contacts = contactInfos;
                           groupChat.ownerKey = profile.key;
                           groupChat.ownerName = profile.name;
                           groupChat.createDate = new Date();
                           groupChat.rightExtraText = "";
                           groupChat.extraText = "";
                           groupChat.isgroupchat = true;                           
                           
                           // The group is stored as a group chat, then as a conversation that is
                           // saved and refreshed, before the chat is started through PSBUtil.
                           GroupChatModel.addOrUpdate(activity, groupChat);

                           if(mainActivity != null)
                           	    mainActivity.updateGroupChatCount();
                           
                           ConversationModel.addOrUpdate(activity, groupChat);
                           ConversationModel.save(activity);	                          
                           ConversationModel.refresh();
                           
                           // Once PSBUtil calls back, every member's state goes from Join to None,
                           // both stores are written again and the chat opens.
                           PSBUtil.startGroupChat(activity, groupChat, 
                        		   new PSBCallback<Object>() {

										@Override
										public void execute(Object value) {
											for(ContactInfo ci:contactInfos)
		    									   ci.state = ContactState.None;
		    							   
		    							   groupChat.contacts = contactInfos;
		    							   
		    							   GroupChatModel.addOrUpdate(activity, groupChat);
		    							   ConversationModel.addOrUpdate(activity, groupChat);
		    		                       ConversationModel.save(activity);
		    		                       
		    		       				   ContactUtil.launchChat(activity, groupChat);
										}               			    	
                        		   });
                           
                       }
                   }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                  @Override
                  public void onClick(SweetAlertDialog sDialog) {
                      sDialog.dismissWithAnimation();                      	
                  }
              }).show();   
    		
			// False keeps selection mode while the dialog is open; a confirmed group closes the
			// screen anyway.
			return false;
    	}
    	
    	// Favorite, and any other type, allow the caller to leave selection mode.
    	return true;
    }
    
    /**
     * Does nothing without an action button, so a fixed selection mode cannot be switched off
     * here.
     */
    private void updateSelectionMode(boolean enable){
    	if(selection.needActionButton){
    		mSelectionMode = enable;
    		
    		// The adapter gets the selection while picking and null otherwise.
    		contactAdapter.setSelection(enable? selection : null);
        	
    		mFab.setVisibility(enable? View.GONE: View.VISIBLE);
        	
        	if(!enable)
        		getSupportActionBar().setTitle(title);
        	
        	// Rebuilds the menu through onCreateOptionsMenu, which picks the selection or the
        	// contact menu from mSelectionMode. The mode is therefore set first.
        	invalidateOptionsMenu();        	
    		// Ticks live on ContactUtil's shared models, so a new selection starts with none.
    		for(ContactModel contact:ContactUtil.getContacts(this))
    			contact.selected = false;
    		// Reloads the rows, which depend on mSelectionMode: group chats are left out while
    		// members are picked.
    		updateContacts(null, true);
    	}
    }
    
    private void setup()
    {
    	contactAdapter = new ContactAdapter(this, getCurrentContacts());
        contactAdapter.setShareContentMode(shareContentMode);
        
        // Fixed selection mode is on from the start, so the adapter gets the selection now rather
        // than in updateSelectionMode.
        if(selection != null && !selection.needActionButton)
        	contactAdapter.setSelection(selection);        
        
        mDynamicListView.setAdapter(contactAdapter);
        
        // A limited list or share mode shows the spinner until updateContactReferences calls back.
        // Swipe refresh is disabled for them, and nothing here enables it again.
        if(mOnlyContacts != null || shareContentMode){
        	if(mProgress != null)
        	    mProgress.setVisibility(View.VISIBLE);
        	mSwipeRefreshLayout.setEnabled(false);
        }
        
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
        		// A swipe reloads through ContactUtil and then rebuilds the rows.
        		ContactUtil.refreshContacts(ContactActivity.this, new ContactCallback() {

					@Override
					public void execute(ArrayList<ContactModel> contacts) {
						updateContacts(contacts, true);
						mSwipeRefreshLayout.setRefreshing(false);
					}            			
            	});
            }
        });	
        
        ContactUtil.updateContactReferences(this, new ContactCallback() {	
			@Override
			public void execute(ArrayList<ContactModel> contacts) {
				// Passes false, so the rows are rebuilt only for a limited list or share mode;
				// otherwise the adapter keeps its rows and is only sorted and redrawn.
				updateContacts(contacts, false);					
				if(mProgress != null)
        	        mProgress.setVisibility(View.GONE);
			}
		});        
    } 
    
    /**
     * Reads the live text of the toolbar's search view. It returns an empty string for an empty
     * search, and null when the current menu has no search item or view.
     */
    private String getSearchQuery(){
    	Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));				
    	Menu menu = toolbar.getMenu();		
		MenuItem searchItem = menu.findItem(R.id.action_search);
		if(searchItem != null){
			SearchView searchView = (SearchView) searchItem.getActionView();			
            if(searchView != null)
               return searchView.getQuery().toString();
		}
		return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu follows mSelectionMode, so it must be rebuilt whenever that flag changes.
        inflater.inflate(mSelectionMode? R.menu.selection_main : R.menu.contact_main, 
        		menu);
        
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem cancelItem = menu.findItem(R.id.action_cancel_selection);
        // Cancel is hidden in fixed selection mode, where it could not end the mode.
        if(cancelItem != null && selection != null && !selection.needActionButton)
        	cancelItem.setVisible(false);
		
        if (searchItem != null) {
           SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
           SearchView searchView = (SearchView) searchItem.getActionView();
           
           if (searchView != null) {
               searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
               // The hint differs only for group chat selections.
               searchView.setQueryHint((selection != null && selection.type == ContactSelectionType.GroupChat)?
            		   getString(R.string.app_group_chat_search_hint_message) :
            		   getString(R.string.app_contact_search_hint));
               
               // The list is filtered on every keystroke, not only on submit.
               OnQueryTextListener textChangeListener = new OnQueryTextListener() {
                   @Override
                   public boolean onQueryTextChange(String newText) {
                	   filterContacts(newText);
                       return true;
                   }

                   @Override
                   public boolean onQueryTextSubmit(String query) {
                	   filterContacts(query);
                       return true;
                   }
               };
               
               // Opening the search hides the button in any selection; closing it shows the button
               // again only when one is used.
               searchView.setOnSearchClickListener(new View.OnClickListener() {			
            	    @Override
            	    public void onClick(View view) {
            	        //Search button clicked
            	    	if(needSelection)
            	        	mFab.setVisibility(View.GONE);            	    	
            	    }
            	});
               
               searchView.setOnCloseListener(new SearchView.OnCloseListener() {			
            	    @Override
            	    public boolean onClose() {
            	        //Close button clicked
            	    	filterContacts("");
            	        
            	    	if(needSelection && selection.needActionButton){
            	    		mFab.setVisibility(mSelectionMode? View.GONE: View.VISIBLE);
            	    	}
            	    	
            	        // Returning false lets the SearchView run its own close behaviour as well.
            	        return false;
            	    }
            	});
               
               searchView.setOnQueryTextListener(textChangeListener);
           }
       }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * The query must not be null; getSearchQuery's null result is checked before this is called.
     */
    private void filterContacts(String query){
    	ContactAdapter adapter = contactAdapter;
    	ArrayList<ContactModel> contacts = mCurrentContacts;
    	ArrayList<ContactModel> newContacts = new ArrayList<ContactModel>();
    	
    	query = query.toLowerCase();
    	
    	if(!StringHelper.isNullOrWhiteSpace(query)){
    		for(ContactModel contact:contacts){
        		// Names match case-insensitively. The phone is compared as stored against the
        		// lowercased query. Filtering always starts from the rows getCurrentContacts built
        		// last, not from the rows already shown, so ticks survive the search.
        		if((contact.name.toLowerCase()).contains(query) ||
        				(contact.phone != null && contact.phone.contains(query))){
        			newContacts.add(contact);
        		}
        	}
    	}else{
    		// An empty or blank query keeps all rows unfiltered.
    		newContacts = contacts;
    	}
    	
    	adapter.addAllData(newContacts);
    	
    	// Added contacts first
    	Collections.sort(adapter.getContacts(), new Comparator<ContactModel>(){ 
             // The parameter names are swapped, so compare(a, b) is
             // Boolean(b.added).compareTo(a.added). When a is added and b is not, false compared
             // with true gives -1 and a comes first. Collections.sort is stable, so each group
             // keeps its order.
             public int compare(ContactModel rhs, ContactModel lhs) {
                 return Boolean.valueOf(lhs.added).compareTo(rhs.added);
             }
        }); 
    	
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Rows are rebuilt when asked to or when the list is limited or in share mode. In every case
     * they are then sorted, redrawn and given a fresh click handler.
     */
    private void updateContacts(ArrayList<ContactModel> updatedContacts, boolean updateList){
    	ContactAdapter adapter = contactAdapter;
    	
		if(updateList || mOnlyContacts != null || shareContentMode)
			adapter.addAllData(getCurrentContacts());
		
		// Added contacts first
		Collections.sort(adapter.getContacts(), new Comparator<ContactModel>(){  
             // Same ordering as in filterContacts: added rows first, each group in its previous
             // order.
             public int compare(ContactModel rhs, ContactModel lhs) {
                 return Boolean.valueOf(lhs.added).compareTo(rhs.added);
             }
        }); 		
		adapter.notifyDataSetChanged();
		
		ContactUtil.setContactClickEvent(this, mDynamicListView, new ContactClickCallback() {
			
			@Override
			public void execute(ContactModel contact) {
		    	Context context = ContactActivity.this;
		    	ProfileModel profile = ProfileUtil.getProfile(context);
		    	            	
		    	// A contact with no conversation yet takes the profile's realtime setting; one
		    	// that already has a conversation keeps its own.
		    	if(!ConversationModel.existsByKey(context, contact.key)){
		    		contact.realtime = profile.realtime;
		    	}
			}
		});
    }
    
    /**
     * Builds the list from scratch on each call and depends on mSelectionMode and mOnlyContacts,
     * so callers must change those before reloading. Blocked keys are always dropped; share mode
     * keeps only added contacts. The list is kept for the search filter and the save.
     */
    private ArrayList<ContactModel> getCurrentContacts(){
    	ArrayList<ContactModel> contacts = new ArrayList<ContactModel>();
    	ProfileModel profile = ProfileUtil.getProfile(this);

    	for(ContactModel contact:ContactUtil.getContacts(this)){
    		if(!profile.blockedContacts.contains(contact.key)){
                if(!shareContentMode || contact.added)
    			    contacts.add(contact);
            }
    	}    	
    	    	
    	// Group chats join the list only for a group chat selection, and only while browsing, so
    	// they cannot be picked as members.
    	if(selection != null && selection.type == ContactSelectionType.GroupChat){
    		for(ContactModel chat:GroupChatModel.getGroups(this)){
    			if(chat.isgroupchat && !mSelectionMode)
    			    contacts.add(chat);
    		}
    	}
    	
    	if(mOnlyContacts != null){
    		ArrayList<ContactModel> newContacts = new ArrayList<ContactModel>();
    		
    		for(ContactModel contact:contacts){    	
    			// Without a selection, only listed keys are kept, in ContactUtil's order. A key
    			// listed twice still adds its row once because of the break.
    			if(!needSelection){
		    		for(String key:mOnlyContacts){
		    			if(contact.key != null && 
		    					contact.key.equals(key)){
		    				newContacts.add(contact);
		    				break;
		    			}
		    		}    		
    			}else if(contact.key != null && (
    					   (selection != null && selection.type == ContactSelectionType.GroupChat && 
    					   contact.added) || selection == null || (selection != null && selection.type == ContactSelectionType.Favorite))){
    				// The clone takes the tick, so ticks on these rows never reach ContactUtil's
    				// shared models.
    				contact = contact.deepClone();
    				
    				boolean isSelected = false;
		    		for(String key:mOnlyContacts){
		    			if(contact.key != null && 
		    					contact.key.equals(key)){
		    				isSelected = true;
		    				break;
		    			}
		    		}
		    		
		    		// Outside selection mode only listed keys show; while picking, every candidate
		    		// shows. With keys [a] and rows a and b, browsing shows a, while picking shows
		    		// a ticked and b unticked.
		    		if(isSelected || mSelectionMode){
		    			// Listed keys start ticked, every other candidate unticked.
		    			contact.selected = isSelected;
		    			newContacts.add(contact);
		    		}
    			}
    		}
    		
    		contacts = newContacts;
    	}
    	
    	mCurrentContacts = contacts;
    	return contacts;
    }
}
