/*
 * Holds builder values until apply copies them into a DialogController. Only the title, message,
 * button texts and listeners, and the list are copied. apply never reads the parent context,
 * cancel, dismiss and key listeners, or mCancelable. apply must run before the controller's
 * installContent, which reads what apply stored.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * What a zui dialog Builder collects. apply hands the title, message, buttons and list to the
 * controller; the list is built here because FloatDialog measures it before onCreate.
 */
public class DialogParams {
    public final Context mContext;
    public Context mParentContext;
    public CharSequence mTitle;
    public CharSequence mMessage;
    public CharSequence mPositiveButtonText;
    public DialogInterface.OnClickListener mPositiveButtonListener;
    public CharSequence mNegativeButtonText;
    public DialogInterface.OnClickListener mNegativeButtonListener;
    public boolean mCancelable;
    public DialogInterface.OnCancelListener mOnCancelListener;
    public DialogInterface.OnDismissListener mOnDismissListener;
    public DialogInterface.OnKeyListener mOnKeyListener;
    public CharSequence[] mItems;
    public ListAdapter mAdapter;
    public DialogInterface.OnClickListener mOnClickListener;

    public DialogParams(Context context) {
        mContext = context;
    }

    public void apply(DialogController dialog) {
        // Uses setTitle rather than the field, so a title view that already exists is updated as
        // well.
        dialog.setTitle(mTitle);
        dialog.mMessage = mMessage;
        dialog.mButtonPositiveText = mPositiveButtonText;
        dialog.mPositiveButtonListener = mPositiveButtonListener;
        dialog.mButtonNegativeText = mNegativeButtonText;
        dialog.mNegativeButtonListener = mNegativeButtonListener;
        // A list is built when either items or an adapter is given. When both are given, the
        // adapter wins.
        if (mItems != null || mAdapter != null) {
            createListView(dialog);
        }
    }

    /** A picked row goes to mOnClickListener with its position, then the dialog is dismissed. */
    private void createListView(final DialogController dialog) {
        ListView listView = new ListView(mContext);
        // Item rows use dialog.mListItemLayout and its text1 TextView, so the controller's row
        // layout id must be set before apply.
        ListAdapter adapter = mAdapter != null ? mAdapter
                : new ArrayAdapter<CharSequence>(mContext, dialog.mListItemLayout, android.R.id.text1, mItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mOnClickListener != null) {
                    // Called directly on the click, unlike the buttons, whose listeners are posted
                    // through the controller's handler.
                    mOnClickListener.onClick(dialog.mDialogInterface, position);
                }
                dialog.mDialogInterface.dismiss();
            }
        });
        // Stored on the controller, so installContent adds the list to contentPanel and
        // getListView returns it.
        dialog.mAdapter = adapter;
        dialog.mListView = listView;
    }
}
