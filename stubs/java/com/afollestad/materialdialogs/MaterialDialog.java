/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog (0.7-style Builder API): the library is
 * not served by Maven Central. Only the members the app calls; the dialog is a framework
 * android.app.AlertDialog whose buttons are the framework's own, and the title, icon, custom view,
 * list and input field are handed on to it.
 * As in the library, the positive button is disabled while the input is empty (unless allowEmptyInput)
 * or longer than inputMaxLength; inputMaxLength shows a count that takes the given colour when over.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The constructor reads the Builder and stacks the content in one vertical LinearLayout in a fixed
 * order: the custom view (inside a ScrollView when asked), then the list, then the input field and
 * its counter. The button click handlers and the watcher that enables the positive button are
 * attached in onCreate, when the dialog is first created. Each press goes through onButton, which
 * calls the input callback, then the multi-choice callback, then the button callback, before
 * autoDismiss decides whether the dialog closes.
 */
public class MaterialDialog extends AlertDialog {

    private final Builder builder;
    private final LinearLayout view;
    private View customView;
    private ListView listView;
    private EditText inputEditText;

    protected MaterialDialog(final Builder builder) {
        super(builder.context);
        this.builder = builder;
        final Context context = builder.context;

        if (builder.title != null) setTitle(builder.title);
        if (builder.iconRes != 0) setIcon(builder.iconRes);
        if (builder.positiveText != null) setButton(BUTTON_POSITIVE, builder.positiveText, (DialogInterface.OnClickListener) null);
        if (builder.negativeText != null) setButton(BUTTON_NEGATIVE, builder.negativeText, (DialogInterface.OnClickListener) null);
        if (builder.neutralText != null) setButton(BUTTON_NEUTRAL, builder.neutralText, (DialogInterface.OnClickListener) null);

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (builder.customViewRes != 0) {
            customView = LayoutInflater.from(context).inflate(builder.customViewRes, view, false);
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(customView);
                view.addView(scrollView);
            } else {
                view.addView(customView);
            }
        }

        if (builder.items != null) {
            listView = new ListView(context);
            if (builder.listCallbackMultiChoice != null) {
                // Rows are check boxes with the library's id "control"; the list keeps the checked state.
                final int controlId = context.getResources().getIdentifier("control", "id", context.getPackageName());
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setAdapter(new ArrayAdapter<CharSequence>(context, 0, builder.items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        CheckBox checkBox = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(getContext());
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setId(controlId);
                        checkBox.setFocusable(false);
                        checkBox.setClickable(false);
                        checkBox.setText(getItem(position));
                        return checkBox;
                    }
                });
                if (builder.selectedIndices != null) {
                    for (Integer index : builder.selectedIndices) listView.setItemChecked(index, true);
                }
            } else {
                listView.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, builder.items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (builder.listCallback != null)
                            builder.listCallback.onSelection(MaterialDialog.this, v, position, builder.items[position]);
                        if (builder.autoDismiss) dismiss();
                    }
                });
            }
            view.addView(listView);
        }

        if (builder.inputCallback != null) {
            inputEditText = new EditText(context);
            if (builder.inputType != -1) inputEditText.setInputType(builder.inputType);
            inputEditText.setHint(builder.inputHint);
            inputEditText.setText(builder.inputPrefill);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, 0, padding, 0);
            view.addView(inputEditText);
            if (builder.inputMaxLength > 0) {
                final TextView counter = new TextView(context);
                final int normalColor = counter.getCurrentTextColor();
                counter.setGravity(android.view.Gravity.END);
                TextWatcher watcher = new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    public void afterTextChanged(Editable s) {
                        counter.setText(s.length() + "/" + builder.inputMaxLength);
                        counter.setTextColor(s.length() > builder.inputMaxLength ? builder.inputMaxLengthColor : normalColor);
                    }
                };
                inputEditText.addTextChangedListener(watcher);
                watcher.afterTextChanged(inputEditText.getText());
                view.addView(counter);
            }
        }

        setView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework buttons would always dismiss; they are routed here so autoDismiss decides.
        for (final int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
            View button = getButton(which);
            if (button == null) continue;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButton(which);
                }
            });
        }
        if (inputEditText != null && getButton(BUTTON_POSITIVE) != null) {
            TextWatcher watcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    getButton(BUTTON_POSITIVE).setEnabled((builder.allowEmptyInput || s.length() > 0)
                            && (builder.inputMaxLength <= 0 || s.length() <= builder.inputMaxLength));
                }
            };
            inputEditText.addTextChangedListener(watcher);
            watcher.afterTextChanged(inputEditText.getText());
        }
    }

    private void onButton(int which) {
        ButtonCallback callback = builder.callback;
        if (which == BUTTON_POSITIVE) {
            if (builder.inputCallback != null)
                builder.inputCallback.onInput(this, inputEditText.getText());
            if (builder.listCallbackMultiChoice != null) {
                Integer[] indices = getSelectedIndices();
                CharSequence[] texts = new CharSequence[indices.length];
                for (int i = 0; i < indices.length; i++) texts[i] = builder.items[indices[i]];
                builder.listCallbackMultiChoice.onSelection(this, indices, texts);
            }
            if (callback != null) callback.onPositive(this);
        } else if (which == BUTTON_NEGATIVE) {
            if (callback != null) callback.onNegative(this);
        } else if (callback != null) {
            callback.onNeutral(this);
        }
        if (builder.autoDismiss) dismiss();
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public View getCustomView() {
        return customView;
    }

    public View getView() {
        return view;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The checked rows of a multi-choice list in order, or null for any other dialog.
     */
    public Integer[] getSelectedIndices() {
        if (builder.listCallbackMultiChoice == null) return null;
        ArrayList<Integer> indices = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < builder.items.length; i++) {
            if (checked != null && checked.get(i)) indices.add(i);
        }
        return indices.toArray(new Integer[0]);
    }

    public static abstract class ButtonCallback {
        public void onPositive(MaterialDialog dialog) { }

        public void onNegative(MaterialDialog dialog) { }

        public void onNeutral(MaterialDialog dialog) { }
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int iconRes;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private int customViewRes;
        private boolean wrapInScrollView;
        private CharSequence[] items;
        private ListCallback listCallback;
        private ListCallbackMultiChoice listCallbackMultiChoice;
        private Integer[] selectedIndices;
        private boolean autoDismiss = true;
        private ButtonCallback callback;
        private int inputType = -1;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private InputCallback inputCallback;
        private boolean allowEmptyInput;
        private int inputMaxLength;
        private int inputMaxLengthColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder iconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        /**
         * A null text leaves the dialog without that button.
         */
        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            this.negativeText = context.getText(textRes);
            return this;
        }

        public Builder neutralText(int textRes) {
            return neutralText(context.getText(textRes));
        }

        public Builder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder items(int itemsRes) {
            return items(context.getResources().getTextArray(itemsRes));
        }

        public Builder items(CharSequence[] items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selectedIndices = selectedIndices;
            this.listCallbackMultiChoice = callback;
            return this;
        }

        /**
         * With false, a button press only reaches the callback and the dialog stays open.
         */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder input(int hintRes, int prefillRes, boolean allowEmptyInput, InputCallback callback) {
            return input(context.getText(hintRes), context.getText(prefillRes), allowEmptyInput, callback);
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            this.allowEmptyInput = allowEmptyInput;
            return this;
        }

        public Builder inputMaxLength(int maxLength, int errorColor) {
            this.inputMaxLength = maxLength;
            this.inputMaxLengthColor = errorColor;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
