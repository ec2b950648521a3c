/*
 * Shows an expandable list where each group row is a contact's display name and each child row is
 * one of its email addresses with a checkbox. The chosen addresses live in two caller-supplied
 * collections, a set of emails and a map from email to checked state, and this adapter changes
 * both as rows are loaded, bound and clicked. Static "all selected" and "all deselected" flags on
 * TellMyFriendsActivity override per-row state, and any row click clears both flags.
 */
package com.calrador.talkjockey.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.ui.referfriend.TellMyFriendsActivity;

import java.util.Map;
import java.util.Set;

public class EmailContactsAdapter extends SimpleCursorTreeAdapter {
    /**
     * Shared with the caller and holds the currently chosen addresses.
     */
    Set<String> emailSet;

    /**
     * Only ever stores true; unchecking removes the key, so a missing key means unchecked.
     */
    Map<String, Boolean> check;

    Context context;

    public EmailContactsAdapter(Context context, Set<String> emailSet,
                                Map<String, Boolean> check, Cursor cursor,
                                int GroupLayout, int childLayout) {

        // Group rows put DISPLAY_NAME into R.id.emailids, and child rows put DATA1 into
        // R.id.email.
        super(context, cursor, GroupLayout, new String[]{ContactsContract.Data.DISPLAY_NAME},
                new int[]{R.id.emailids}, childLayout,
                new String[]{ContactsContract.Data.DATA1},
                new int[]{R.id.email});

        this.context = context;
        this.emailSet = emailSet;
        this.check = check;
    }

    protected void bindChildView(View view, final Context context,
                                 final Cursor cursor, boolean isLastChild) {

        // A null child cursor leaves the row view unbound.
        if (cursor != null) {
            super.bindChildView(view, context, cursor, isLastChild);
            ContactsWrapper.getInstance().bindAutoCompleteChildView(view, context, cursor, isLastChild);
        }

    }

    protected void bindGroupView(View view, final Context context,
                                 final Cursor cursor, boolean isExpanded) {

        super.bindGroupView(view, context, cursor, isExpanded);
        ContactsWrapper.getInstance().bindAutoCompleteGroupView(view, context, cursor, isExpanded);

    }

    /**
     * Looks up the group's emails by its _ID column, and returns null on any exception, such as a
     * missing column or a failed query.
     */
    protected Cursor getChildrenCursor(Cursor cursor) {

        String id = null;

        Cursor subCursor = null;
        try {
            id = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Data._ID));

            subCursor = TalkJockeyDBHelper.getInstance().getEmailsById(id);
            if (TellMyFriendsActivity.isAllSelected()) {

                // With "select all" active, every email of this contact is marked as selected
                while (subCursor.moveToNext()) {
                    emailSet.add(subCursor.getString(subCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
                    check.put(subCursor.getString(subCursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)), true);
                }

            }

        } catch (Exception e) {
            subCursor = null;
        }
        return subCursor;
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        View v = super.getChildView(groupPosition, childPosition, isLastChild,
                convertView, parent);
        final CheckBox cBox = (CheckBox) v.findViewById(R.id.check_item);

        final TextView item = (TextView) v.findViewById(R.id.email);

        final Cursor cursor = (Cursor) getChild(groupPosition, childPosition);

        final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
        if (TellMyFriendsActivity.isAllSelected()) {
            cBox.setChecked(true);
        } else if (TellMyFriendsActivity.isDeAllSelected()) {
            cBox.setChecked(false);
            emailSet.clear();
            check.clear();
        }
        try {
            // With neither flag set, the stored map decides the checkbox state, and any exception
            // here is swallowed.
            if (!TellMyFriendsActivity.isAllSelected() && !TellMyFriendsActivity.isDeAllSelected()) {
                cBox.setChecked(check.containsKey(email) ? check.get(email)
                        : false);
            }
        } catch (Exception e) {

        }

        cBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing both global flags makes later bindings fall back to the per-email map.
                TellMyFriendsActivity.setAllSelected(false);
                TellMyFriendsActivity.setDeAllSelected(false);
                // A CheckBox toggles itself before onClick runs, so isChecked already shows the
                // new state.
                if (cBox.isChecked()) {
                    check.put(email, true);
                    cBox.setChecked(true);
                    emailSet.add(email);

                } else {
                    check.remove(email);
                    cBox.setChecked(false);
                    emailSet.remove(email);

                }

            }
        });
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TellMyFriendsActivity.setAllSelected(false);
                TellMyFriendsActivity.setDeAllSelected(false);
                // Tapping the text does not toggle the box, so the current state is inverted by
                // hand.
                if (!cBox.isChecked()) {
                    check.put(email, true);
                    cBox.setChecked(true);

                    emailSet.add(email);
                } else {

                    check.remove(email);
                    cBox.setChecked(false);

                    emailSet.remove(email);
                }
            }
        });

        return v;
    }
}
