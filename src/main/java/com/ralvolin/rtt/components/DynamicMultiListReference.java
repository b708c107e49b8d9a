package com.ralvolin.rtt.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.util.ContactUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Multi-select preference listing device contacts: names are shown and contact keys are stored.
 */
public class DynamicMultiListReference extends MultiSelectListPreference {

    public DynamicMultiListReference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicMultiListReference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateDialogView() {
        final Context context = getContext();
        final ListView view = new ListView(context);

        view.setAdapter(adapter());

        // Entries and values are rebuilt from the phone's contacts each time the dialog opens, before
        // the view is returned.
        List<ContactModel> contacts = ContactUtil.getContacts(context);

        int size = contacts.size();
        String[] mEntries = new String[size];
        String[] mEntryValues = new String[size];

        // Entries and values share an index, so name i pairs with key i. The key is worked out from
        // the phone, as a contact has none until its numbers are updated.
        int i = 0;
        for(ContactModel contact : contacts) {
            mEntries[i] = contact.name;
            mEntryValues[i++] = ContactUtil.normalizePhone(context, contact.phone);
        }

        setEntries(mEntries);
        setEntryValues(mEntryValues);

        return view;
    }

    private ListAdapter adapter() {
        return new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);
    }

    @Override
    public void setValues(Set<String> values) {
        // Store a copy of the given set.
        Set<String> newValues = new HashSet<String> ();
        // values must not be null; HashSet.addAll throws on null.
        newValues.addAll(values);
        super.setValues(newValues);
    }

    @Override
    public Object onGetDefaultValue (TypedArray a, int index) {
        // Any default value declared in XML is replaced by an empty set.
        return new HashSet<> ();
    }

}
