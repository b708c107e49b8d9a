/*
 * Runs the chat screen for one contact or group, which comes in as JSON in the "contact" intent
 * extra. Typed text flows through addMessage and addOrUpdateMessage into both the list adapter and
 * the ChatMessageManager. Unsent text goes out as InProgress bubbles, and committed text as
 * Completed or TextMessage bubbles. Holding the record button starts a voice note, and media,
 * stickers and camera captures are uploaded before they become messages. A static reference to the
 * live instance is set in onCreate and cleared on back, home or destroy. onPause and the exit
 * paths copy the adapter's list into the manager before committing it.
 */
package com.ralvolin.rtt;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.DismissableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvolin.rtt.adapter.ChatMessageAdapter;
import com.ralvolin.rtt.adapter.ChatStickerAdapter;
import com.ralvolin.rtt.adapter.DialogPopupAdapter;
import com.ralvolin.rtt.components.EmojiDrawer;
import com.ralvolin.rtt.font.RobotoTextView;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessage.ChatBubbleType;
import com.ralvolin.rtt.model.ChatMessage.ChatMessageType;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ChatPresence;
import com.ralvolin.rtt.model.ChatSettings;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContentFileInfo;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.DialogPopupItem;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.AeSimpleSHA1;
import com.ralvolin.rtt.util.AudioUtil;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.ColorUtil;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.DateUtil;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.NotificationUtil;
import com.ralvolin.rtt.util.PSBUtil;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.StringUtil;
import com.ralvolin.rtt.util.UriUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.miterix.psb.StringHelper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ChatActivity extends AppCompatActivity
{
    /**
     * The instance returned by getChatActivity. onCreate sets it, back and home clear it, and
     * onDestroy clears it only while it still points at this instance.
     */
    private static ChatActivity chatActivity;
    /**
     * Set from outside through setMainActivity. setKeyboardHeight reads it, so it must be set
     * before the smile button is used.
     */
    private static MainActivity mainActivity;

    /**
     * The crop output location for a new background. It is static, so getDefaultBackgroundFile
     * builds it once and every later ChatActivity reuses it.
     */
    private static Uri mNowCurrentChatBackground = null;

    /**
     * Request codes that onActivityResult switches on to route each result. They must stay
     * distinct from each other and from the crop library's own request code.
     */
    private static final int STICKER_IMPORT_CODE = 459;
    private static final int FILE_SELECT_CODE = 456;
    private static final int FILE_CROP_CODE = 457;
    private static final int FILE_UPLOAD_CODE = 458;

    private static final int CAPTURE_IMAGE_CAMERA = 460;
    private static final int CAPTURE_IMAGE_VIDEO = 461;

    private ImageView mSmileButton;
    private ImageView mAvatarImage;
    private EmojiDrawer mEmojiDrawer;
    private EditText mTextMessage;
    private TextView mLastSeenTextView;

    private LinearLayout mChatRoot;
    private LinearLayout mChatRecorder;
    private ImageView mChatRecordImage;
    private LinearLayout mChatBottom;

    private Toolbar mToolbar;
    private TextView mChatRecordTime;
    private ImageButton mAttachImageButton;
    private DynamicListView mMessageList;
    private ChatMessageAdapter mChatAdapter;
    private ChatStickerAdapter mStickerAdapter;
    private ImageView mChatBackground;
    private ContactModel mContact;
    private ProfileModel profile;

    /**
     * When true, the focus listener skips hiding the emoji drawer on focus. The listener resets it
     * to false on every focus change.
     */
    private boolean deletingEmoji = false;
    /**
     * The default real-time state, computed in onCreate as group chat or (added contact and
     * profile real-time). Turning text mode off restores the real-time menu check from this value.
     */
    private boolean realtime = true;

    private Vibrator mVibrator;

    /**
     * True while the finger is down on the record button. The one-second tick keeps counting while
     * it is true and sends the recording once it turns false.
     */
    private volatile boolean recording = false;

    private Handler mHandler;
    private Handler mRecordTimeHandler;

    /**
     * True only after the recorder was started by the delayed runnable. Setting it to false makes
     * the next tick discard the recording instead of sending it.
     */
    private volatile boolean running = false;

    /**
     * Whole seconds recorded so far, advanced once per tick. stopRecorder(boolean) discards any
     * recording whose count is still below 1.
     */
    private volatile int recordCounter = 0;
    private MediaRecorder soundRecorder = null;

    /**
     * Output path of the current recording. It is null when setting up or starting the recorder
     * failed, so nothing gets sent.
     */
    private String recordFileName = null;

    /**
     * The raw start point of a record gesture, where -1 means not yet captured. ACTION_DOWN resets
     * it, and the first ACTION_MOVE fills it in.
     */
    private float x = -1;
    private float y = -1;

    /**
     * The file the camera app was told to write to. onActivityResult reads it back for both the
     * photo and the video request codes.
     */
    private Uri capturedMediaUri;

    /**
     * Leftward distance in raw pixels that cancels a recording in progress.
     */
    private static final int RECORD_SWIPE_DISTANCE = 400;
    private FloatingActionButton mRecordButton;

    private GridView mStickerGridView;
    /**
     * True when the text box holds non-blank text. In that state the record button sends the
     * message instead of recording.
     */
    private boolean changedToSend = false;
    /**
     * Set just before the text box is changed by code. The text watcher then consumes that one
     * change without emitting an InProgress bubble.
     */
    private boolean committedMessage = false;

    /**
     * The trimmed text last sent as an InProgress bubble. Edits that trim to the same text, such
     * as an added trailing space, emit nothing new.
     */
    private String mLastText;
    private ChatMessageManager chatMessageManager;
    /**
     * Cached keyboard height. It stays 0 until setKeyboardHeight gets a positive value from
     * mainActivity, after which it is never fetched again.
     */
    private int mKeyboardHeight = 0;

    public ChatMessageAdapter getChatMessageAdapter()
    {
        return mChatAdapter;
    }

    /**
     * Sends each URI string from the "imageUris" extra as a media message, with uploaded true and
     * fromShare true. Each such message is also committed through ChatMessageUtil once its upload
     * callback runs. With a missing or empty list it does nothing. It is called from the runnable
     * posted in onCreate, after the stored messages are loaded.
     */
    private void addShareableImagesIfNeeded()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            ArrayList<String> imageUris = intent.getStringArrayListExtra("imageUris");
            if (imageUris != null && imageUris.size() > 0)
            {
                for (String imageUri : imageUris)
                {
                    Uri uri = Uri.parse(imageUri);
                    sendMediaMessage(uri, true, null, true);
                }
            }
        }
    }

    public ProfileModel getProfile()
    {
        return profile;
    }

    /**
     * Reuses an existing recorder or creates one. MediaRecorder needs source, format, encoder and
     * output file set in this order before prepare and start. Each recording goes to a new file
     * named audio + random UUID + .3gp under NowRecording/.
     */
    private void prepareRecorder()
    {
        if (soundRecorder == null)
        {
            soundRecorder = new MediaRecorder();
        }

        try
        {
            soundRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            soundRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            soundRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            File recordDir = UriUtil.getNowStorageDirectory("NowRecording/");
            String name = UUID.randomUUID().toString();
            recordFileName = recordDir.getPath() + "/audio" + name + ".3gp";
            soundRecorder.setOutputFile(recordFileName);

            try
            {
                soundRecorder.prepare();
                soundRecorder.start();
            }
            catch (Exception ex)
            {
                // If prepare or start fails, the path is dropped so that stopRecorder returns null
                // and the tick sends nothing.
                recordFileName = null;
                ex.printStackTrace();
            }
        }
        catch (Exception e)
        {
            // A recorder that can't be set up leaves no file name either, so stopRecorder
            // doesn't send an earlier recording again.
            recordFileName = null;
        }
    }

    /**
     * Returns the current recording's path, or null when no recorder exists. Errors from stop,
     * which can throw if nothing was captured, and from reset are ignored. Reset without release
     * lets prepareRecorder configure the same instance again for the next recording.
     */
    private String stopRecorder()
    {
        String result = null;
        if (soundRecorder == null)
        {
            result = null;
        }
        else
        {
            try
            {
                soundRecorder.stop();
            }
            catch (Exception e)
            {
            }

            try
            {
                soundRecorder.reset();
            }
            catch (Exception e)
            {
            }

            result = recordFileName;
        }

        return result;
    }

    /**
     * Frees the native recorder and drops the reference, so the next prepareRecorder creates a
     * fresh one. Both exit paths call it.
     */
    private void releaseRecorder()
    {
        if (soundRecorder != null)
        {
            try
            {
                soundRecorder.release();
                soundRecorder = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Puts the recorder strip back to its idle look, with the static icon, no blink, hidden and a
     * timer of 00:00.
     */
    private void resetRecordAnimation()
    {
        mChatRecordImage.setImageDrawable(getResources().getDrawable(R.drawable.record));
        mChatRecordImage.setAnimation(null);
        mChatRecorder.setVisibility(View.GONE);
        mChatRecordTime.setText("00:00");
    }

    /**
     * Stops recording and decides whether the file is kept. With forceDelete, no file, or fewer
     * than one counted second, any file on disk is deleted and null is returned. For example, a
     * release before the first tick leaves recordCounter at 0, so the file is deleted, while three
     * ticks leave 3 and the File is returned for sending.
     */
    private File stopRecorder(boolean forceDelete)
    {
        File result = null;
        String path = stopRecorder();
        if (path == null)
        {
            result = null;
        }
        else
        {
            result = new File(path);
        }

        if (recordCounter < 1 || result == null || forceDelete)
        {
            if (result != null && result.exists())
            {
                try
                {
                    result.getCanonicalFile().delete();
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                }
            }

            result = null;
        }

        return result;
    }

    /**
     * Schedules one tick a second later on mRecordTimeHandler, and the tick posts the next one
     * while recording continues. After 5 ticks recordCounter is 5 and the timer shows
     * getDurationText(5000). A tick that finds running false discards the file. A tick that finds
     * recording false resets the strip and sends the file as Audio when stopRecorder(false) keeps
     * it.
     */
    private void startRecording()
    {
        mRecordTimeHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!running)
                {
                    stopRecorder(true);
                }
                else
                {
                    if (recording)
                    {
                        recordCounter++;
                        mChatRecordTime.setText(AudioUtil.getDurationText(recordCounter * 1000));
                        startRecording();
                    }
                    else
                    {
                        resetRecordAnimation();
                        File file = stopRecorder(false);
                        if (file != null)
                        {
                            sendMediaMessage(Uri.fromFile(file), false, ChatMessageContent.ChatMessageContentType.Audio);
                        }
                    }
                }
            }
        }, 1000);
    }

    public static void setMainActivity(MainActivity activity)
    {
        mainActivity = activity;
    }

    public static MainActivity getMainActivity()
    {
        return mainActivity;
    }

    public ChatMessageManager getChatMessageManager()
    {
        return chatMessageManager;
    }

    /**
     * Replaces the contact and, if asked, rebuilds the toolbar header. Both steps run through
     * runOnUiThread, so a call made off the UI thread takes effect later rather than immediately.
     */
    public void setContact(final ContactModel contact, final boolean refreshHeader)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mContact = contact;
                if (refreshHeader)
                {
                    setHeaderInfo();
                }
            }
        });
    }

    public void setContact(final ContactModel contact)
    {
        setContact(contact, false);
    }

    public ContactModel getContact()
    {
        return mContact;
    }

    public DynamicListView getMessageList()
    {
        return mMessageList;
    }

    /**
     * Wires the emoji drawer to the text box and the smile button to the drawer. It needs
     * mTextMessage, which setupMessages assigns, so it must run after setupMessages.
     */
    private void setupEmoticons()
    {
        mEmojiDrawer = (EmojiDrawer) findViewById(R.id.emoji_drawer);
        mEmojiDrawer.setOnEmojiBackSpaceClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A synthetic DEL key-down sent to the text box deletes the character before the
                // cursor, just as the soft keyboard's backspace would.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                mTextMessage.dispatchKeyEvent(event);
            }
        });

        mEmojiDrawer.setComposeEditText(mTextMessage);
        mEmojiDrawer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        mSmileButton = (ImageView) findViewById(R.id.smile_button);
        mSmileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Blocked contacts get no emoji drawer. Otherwise the keyboard is hidden first,
                // and the toggle is delayed 100 ms so it runs after the hide request.
                if (!profile.blockedContacts.contains(mContact.key))
                {
                    setKeyboardHeight();
                    hideKeyboard();

                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            toggleEmoticons();
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Fetches the keyboard height from mainActivity only while no positive height is cached, and
     * gives the drawer half of it. For example, 800 px gives a 400 px drawer.
     */
    private void setKeyboardHeight()
    {
        if (mKeyboardHeight <= 0)
        {
            mKeyboardHeight = mainActivity.getKeyboardHeight();
            mEmojiDrawer.setKeyboardHeight(mKeyboardHeight / 2);
        }
    }

    /**
     * Closes both the emoji drawer and the soft keyboard. List taps, back and onBackPressed use
     * this.
     */
    private void resetEmoticonKeyboard()
    {
        resetEmoticons();
        hideKeyboard();
    }

    /**
     * Ends the finger-down state. A tick that is already running sees recording false and stops
     * and sends on its next run, unless running was cleared too.
     */
    private void cancelRecording()
    {
        recording = false;
        resetRecordAnimation();
    }

    /**
     * Sets up the message list, the text box and listeners on mRecordButton and
     * mAttachImageButton. onCreate must assign those buttons before calling this.
     */
    private void setupMessages()
    {
        mTextMessage = (EditText) findViewById(R.id.text_message);

        mMessageList = (DynamicListView) findViewById(R.id.message_list);
        mMessageList.setClickable(true);
        mMessageList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                resetEmoticonKeyboard();
            }
        });

        mRecordButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean result = true;
                // In send state, every touch event calls commitMessage. Only the first event of a
                // gesture finds text, because commitMessage clears the box, so later events send
                // nothing.
                if (changedToSend)
                {
                    commitMessage();
                    running = false;
                }
                else if (!isTextMode() && !profile.blockedContacts.contains(mContact.key))
                {
                    Animation animation = null;
                    switch (event.getAction())
                    {
                        // A new press resets the counter and clears running, so a tick left over
                        // from an earlier gesture discards its file. It then shows the strip,
                        // vibrates for 100 ms and slides the strip in.
                        case MotionEvent.ACTION_DOWN:
                            resetRecordAnimation();
                            recordCounter = 0;
                            running = false;

                            x = -1;
                            y = -1;

                            mChatRecorder.setVisibility(View.VISIBLE);

                            mVibrator.vibrate(100);

                            recording = true;
                            animation = AnimationUtils.loadAnimation(ChatActivity.this, R.anim.slide_left);
                            break;
                        // Lifting or cancelling ends the press. The strip slides out only if
                        // recording had actually started.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            cancelRecording();
                            if (running)
                            {
                                animation = AnimationUtils.loadAnimation(ChatActivity.this, R.anim.slide_right);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float tx = event.getRawX();
                            float ty = event.getRawX();
                            if (x == -1)
                            {
                                x = tx;
                                y = ty;
                            }

                            // A positive diffX means the finger moved left. For example, a start x
                            // of 900 and a current x of 450 gives 450, which is at least 400 and
                            // cancels, and the cleared running flag makes the next tick delete the
                            // file.
                            float diffX = x - tx;
                            float diffY = y - ty;

                            // swiping far enough to the left cancels the recording
                            if (diffX >= RECORD_SWIPE_DISTANCE)
                            {
                                running = false;
                                cancelRecording();
                            }
                            break;
                    }

                    if (animation != null)
                    {
                        animation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // Only the slide-in can find recording still true, because the
                                // slide-out follows cancelRecording. Recording starts 2 seconds
                                // after the slide-in ends, which is when running becomes true and
                                // the tick loop begins.
                                if (recording)
                                {
                                    recordCounter = 0;
                                    running = false;

                                    mHandler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            mChatRecordImage.setImageDrawable(getResources().getDrawable(R.drawable.recording));
                                            mChatRecordImage.startAnimation(AnimationUtils.loadAnimation(ChatActivity.this, R.anim.alpha_blink));

                                            running = true;
                                            prepareRecorder();
                                            startRecording();
                                        }
                                    }, 2000);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            }
                        });

                        mChatRecorder.startAnimation(animation);
                    }

                    // Returning false in record mode leaves the touch for the button's own
                    // handling. Send mode and blocked or text mode return true.
                    result = false;
                }
                else
                {
                    running = false;
                }

                return result;
            }
        });

        mAttachImageButton.setClickable(true);
        mAttachImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The attach dialog opens only outside text mode and for unblocked contacts. The
                // item order here fixes the positions 0 to 3 that the click handler maps to file,
                // sticker, photo and video.
                if (!isTextMode() && !profile.blockedContacts.contains(mContact.key))
                {
                    Context context = ChatActivity.this;
                    ArrayList<DialogPopupItem> items = new ArrayList<DialogPopupItem>();
                    items.add(new DialogPopupItem(getString(R.string.app_chat_attach_content_send_file), "fa-file", "#F44336"));
                    items.add(new DialogPopupItem(getString(R.string.app_chat_attach_content_send_sticker), "fa-rocket", "#03A9F4"));
                    items.add(new DialogPopupItem(getString(R.string.app_chat_attach_camera), "fa-camera", "#4CAF50"));
                    items.add(new DialogPopupItem(getString(R.string.app_chat_attach_video), "fa-video-camera", "#FF5722"));

                    DialogPlus dialog = DialogPlus.newDialog(context)
                        .setAdapter(new DialogPopupAdapter(ChatActivity.this, items))
                        .setCancelable(true)
                        .setOnItemClickListener(new OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(DialogPlus dialog, Object item, View view, int position)
                            {
                                // Position 0 is a file upload, 1 the sticker picker, 2 a camera
                                // photo saved as .jpg, and any other position a video saved as
                                // .3gp.
                                if (position == 0)
                                {
                                    chooseFiles(getString(R.string.app_chat_select_file_to_upload_message), FILE_UPLOAD_CODE, "*/*");
                                }
                                else if (position == 1)
                                {
                                    loadStickers();
                                }
                                else if (position == 2)
                                {
                                    captureMediaByType(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", CAPTURE_IMAGE_CAMERA);
                                }
                                else
                                {
                                    captureMediaByType(MediaStore.ACTION_VIDEO_CAPTURE, ".3gp", CAPTURE_IMAGE_VIDEO);
                                }

                                dialog.dismiss();
                            }
                        })
                        .setContentHolder(new GridHolder(4))
                        .setGravity(Gravity.TOP)
                        .create();

                    dialog.show();
                }
            }
        });

        mMessageList.setOnTouchListener(new View.OnTouchListener()
        {
            private float y = 0f;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        y = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A vertical move under 10 px between down and up counts as a tap and
                        // closes the drawer and keyboard. Returning false still lets the list
                        // scroll.
                        float cy = event.getY();
                        // a tap (not a scroll) closes the emoticons and keyboard
                        if (Math.abs(cy - y) < 10)
                        {
                            resetEmoticonKeyboard();
                        }
                        break;
                }

                return false;
            }
        });

        mTextMessage.setClickable(true);
        mTextMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetEmoticons();
            }
        });

        mTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus && !deletingEmoji)
                {
                    resetEmoticons();
                }

                deletingEmoji = false;
            }
        });

        mTextMessage.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean result = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // Back from the text box first closes an open emoji drawer and consumes the
                    // key. Otherwise it goes through onBackPressed and its teardown.
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        if (mEmojiDrawer.isOpen())
                        {
                            resetEmoticonKeyboard();
                            result = true;
                        }
                        else
                        {
                            onBackPressed();
                        }
                    }
                }

                return result;
            }
        });

        mTextMessage.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The send state changes only on a transition between blank and non-blank trimmed
                // text, which avoids resetting the icon on every keystroke.
                String realText = s.toString().trim();
                if (realText.length() > 0)
                {
                    if (!changedToSend)
                    {
                        changeSendState(true);
                    }
                }
                else
                {
                    if (changedToSend)
                    {
                        changeSendState(false);
                    }
                }

                // A change made by code (commit, edit or block clear) is consumed here once. Any
                // other change sends the untrimmed text as an InProgress bubble when its trimmed
                // form differs from mLastText.
                if (committedMessage)
                {
                    committedMessage = false;
                }
                else
                {
                    if (mLastText == null || !realText.equals(mLastText))
                    {
                        addMessage(s.toString(), ChatBubbleType.InProgress);
                        mLastText = realText;
                    }
                }
            }
        });

        mChatAdapter = new ChatMessageAdapter(this, R.layout.activity_chat_bubble);
        mMessageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mMessageList.setAdapter(mChatAdapter);

        // Every data change scrolls to the newest item, alongside the transcript mode set above.
        mChatAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                mMessageList.setSelection(mChatAdapter.getCount() - 1);
            }
        });

        mMessageList.enableSwipeToDismiss(new OnDismissCallback()
        {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions)
            {
                // Positions come in descending order, so each removal leaves the lower positions
                // still to be removed unchanged. A failure on one position is skipped and the loop
                // carries on.
                for (int position : reverseSortedPositions)
                {
                    try
                    {
                        ChatMessage message = mChatAdapter.getItem(position);
                        chatMessageManager.remove(message);
                        mChatAdapter.remove(position);
                    }
                    catch (Exception exp)
                    {
                    }
                }
            }
        });

        mMessageList.setDismissableManager(new DismissableManager()
        {
            @Override
            public boolean isDismissable(final long itemId, final int position)
            {
                // A bubble still being typed can't be swiped away. Only Completed and other final
                // types are dismissable.
                ChatMessage message = mChatAdapter.getItem(position);
                return message.bubbleType != ChatBubbleType.InProgress;
            }
        });

        ChatActivity.this.registerForContextMenu(mMessageList);
        this.registerForContextMenu(mAttachImageButton);
    }

    /**
     * Launches the camera app for a photo or video only when the device has a camera and some app
     * handles the intent. The output goes to Camera/<UUID without dashes><ext>. Its Uri is kept in
     * capturedMediaUri before launch so onActivityResult can find the file. Any exception leaves
     * nothing launched.
     */
    private void captureMediaByType(String intentType, String ext, int requestCode)
    {
        try
        {
            PackageManager pkg = getPackageManager();
            if (pkg.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            {
                Intent intent = new Intent(intentType);
                if (intent.resolveActivity(pkg) != null)
                {
                    File dir = UriUtil.getNowStorageDirectory("Camera");
                    String filename = UUID.randomUUID().toString().replace("-", "");
                    String path = dir + "/" + filename + ext;
                    capturedMediaUri = Uri.fromFile(new File(path));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedMediaUri);
                    startActivityForResult(intent, requestCode);
                }
            }
        }
        catch (Exception exp)
        {
        }
    }

    /**
     * Switches the record button between mic and send. The send icon is a send arrow in
     * non-real-time mode and a chat bubble in real-time mode. From Lollipop on, the drawable comes
     * from Context.getDrawable, and on older platforms from Resources.getDrawable.
     */
    private void changeSendState(boolean state)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (state)
            {
                mRecordButton.setIconDrawable(getDrawable(!isRealtime() ? R.drawable.ic_send_white_24dp : R.drawable.ic_chat_bubble_white_24dp));
            }
            else
            {
                mRecordButton.setIconDrawable(getDrawable(R.drawable.ic_mic_white_24dp));
            }
        }
        else
        {
            if (state)
            {
                mRecordButton.setIconDrawable(getResources().getDrawable(!isRealtime() ? R.drawable.ic_send_white_24dp : R.drawable.ic_chat_bubble_white_24dp));
            }
            else
            {
                mRecordButton.setIconDrawable(getResources().getDrawable(R.drawable.ic_mic_white_24dp));
            }
        }

        changedToSend = state;
        if (changedToSend)
        {
            mRecordButton.setEnabled(true);
        }
        else
        {
            // Leaving send state restores a transparent disabled color. In text mode there is
            // nothing to record, so the button is disabled and greyed.
            mRecordButton.setColorDisabled(Color.TRANSPARENT);
            if (isTextMode())
            {
                mRecordButton.setEnabled(false);
                mRecordButton.setColorDisabled(Color.parseColor("#EEEEEE"));
            }
        }

        // While text is present the bottom bar wraps its content so multi-line text can grow.
        // Otherwise it is 50 dp, for example 100 px at density 2.0.
        ViewGroup.LayoutParams params = mChatBottom.getLayoutParams();
        if (state)
        {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            float dp = 50f;
            params.height = (int) (dp * getResources().getDisplayMetrics().density);
        }

        mChatBottom.setLayoutParams(params);
    }

    /**
     * Sends the box's text as a final bubble when it isn't blank. The bubble is a TextMessage in
     * text mode and Completed otherwise. committedMessage is set before the box is cleared so the
     * watcher skips that change. Returns whether anything was sent.
     */
    private boolean commitMessage()
    {
        boolean result = false;
        String text = mTextMessage.getText().toString();
        if (!StringUtil.isNullOrWhiteSpace(text))
        {
            result = true;

            committedMessage = true;
            addMessage(mTextMessage.getText().toString(), isTextMode() ? ChatBubbleType.TextMessage : ChatBubbleType.Completed);
            mTextMessage.setText("");
            changeSendState(false);
        }

        return result;
    }

    /**
     * Lists the sticker directory and keeps every non-empty regular file whose name ends in .gif,
     * logging entries whose canonical path can't be resolved.
     */
    private ArrayList<Uri> getCurrentStickers()
    {
        ArrayList<Uri> stickers = new ArrayList<Uri>();
        File root = UriUtil.getNowStickersDirectory();
        File[] paths = root.listFiles();

        for (File file : paths)
        {
            try
            {
                if (file.isFile() && file.exists() && file.getCanonicalFile().exists() &&
                    file.length() > 0 && file.getName().endsWith(".gif"))
                {
                    stickers.add(Uri.fromFile(file));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return stickers;
    }

    /**
     * Rebuilds the sticker grid after an import. It does nothing until loadStickers has created
     * the grid and its adapter.
     */
    private void refreshStickerList()
    {
        if (mStickerGridView != null && mStickerAdapter != null)
        {
            ArrayList<Uri> stickers = getCurrentStickers();
            mStickerAdapter = new ChatStickerAdapter(this, stickers);
            mStickerGridView.setAdapter(mStickerAdapter);
        }
    }

    /**
     * Shows the sticker picker, adding an empty-list note to the title when no stickers exist.
     * autoDismiss is off, so the import button leaves the dialog open for refreshStickerList.
     * Cancel and a sticker pick dismiss it explicitly, and a pick sends the file as a Sticker
     * message that is not marked uploaded.
     */
    private void loadStickers()
    {
        final ArrayList<Uri> stickers = getCurrentStickers();
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
            .title(getString(R.string.app_chat_stickers_title) + (stickers.size() < 1 ? getString(R.string.app_chat_sticker_empty) : ""))
            .iconRes(R.drawable.ic_face_grey600_24dp)
            .customView(R.layout.activity_chat_sticker_grid, false)
            .negativeText(R.string.app_dialog_cancel)
            .neutralText(getString(R.string.app_chat_sticker_import_text))
            .autoDismiss(false)
            .callback(new MaterialDialog.ButtonCallback()
            {
                @Override
                public void onNegative(MaterialDialog dialog)
                {
                    dialog.dismiss();
                }

                @Override
                public void onNeutral(MaterialDialog dialog)
                {
                    chooseFiles(getString(R.string.app_chat_select_stickers_import_text), STICKER_IMPORT_CODE, "image/gif");
                }
            })
            .build();

        View customView = dialog.getCustomView();
        final View view = dialog.getView();

        mStickerGridView = (GridView) customView.findViewById(R.id.chat_sticker_grid);
        mStickerAdapter = new ChatStickerAdapter(this, stickers);
        mStickerGridView.setAdapter(mStickerAdapter);
        mStickerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                Uri stickerUri = (Uri) mStickerAdapter.getItem(position);
                sendMediaMessage(stickerUri, false, ChatMessageContent.ChatMessageContentType.Sticker);

                dialog.dismiss();
            }
        });

        // The dialog's view is stretched to fill the screen, which gives the grid more rows.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);

        dialog.show();
    }

    /**
     * Announces presence, loads the stored messages and adds them to the adapter. When any exist,
     * the last one sets the contact's conversation preview through setContactContext with
     * loading=true, which keeps its sender name and phones.
     */
    private void loadMessages()
    {
        sendPresense(true);

        ArrayList<ChatMessage> messages = chatMessageManager.loadMessages();
        int messageSize = messages.size();

        if (messageSize > 0)
        {
            ChatMessage lastMessage = messages.get(messageSize - 1);
            setContactContext(lastMessage, true);
            ConversationModel.addOrUpdate(this, mContact);
        }

        mChatAdapter.addAll(messages);
    }

    /**
     * Opens a system chooser for content of the given MIME type, with multiple selection allowed.
     * The picks return to onActivityResult under the given code and are read with getUploadUris.
     * When no app can handle the request, the error is only logged.
     */
    public void chooseFiles(String message, int code, String contentType)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(contentType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        try
        {
            startActivityForResult(Intent.createChooser(intent, message), code);
        }
        catch (ActivityNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a message from the user with the given bubble type. It counts as completed for
     * Completed and TextMessage bubbles and as SMS only for TextMessage, then goes through
     * addOrUpdateMessage. It always returns true.
     */
    private boolean addMessage(String message, ChatBubbleType type)
    {
        ChatMessage chatMessage = new ChatMessage(message, false, type, type != ChatBubbleType.InProgress);
        chatMessage.completed = type == ChatBubbleType.Completed || type == ChatBubbleType.TextMessage;
        chatMessage.isSMS = type == ChatBubbleType.TextMessage;
        addOrUpdateMessage(chatMessage);

        return true;
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        // A new intent delivered to this running instance is passed to
        // ChatMessageUtil.loadChatMessage.
        ChatMessageUtil.loadChatMessage(this, newIntent);
    }

    /**
     * Stamps the outgoing context on the message, puts it in the adapter and stores it in the
     * manager. The conversation list is only updated in real-time mode or for text messages, so
     * typing in non-real-time mode doesn't change the preview.
     */
    public void addOrUpdateMessage(ChatMessage chatMessage)
    {
        ChatBubbleType type = chatMessage.bubbleType;
        setContactContext(chatMessage);
        mChatAdapter.add(chatMessage);

        if (isRealtime() || type == ChatBubbleType.TextMessage)
        {
            ConversationModel.addOrUpdate(this, mContact);
        }

        chatMessageManager.add(chatMessage);
    }

    /**
     * Like addOrUpdateMessage, but only the contact preview is updated. The message's name and
     * phones are left as received.
     */
    public void updateReceivedMessage(ChatMessage chatMessage)
    {
        ChatBubbleType type = chatMessage.bubbleType;

        chatMessage.modifyContact(mContact);
        mChatAdapter.add(chatMessage);

        if (isRealtime() || type == ChatBubbleType.TextMessage)
        {
            ConversationModel.addOrUpdate(this, mContact);
        }

        chatMessageManager.add(chatMessage);
    }

    /**
     * Copies the contact's preview fields and member keys onto the message. In a group chat, the
     * target is the user's own key and the source is the group key. One-to-one messages get target
     * contact and source user, but only when new, because loaded messages keep their stored
     * phones.
     */
    private void setContactContext(ChatMessage chatMessage, boolean loading)
    {
        chatMessage.modifyContact(mContact);
        // Loaded messages keep their sender's name; new ones take the profile's name.
        chatMessage.name = loading ? chatMessage.name : profile.name;
        chatMessage.contactKeys = mContact.contacts;

        if (chatMessage.isGroupChat())
        {
            chatMessage.targetPhone = profile.key;
            chatMessage.sourcePhone = mContact.key;
        }
        else
        {
            if (!loading)
            {
                chatMessage.targetPhone = mContact.key;
                chatMessage.sourcePhone = profile.key;
            }
        }
    }

    private void setContactContext(ChatMessage chatMessage)
    {
        setContactContext(chatMessage, false);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open emoji drawer and stays on the screen. Otherwise it runs the
        // same teardown as the home button. The adapter's list is copied into the manager before
        // commit(true), so the commit sees the latest messages.
        if (mEmojiDrawer.isOpen())
        {
            resetEmoticonKeyboard();
        }
        else
        {
            sendPresense(false);

            chatActivity = null;
            changeState();
            AudioUtil.release();
            releaseRecorder();
            ConversationModel.refresh();
            updateMessageManager();
            chatMessageManager.commit(true);

            super.onBackPressed();
        }
    }

    private void changeState()
    {
        changeState(false);
    }

    /**
     * Always clears extraImage. A pause stops there. When leaving, the preview is corrected for an
     * unsent draft. A contact with a createDate is then written to the conversation list, and a
     * group chat is also written to the group list. With no messages left, the preview is emptied
     * first.
     */
    private void changeState(boolean pause)
    {
        mContact.extraImage = -1;
        if (!pause)
        {
            // text still in the box: the conversation preview leaves out the unsent draft
            if (!isRealtime() && !StringHelper.isNullOrWhiteSpace(mTextMessage.getText().toString()))
            {
                // In non-realtime mode with text still in the box, the user's newest text message
                // is the unsent draft, so the preview is the last message but it. If the draft is
                // the only message, the preview is cleared instead.
                ArrayList<ChatMessage> messages = mChatAdapter.getMessages();
                messages.remove(mChatAdapter.getLastUserMessage(ChatMessageType.Message));
                int size = messages.size();
                if (size > 0)
                {
                    ChatMessage lastMsg = messages.get(size - 1);
                    lastMsg.modifyContact(mContact);
                }
                else
                {
                    setToEmptyMessage();
                }
            }

            if (mContact.createDate != null)
            {
                ArrayList<ChatMessage> messages = mChatAdapter.getMessages();
                if (messages.size() < 1)
                {
                    setToEmptyMessage();
                }

                ConversationModel.addOrUpdate(this, mContact);
                if (mContact.isgroupchat)
                {
                    GroupChatModel.addOrUpdate(this, mContact);
                }
            }
        }
    }

    /**
     * Empties the preview text and type and stamps the current time, so the conversation still
     * sorts by a date.
     */
    private void setToEmptyMessage()
    {
        mContact.extraText = "";
        mContact.createDate = new Date();
        mContact.contentType = null;
    }

    /**
     * Saves the conversation list, copies the adapter's list into the manager and commits it with
     * false, then announces that the user left. onResume announces presence again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        changeState(true);
        ConversationModel.save(this);
        updateMessageManager();
        chatMessageManager.commit(false);

        sendPresense(false);
    }

    /**
     * Applies only to added, non-group contacts and only when the profile shares last-seen. It
     * sends presence from every profile key to the contact key and to each phone. For example, 2
     * profile keys and 1 phone give 4 sends.
     */
    private void sendPresense(boolean active)
    {
        if (mContact.added && !mContact.isgroupchat && profile.showLastSeen)
        {
            ArrayList<String> profileKeys = profile.getProfileKeys();
            for (String key : profileKeys)
            {
                PSBUtil.sendPresence(active, key, mContact.key);
                if (mContact.phones != null)
                {
                    for (String phone : mContact.phones)
                    {
                        PSBUtil.sendPresence(active, key, phone);
                    }
                }
            }
        }
    }

    /**
     * Once the toolbar menu exists, real-time mode means an added contact with the menu item
     * checked. Before the menu is built, findItem gives null and the stored mContact.realtime
     * decides.
     */
    public boolean isRealtime()
    {
        MenuItem realTimeMenu = mToolbar.getMenu().findItem(R.id.action_chat_real_time_mode);
        return (mContact.added && realTimeMenu != null && realTimeMenu.isChecked()) ||
            (mContact.realtime && realTimeMenu == null);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        sendPresense(true);
        NotificationUtil.removeNotification(this, mContact.key);

        // Text still in the box on resume means the user's newest message is an unsent draft, so
        // it is set back to InProgress.
        String text = mTextMessage.getText().toString();
        if (!StringHelper.isNullOrWhiteSpace(text))
        {
            ChatMessage message = mChatAdapter.getLastUserMessage(ChatMessageType.Message);
            if (message != null)
            {
                message.bubbleType = ChatBubbleType.InProgress;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // The static reference is cleared only if it still points at this instance, so a newer
        // ChatActivity stays registered.
        super.onDestroy();
        if (chatActivity == this)
        {
            chatActivity = null;
        }
    }

    private void sendMediaMessage(Uri uri)
    {
        sendMediaMessage(uri, true, null);
    }

    private void sendMediaMessage(final Uri uri,
                                  final boolean uploaded,
                                  final ChatMessageContent.ChatMessageContentType contentType,
                                  final boolean fromShare)
    {
        if (!isTextMode())
        {
            final ChatMessage msg = new ChatMessage(null, false, ChatBubbleType.Completed);
            final ChatMessageContent content = new ChatMessageContent();
            String uriString = uri.toString();

            ContentFileInfo fileInfo = ContentFileInfo.getFileInfo(this, uri);
            String fileName = fileInfo.filename;
            Long fileSize = fileInfo.fileSize;

            content.contentType = contentType == null ? ChatMessageContent.getContentType(this, uri) : contentType;
            content.ext = UriUtil.getContentExtension(this, uri);
            content.downloaded = false;
            content.uploaded = uploaded;
            content.localUri = uriString;
            content.uri = uriString;
            content.name = fileName;
            content.size = fileSize;

            msg.contents.add(content);
            String id = mContact.key + content.uri.replace(":", "").replace("/", "").replace("\\", "");
            id = AeSimpleSHA1.SHA1(id);
            msg.pending = true;

            mChatAdapter.add(msg);
            ChatMessageUtil.uploadContent(this, uri, id, "media", new HttpUtil.FileUploadCallback()
            {
                @Override
                public void execute(String output)
                {
                    msg.pending = false;
                    content.uri = output;

                    addOrUpdateMessage(msg);
                    if (fromShare)
                    {
                        ChatMessageUtil.commit(ChatActivity.this, msg, mContact);
                    }
                }
            });
        }
    }

    private void sendMediaMessage(final Uri uri, final boolean uploaded, final ChatMessageContent.ChatMessageContentType contentType)
    {
        sendMediaMessage(uri, uploaded, contentType, false);
    }

    /**
     * The crop output is a fixed file, nowcurrentchatbackground.png under BackgroundPictures/, so
     * each new background overwrites the last one.
     */
    private Uri getDefaultBackgroundFile()
    {
        if (mNowCurrentChatBackground == null)
        {
            File dir = UriUtil.getNowStorageDirectory("BackgroundPictures/");
            String path = dir + "/nowcurrentchatbackground.png";
            mNowCurrentChatBackground = Uri.fromFile(new File(path));
        }

        return mNowCurrentChatBackground;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that are not RESULT_OK, such as a cancelled picker or camera, are ignored.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // A finished crop becomes the profile's background, is saved through ProfileUtil
                // and is shown at once.
                case Crop.REQUEST_CROP:
                    Uri url = Crop.getOutput(data);
                    ProfileModel profile = ProfileUtil.getProfile(this);
                    profile.profile_background = url.toString();

                    ProfileUtil.updateProfileInfo(this, profile);
                    loadChatBackground(url);
                    break;
                // A gallery pick is cropped to the screen's aspect ratio into the fixed background
                // file. For example, a 1080x1920 screen crops to 9:16, and the result comes back
                // as Crop.REQUEST_CROP.
                case FILE_SELECT_CODE:
                    Uri uri = data.getData();
                    Uri outUri = getDefaultBackgroundFile();

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    new Crop(uri).output(outUri).withAspect(metrics.widthPixels, metrics.heightPixels).start(this);

                    break;
                case FILE_UPLOAD_CODE:
                    for (Uri u : getUploadUris(data))
                    {
                        sendMediaMessage(u);
                    }
                    break;
                // Each imported file is copied into the sticker directory under a random UUID and
                // the source's extension. The grid is then rebuilt so the dialog shows the new
                // stickers.
                case STICKER_IMPORT_CODE:
                    ArrayList<Uri> uris = getUploadUris(data);
                    File stickersDir = UriUtil.getNowStickersDirectory();

                    for (Uri u : uris)
                    {
                        String ext = UriUtil.getContentExtension(this, u);
                        String name = UUID.randomUUID().toString();
                        String path = stickersDir + "/" + name + "." + ext;
                        File sticker = new File(path);
                        if (!sticker.exists())
                        {
                            try
                            {
                                // The whole imported file is read into memory before being written
                                // under a random name, so a file that can't be read opens nothing.
                                byte[] bytes = UriUtil.uriToBytes(this, u);
                                FileOutputStream fs = new FileOutputStream(sticker);
                                fs.write(bytes);
                                fs.flush();
                                fs.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    refreshStickerList();
                    break;
                // The camera writes to capturedMediaUri, set before launch. Only when that is null
                // does the result's data URI stand in.
                case CAPTURE_IMAGE_CAMERA:
                case CAPTURE_IMAGE_VIDEO:
                    if (capturedMediaUri == null)
                    {
                        capturedMediaUri = data.getData();
                    }

                    if (capturedMediaUri != null)
                    {
                        sendMediaMessage(capturedMediaUri);
                    }
                    break;
            }
        }
    }

    private ArrayList<Uri> getUploadUris(Intent data)
    {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri uploadUri = data.getData();
        // A single pick arrives in getData. Multiple picks arrive as the result's ClipData. The
        // result is empty when neither is present.
        if (uploadUri == null)
        {
            ClipData clipData = data.getClipData();

            if (clipData != null)
            {
                int count = clipData.getItemCount();
                for (int i = 0; i < count; i++)
                {
                    ClipData.Item item = clipData.getItemAt(i);
                    uploadUri = item.getUri();
                    uris.add(uploadUri);
                }
            }
        }
        else
        {
            uris.add(uploadUri);
        }

        return uris;
    }

    /**
     * Shows the given image as the chat background. With null, it uses the stored profile
     * background. The stream is decoded into a Drawable, and read errors are logged while the old
     * background stays.
     */
    private void loadChatBackground(Uri background)
    {
        Uri uri = background;
        if (uri == null)
        {
            ProfileModel profile = ProfileUtil.getProfile(this);
            uri = Uri.parse(profile.profile_background);
        }

        String uriStr = uri.toString();
        if (!StringUtil.isNullOrWhiteSpace(uriStr))
        {
            try
            {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                Drawable drawable = Drawable.createFromStream(inputStream, uri.toString());
                inputStream.close();
                mChatBackground.setImageDrawable(drawable);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    public void updateChatVisibility(ChatPresence cp)
    {
        updateChatVisibility(cp.active, cp.time);
    }

    /**
     * Only an active presence rewrites the last-seen text. The eye icon switches between visible
     * and hidden, and the visible one is tinted #63DB76. mChatVisibility must already be set by
     * setHeaderInfo.
     */
    private void updateChatVisibility(boolean active, Date activeDate)
    {
        if (active)
        {
            mLastSeenTextView.setText(getString(R.string.app_chat_last_seen_message) + " " + DateUtil.getDateText(activeDate, true));
        }

        Drawable drawable = getResources().getDrawable(active ? R.drawable.ic_visibility_white_18dp : R.drawable.ic_visibility_off_white_18dp);
        if (active)
        {
            drawable.setColorFilter(Color.parseColor("#63DB76"), PorterDuff.Mode.SRC_ATOP);
        }

        mChatVisibility.setImageDrawable(drawable);
    }

    /**
     * Assigned from the inflated header in setHeaderInfo, so it is null before the first header is
     * built.
     */
    private ImageView mChatVisibility;

    /**
     * Replaces the header avatar. No loading listener is passed, so a failed load has no group
     * fallback here.
     */
    public void updateAvatar(String avatar)
    {
        ImageUtil.displayRoundImage(mAvatarImage, avatar, null);
    }

    /**
     * Inflates a new header on each call and installs it as the toolbar's custom view, rebinding
     * the avatar, last-seen and visibility fields to the new views. The visibility icon is hidden
     * for contacts not added and for groups.
     */
    private void setHeaderInfo()
    {
        String avatar = mContact.avatar;
        String name = mContact.name;

        View header = getLayoutInflater().inflate(R.layout.activity_chat_header, null);
        mAvatarImage = (ImageView) header.findViewById(R.id.avatar_icon);

        TextView nameText = (TextView) header.findViewById(R.id.avatar_title);
        mLastSeenTextView = (TextView) header.findViewById(R.id.lastseen_message);
        mChatVisibility = (ImageView) header.findViewById(R.id.chat_visibility);

        if (!mContact.added || mContact.isgroupchat)
        {
            mChatVisibility.setVisibility(View.GONE);
        }

        nameText.setText(name);
        // Without an avatar, a round letter icon uses the name's first character and a color
        // derived from the name, so the name must be non-empty here. A failed avatar load falls
        // back to the launcher icon for groups only.
        if (StringUtil.isNullOrWhiteSpace(avatar))
        {
            TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .useFont(RobotoTextView.getRoboto(this, RobotoTextView.ROBOTO_MEDIUM))
                .endConfig()
                .buildRound(name.substring(0, 1), ColorUtil.nextColor(name));

            mAvatarImage.setImageDrawable(drawable);
        }
        else
        {
            avatar = ContactUtil.getSecuredAvatar(this, avatar);
            ImageUtil.displayRoundImage(mAvatarImage, avatar, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    if (mContact.isgroupchat)
                    {
                        ImageUtil.displayRoundImage(mAvatarImage, "assets://img/ic_launcher.png", null);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                }
            });
        }

        // The header takes the theme's actionBarSize as its height. The attribute array is
        // recycled right after the read.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        layout.height = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(header, layout);

        // Groups show their member count. Added contacts show a cached presence date when they are
        // active, and otherwise ask the server for last-seen and show it if a date comes back.
        if (mContact.isgroupchat)
        {
            mLastSeenTextView.setText(StringHelper.format("{0} {1}", mContact.contacts.size(), getString(R.string.app_chat_group_display_count_header)));
        }
        else if (mContact.added)
        {
            if (mContact.active && mContact.activeDate != null)
            {
                updateChatVisibility(mContact.active, mContact.activeDate);
            }
            else
            {
                ContactUtil.getLastSeen(this, mContact, new HttpUtil.HttpRequestCallback<Date>()
                {
                    @Override
                    public void execute(Date result)
                    {
                        if (result != null)
                        {
                            mLastSeenTextView.setText(getString(R.string.app_chat_last_seen_message) + " " + DateUtil.getDateText(result, true));
                        }
                    }
                });
            }
        }
    }

    private void showEmoticons()
    {
        mEmojiDrawer.show();
        mSmileButton.setImageResource(R.drawable.ic_keyboard_arrow_down_grey600_24dp);
    }

    private void resetEmoticons()
    {
        mEmojiDrawer.hide();
        mSmileButton.setImageResource(R.drawable.ic_tag_faces_grey600_24dp);
    }

    /**
     * When the drawer is open, it gives focus back to the text box, shows the keyboard and hides
     * the drawer. Otherwise it just opens the drawer.
     */
    private void toggleEmoticons()
    {
        if (mEmojiDrawer.isOpen())
        {
            mTextMessage.setFocusableInTouchMode(true);
            mTextMessage.requestFocus();
            showKeyboard(findViewById(R.id.text_message));
            resetEmoticons();
        }
        else
        {
            showEmoticons();
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus. With no focused view, the resulting
     * exception is logged and nothing happens.
     */
    private void hideKeyboard()
    {
        try
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Starts the background chain: gallery pick, then FILE_SELECT_CODE, crop, and
     * Crop.REQUEST_CROP.
     */
    private void changeChatBackground()
    {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, FILE_SELECT_CODE);
    }

    public static ChatActivity getChatActivity()
    {
        return chatActivity;
    }

    /**
     * Copies the adapter's current list into the manager. It runs before each commit so the
     * manager stores exactly what is shown.
     */
    private void updateMessageManager()
    {
        ArrayList<ChatMessage> messages = mChatAdapter.getMessages();
        chatMessageManager.setMessages(messages);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        // Home runs the same teardown as back, then finishes the activity.
        if (item.getItemId() == android.R.id.home)
        {
            sendPresense(false);

            chatActivity = null;

            changeState();
            AudioUtil.release();
            releaseRecorder();
            ConversationModel.refresh();
            updateMessageManager();
            chatMessageManager.commit(true);

            finish();
        }
        else
        {
            int id = item.getItemId();
            // Settings are loaded per contact key. Every non-home item saves them afterward, even
            // for items that don't change them.
            ChatSettings cs = ChatSettings.getSettings(this, mContact.key);

            if (id == R.id.action_change_chat_background)
            {
                changeChatBackground();
            }
            else if (id == R.id.action_group_setting)
            {
                Intent intent = new Intent(this, GroupDetailActivity.class);
                intent.putExtra("groupchat", HttpUtil.gson.toJson(mContact));
                startActivity(intent);
            }
            else if (id == R.id.action_chat_text_mode)
            {
                // Turning text mode on unchecks real-time and disables attach and record. Turning
                // it off restores real-time from the computed default and re-enables the buttons
                // unless the contact is blocked.
                item.setChecked(!item.isChecked());
                boolean isSMSMode = item.isChecked();

                MenuItem realTimeMenu = mToolbar.getMenu().findItem(R.id.action_chat_real_time_mode);
                if (isSMSMode)
                {
                    realTimeMenu.setChecked(false);
                    mContact.realtime = realTimeMenu.isChecked();
                    cs.realtime = mContact.realtime;

                    enableOptionButtons(false);
                }
                else
                {
                    realTimeMenu.setChecked(realtime);
                    mContact.realtime = realTimeMenu.isChecked();
                    cs.realtime = mContact.realtime;
                    enableOptionButtons(!mContact.blocked);
                }

                mContact.smsMode = isSMSMode;
                cs.smsMode = isSMSMode;
            }
            else if (id == R.id.action_chat_real_time_mode)
            {
                // Turning real-time on clears text mode when that menu item exists. The buttons
                // then follow the block state only.
                item.setChecked(!item.isChecked());
                boolean isRealTimeMode = item.isChecked();

                MenuItem textModeMenu = mToolbar.getMenu().findItem(R.id.action_chat_text_mode);
                if (isRealTimeMode && textModeMenu != null)
                {
                    textModeMenu.setChecked(false);
                    mContact.smsMode = textModeMenu.isChecked();
                    cs.smsMode = mContact.smsMode;
                }

                enableOptionButtons(!mContact.blocked);
                mContact.realtime = isRealTimeMode;
                cs.realtime = isRealTimeMode;
            }
            else if (id == R.id.action_chat_block_mode)
            {
                item.setChecked(!item.isChecked());
                boolean isBlocked = item.isChecked();

                // The profile is updated and saved before the contact's flag is set from the same
                // check state.
                updateBlockContact(isBlocked, true);
                mContact.blocked = isBlocked;
            }
            else if (id == R.id.action_chat_mute)
            {
                item.setChecked(!item.isChecked());
                boolean isMuted = item.isChecked();

                mContact.mute = isMuted;
                cs.mute = isMuted;
            }
            else if (id == R.id.action_chat_shared_media)
            {
                Intent intent = new Intent(this, SharedMediaActivity.class);
                intent.putExtra("contact", HttpUtil.gson.toJson(mContact));
                startActivity(intent);
            }

            // The settings are written under the contact key and under every phone of the contact,
            // so a lookup by any of them finds the same values.
            ArrayList<String> keys = new ArrayList<String>();
            keys.add(mContact.key);
            if (mContact.phones != null)
            {
                for (String key : mContact.phones)
                {
                    keys.add(key);
                }
            }

            ChatSettings.updateSettings(this, cs, keys);
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void updateBlockContact(boolean blocked)
    {
        updateBlockContact(blocked, false);
    }

    /**
     * Adds or removes the contact key in the profile's blocked set. With updateProfile, it also
     * saves the profile, stores the set in default preferences and pushes the profile through
     * ProfileUtil. onCreate calls it without saving, because the state there came from the
     * profile.
     */
    private void updateBlockContact(boolean blocked, boolean updateProfile)
    {
        if (blocked)
        {
            profile.blockedContacts.add(mContact.key);
        }
        else
        {
            profile.blockedContacts.remove(mContact.key);
        }

        if (updateProfile)
        {
            ProfileUtil.updateProfileInfo(this, profile);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
            edit.putStringSet("prefBlockedContacts", profile.blockedContacts).commit();

            ProfileUtil.updateProfile(this, profile, null);
        }

        mTextMessage.setEnabled(!blocked);
        mTextMessage.setHint(blocked ? R.string.app_chat_block_contact : R.string.app_chat_message_hint);

        // changedToSend is set before the box is cleared. The watcher then sees empty text while
        // in send state and calls changeSendState(false), which puts the button back to the mic.
        if (blocked)
        {
            changedToSend = true;
            mTextMessage.setText("");
        }

        if (!blocked)
        {
            enableOptionButtons(!mContact.smsMode);
        }
        else
        {
            enableOptionButtons(false);
        }
    }

    /**
     * A contact that isn't added is always in text mode. An added contact is in text mode only
     * while the text-mode menu item exists and is checked, so before the menu is built this
     * returns false for added contacts.
     */
    public boolean isTextMode()
    {
        MenuItem smsMenu = mToolbar.getMenu().findItem(R.id.action_chat_text_mode);
        return !mContact.added || (smsMenu != null && smsMenu.isChecked());
    }

    /**
     * Inflates the group or one-to-one menu and sets each check item from the contact. Text mode
     * is forced for contacts not added, and the settings entry shows only for added contacts.
     * Option buttons follow text mode unless the contact is blocked.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(mContact.isgroupchat ? R.menu.chat_group_main : R.menu.chat_main, menu);

        MenuItem item = menu.findItem(R.id.action_chat_settings);

        MenuItem textModeMenu = menu.findItem(R.id.action_chat_text_mode);
        MenuItem realTimeMenu = menu.findItem(R.id.action_chat_real_time_mode);
        MenuItem blockedMenu = menu.findItem(R.id.action_chat_block_mode);
        MenuItem muteMenu = menu.findItem(R.id.action_chat_mute);

        if (textModeMenu != null)
        {
            textModeMenu.setChecked(!mContact.added || mContact.smsMode);
        }

        if (realTimeMenu != null && mContact.added)
        {
            realTimeMenu.setChecked(mContact.realtime && !mContact.smsMode);
        }

        if (blockedMenu != null)
        {
            blockedMenu.setChecked(mContact.blocked);
        }

        if (muteMenu != null)
        {
            muteMenu.setChecked(mContact.mute);
        }

        if (item != null)
        {
            item.setVisible(mContact.added);
        }

        if (!mContact.blocked)
        {
            enableOptionButtons(!mContact.smsMode);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Enables or greys the attach and record buttons. While in send state, record stays enabled
     * and its send icon is refreshed, so blocking or text mode never strands typed text.
     */
    private void enableOptionButtons(boolean enable)
    {
        mAttachImageButton.setEnabled(enable);
        if (changedToSend)
        {
            mRecordButton.setEnabled(true);
            changeSendState(changedToSend);
        }
        else
        {
            mRecordButton.setEnabled(enable);
        }

        if (!enable)
        {
            mAttachImageButton.getDrawable().setColorFilter(Color.parseColor("#EEEEEE"), PorterDuff.Mode.SRC_IN);
            if (!changedToSend)
            {
                mRecordButton.setColorDisabled(Color.parseColor("#EEEEEE"));
            }
        }
        else
        {
            mAttachImageButton.getDrawable().setColorFilter(null);
            if (!changedToSend)
            {
                mRecordButton.setColorDisabled(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.message_list)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int index = info.position;

            // Rows drawn with alpha below 1 and a position equal to the adapter count get no menu.
            if (info.targetView.getAlpha() < 1 || index == mChatAdapter.getCount())
            {
                return;
            }

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.chat_bubble_main, menu);

            ChatMessage message = mChatAdapter.getItem(index);
            if (message.bubbleType == ChatBubbleType.InProgress)
            {
                return;
            }

            boolean isSMS = message.getIsSMS();
            boolean isOther = message.other;
            boolean isMedia = message.getMessageType() == ChatMessage.ChatMessageType.Media;

            MenuItem deleteItem = menu.findItem(R.id.chatmenu_delete);
            MenuItem editItem = menu.findItem(R.id.chatmenu_edit);
            MenuItem copyItem = menu.findItem(R.id.chatmenu_copy);

            // Edit and delete are offered only for the user's own non-SMS messages outside text
            // mode. Media messages can't be edited or copied.
            if (isOther || isTextMode())
            {
                editItem.setVisible(false);
                deleteItem.setVisible(false);
            }

            if (isSMS)
            {
                deleteItem.setVisible(false);
                editItem.setVisible(false);
            }

            if (isMedia)
            {
                editItem.setVisible(false);
                copyItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int index = info.position;
        ChatMessage message = mChatAdapter.getItem(index);

        boolean result = true;
        switch (item.getItemId())
        {
            // Copies the message text to the clipboard as plain text, labelled with the app name.
            case R.id.chatmenu_copy:
                String text = message.getMessage();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.app_name), text);
                clipboard.setPrimaryClip(clip);
                break;
            // Any bubble already being typed is first finalized as Completed. The chosen message
            // then leaves the adapter and the manager, and its text is loaded into the box with
            // committedMessage set so the watcher adds no extra bubble. It is then re-added as
            // InProgress with a new date, and the cursor is placed at the end.
            case R.id.chatmenu_edit:
                ChatMessageAdapter.ChatMessageSearch messageSearch = mChatAdapter.getInProgress();
                if (messageSearch != null)
                {
                    ChatMessage oldMessage = messageSearch.message;
                    oldMessage.bubbleType = ChatBubbleType.Completed;
                    addOrUpdateMessage(oldMessage);
                }

                mChatAdapter.remove(index);
                chatMessageManager.remove(message);

                committedMessage = true;
                mTextMessage.setText(message.getMessage());
                mTextMessage.setSelection(mTextMessage.getText().length());
                showKeyboard(mTextMessage);

                message.bubbleType = ChatBubbleType.InProgress;
                message.date = new Date();
                addOrUpdateMessage(message);
                break;
            // The message is marked deleted and Completed and put back into the adapter so the
            // list reflects it, while the manager drops it.
            case R.id.chatmenu_delete:
                message.deleted = true;
                message.bubbleType = ChatBubbleType.Completed;
                mChatAdapter.add(message);
                chatMessageManager.remove(message);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The toolbar must be installed before getSupportActionBar is used. The contact must come
        // from the "contact" extra, because mContact is used right away to build the manager. The
        // title falls back to "N/A", then to the title extra, then to the contact name.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chat);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(mToolbar);

        String name = "N/A";
        mHandler = new Handler();
        mRecordTimeHandler = new Handler();

        Intent intent = this.getIntent();
        if (intent != null)
        {
            String title = intent.getStringExtra("title");
            String json = intent.getStringExtra("contact");

            if (title != null && !"".equals(title))
            {
                name = title;
            }

            if (json != null)
            {
                mContact = HttpUtil.gson.fromJson(json, ContactModel.class);
                name = mContact.name;
            }
        }

        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        mChatBackground = (ImageView) findViewById(R.id.chat_background);
        mAttachImageButton = (ImageButton) findViewById(R.id.attach_image_button);
        mChatRecordImage = (ImageView) findViewById(R.id.chat_record_image);
        mChatRecordTime = (TextView) findViewById(R.id.chat_record_time);
        mRecordButton = (FloatingActionButton) findViewById(R.id.record_button);
        mChatRecorder = (LinearLayout) findViewById(R.id.chat_recorder);
        mChatRoot = (LinearLayout) findViewById(R.id.chat_root);
        mChatBottom = (LinearLayout) findViewById(R.id.chat_bottom);

        profile = ProfileUtil.getProfile(this);
        chatMessageManager = new ChatMessageManager(this, mContact.key);
        // The default real-time state is on for groups and for added contacts whose profile
        // enables it.
        realtime = mContact.isgroupchat || ((mContact.added && profile.realtime));

        // The view fields above must be assigned first, since setupMessages attaches listeners to
        // the record and attach buttons.
        setupMessages();
        setupEmoticons();
        loadChatBackground(null);
        setHeaderInfo();

        chatActivity = this;
        ChatSettings cs = ChatSettings.getSettings(this, mContact.key);

        // Stored settings and the profile's blocked set override the values from the intent.
        // Contacts not added are forced into text mode with real-time off.
        mContact.blocked = profile.blockedContacts.contains(mContact.key);
        mContact.mute = cs.mute;
        mContact.realtime = cs.realtime;
        mContact.smsMode = cs.smsMode;

        if (!mContact.added)
        {
            mContact.realtime = false;
            mContact.smsMode = true;
        }

        updateBlockContact(mContact.blocked);

        // When the contact disallows screenshots, FLAG_SECURE keeps the window out of screenshots
        // and non-secure displays.
        if (!mContact.getAllowScreenShot())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Loading messages, sending shared images and handling the starting intent's message are
        // posted, so they run on a later pass of the main loop, after onCreate returns.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadMessages();
                addShareableImagesIfNeeded();
                ChatMessageUtil.loadChatMessage(ChatActivity.this, getIntent());
            }
        });

        NotificationUtil.removeNotification(this, mContact.key);
    }
}
