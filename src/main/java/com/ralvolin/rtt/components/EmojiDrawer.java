/*
 * Builds an emoji panel entirely in code. init stacks an EmojiViewPager that fills the spare
 * height above a backspace label aligned to the end, and the panel starts hidden. Each pager page
 * is generated on demand by EmojiPagerAdapter from a code-point range in PAGES and shown in a
 * seven-column grid. A tap calls insertEmoji, which edits whichever EditText was passed to
 * setComposeEditText. The backspace label does nothing by itself until a listener is set through
 * setOnEmojiBackSpaceClickListener. show, hide and isOpen all work through the view's visibility,
 * and setKeyboardHeight sizes the panel to a height the caller supplies.
 */
package com.ralvolin.rtt.components;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The emoji panel under the compose box: pages of emoji in an EmojiViewPager and a backspace key
 * below them. Built in code and hidden until show is called.
 */
public class EmojiDrawer extends LinearLayout {

    /**
     * First and last code point of each page; six pages, as EmojiViewPager stops at page 5.
     */
    private static final int[][] PAGES = {
            {0x1F600, 0x1F61B}, {0x1F61C, 0x1F637}, {0x1F638, 0x1F64F},
            {0x1F440, 0x1F45B}, {0x1F345, 0x1F360}, {0x1F680, 0x1F69B}};

    /**
     * Seven columns per row; for example, a 28-emoji page fills exactly 4 rows.
     */
    private static final int COLUMNS = 7;

    private EditText mComposeEditText;
    private TextView mBackSpace;

    public EmojiDrawer(Context context) {
        super(context);
        init(context);
    }

    public EmojiDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        EmojiViewPager pager = new EmojiViewPager(context, null);
        pager.setAdapter(new EmojiPagerAdapter());
        // Height 0 with weight 1 lets the pager take all the height left after the backspace row.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        mBackSpace = new TextView(context);
        mBackSpace.setText("\u232B");
        mBackSpace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        mBackSpace.setGravity(Gravity.CENTER);
        int padding = dp(8);
        mBackSpace.setPadding(dp(16), padding, dp(16), padding);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // END places the key on the right in left-to-right layouts and on the left in
        // right-to-left ones.
        params.gravity = Gravity.END;
        addView(mBackSpace, params);

        // Hidden from the start, so isOpen is false until show is called.
        setVisibility(GONE);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * A tapped emoji replaces the selection of this EditText, or goes in at its cursor.
     */
    public void setComposeEditText(EditText editText) {
        mComposeEditText = editText;
    }

    public void setOnEmojiBackSpaceClickListener(View.OnClickListener listener) {
        mBackSpace.setOnClickListener(listener);
    }

    /**
     * Height in pixels the panel takes when shown; 0 (no keyboard height known yet) keeps the
     * layout's height.
     */
    public void setKeyboardHeight(int height) {
        // getLayoutParams is null until the view has a parent, so this must be called after the
        // panel has been added to a layout.
        if (height > 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = height;
            setLayoutParams(params);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    private void insertEmoji(String emoji) {
        // With no compose box set, taps are ignored.
        if (mComposeEditText != null) {
            Editable text = mComposeEditText.getText();
            // A selection index of -1 (no cursor) is clamped to 0, so the emoji goes at the start
            // of the text.
            int start = Math.max(mComposeEditText.getSelectionStart(), 0);
            int end = Math.max(mComposeEditText.getSelectionEnd(), 0);
            // min and max handle a selection made backwards. For example, start 5 and end 2
            // replaces the range 2 to 5.
            text.replace(Math.min(start, end), Math.max(start, end), emoji);
        }
    }

    /**
     * One grid of emoji per page; a tap inserts the emoji into the compose box.
     */
    private class EmojiPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the grid itself, so the page view is its own key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            // The range is inclusive. For example, page 0 spans 0x1F61B - 0x1F600 + 1 = 28 code
            // points, while page 2 has 0x17 + 1 = 24.
            final String[] emojis = new String[PAGES[position][1] - PAGES[position][0] + 1];
            for (int i = 0; i < emojis.length; i++) {
                // These code points lie above 0xFFFF, so toChars returns a surrogate pair and each
                // string is two chars long.
                emojis[i] = new String(Character.toChars(PAGES[position][0] + i));
            }

            GridView grid = new GridView(context);
            grid.setNumColumns(COLUMNS);
            grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, emojis) {
                @Override
                public View getView(int index, View convertView, ViewGroup parent) {
                    // simple_list_item_1 gives a TextView whose list-row minimum height is cleared
                    // here, so rows fit the emoji.
                    TextView view = (TextView) super.getView(index, convertView, parent);
                    view.setGravity(Gravity.CENTER);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    view.setMinHeight(0);
                    view.setPadding(0, dp(4), 0, dp(4));
                    return view;
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    // The emojis array is captured by this listener, so index maps straight to the
                    // tapped emoji.
                    insertEmoji(emojis[index]);
                }
            });
            container.addView(grid);
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The grid is removed when the pager drops the page, and instantiateItem rebuilds it
            // if the page is needed again.
            container.removeView((View) object);
        }
    }
}
