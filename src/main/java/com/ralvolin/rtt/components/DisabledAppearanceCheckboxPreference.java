package com.ralvolin.rtt.components;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * CheckBoxPreference that can look disabled while it stays enabled, so it still takes clicks; while it
 * looks disabled a click reaches the click listener only and does not toggle the checkbox.
 */
public class DisabledAppearanceCheckboxPreference extends CheckBoxPreference {

    private boolean enabledAppearance = true;

    public DisabledAppearanceCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * false greys out the row's title, summary and checkbox; the preference itself stays enabled.
     */
    public void setEnabledAppearance(boolean enabled) {
        enabledAppearance = enabled;
        notifyChanged();
    }

    @Override
    protected void onClick() {
        if (enabledAppearance) {
            super.onClick();
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        int[] ids = {android.R.id.title, android.R.id.summary, android.R.id.checkbox};
        for (int id : ids) {
            View child = view.findViewById(id);
            if (child != null) {
                child.setEnabled(enabledAppearance);
            }
        }
    }
}
