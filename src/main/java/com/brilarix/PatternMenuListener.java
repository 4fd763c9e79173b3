/*
 * Runs the action chosen from a pattern tab's menu. Deleting notes and adding a pattern go
 * straight to the instruments screen. Renaming and deleting the pattern first open a dialog, whose
 * positive button hands this object to RenamePatternListener or DeletePatternListener; these read
 * the tab, pattern id, count and position stored here.
 */
package com.brilarix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.brilarix.lite.R;
import com.google.android.material.tabs.TabLayout;

/**
 * which is the item index in the order TabSelectionListener builds the menu: delete notes, rename,
 * delete pattern, new pattern left, new pattern right. tabCount and tabPosition are the values
 * from when the menu opened.
 */
class PatternMenuListener implements DialogInterface.OnClickListener {
    /**
     * Gives the follow-up listeners their path to the instruments screen through
     * tabListener.instruments.
     */
    final TabSelectionListener tabListener;
    final String tabName;
    final int patternId;
    final TabLayout.Tab tab;
    final int tabCount;
    final int tabPosition;

    PatternMenuListener(TabSelectionListener tabListener, String tabName, int patternId, 
                        TabLayout.Tab tab, int tabCount, int tabPosition) {
        this.tabListener = tabListener;
        this.tabName = tabName;
        this.patternId = patternId;
        this.tab = tab;
        this.tabCount = tabCount;
        this.tabPosition = tabPosition;
    }

    @Override
    public void onClick(DialogInterface menu, int which) {

        if (which == 0) {
            // delete notes
            tabListener.instruments.confirmDeleteAllNotes();
        } else if (which == 1) {
            // rename pattern
            final EditText input = new EditText(tabListener.instruments.context);
            // Starts from the current name, fully selected, so typing replaces it.
            input.setSingleLine();
            input.setText(tabName);
            input.selectAll();
            // The margins set below only take effect inside a parent that reads
            // FrameLayout.LayoutParams, which is why the field is wrapped in this container.
            FrameLayout container = new FrameLayout(tabListener.instruments.context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = tabListener.instruments.getResources().getDimensionPixelSize(R.dimen.instruments_dialog_margin);
            params.rightMargin = tabListener.instruments.getResources().getDimensionPixelSize(R.dimen.instruments_dialog_margin);
            input.setLayoutParams(params);
            container.addView(input);
            AlertDialog.Builder alertbox = new AlertDialog.Builder(tabListener.instruments.context);
            alertbox.setTitle(R.string.instruments_rename_pattern);
            alertbox.setView(container);
            alertbox.setCancelable(true);

            alertbox.setPositiveButton(R.string.ok,  new RenamePatternListener(this, input));
            alertbox.setNegativeButton(R.string.cancel, null);
            Dialog dialog = alertbox.create();
            // The keyboard is requested once the dialog is showing, when the field can receive it.
            dialog.setOnShowListener(new ShowKeyboardListener(this, input));
            dialog.show();
        } else if (which == 2) {
            // delete pattern
            AlertDialog.Builder alertbox = new AlertDialog.Builder(tabListener.instruments.context);
            alertbox.setTitle(tabName);
            alertbox.setMessage(R.string.instruments_confirm_delete_pattern);
            // Only the positive button deletes; cancel or a tap outside leaves the pattern as it
            // is.
            alertbox.setPositiveButton(R.string.instruments_delete, new DeletePatternListener(this));
            alertbox.setNegativeButton(R.string.cancel, null);
            alertbox.setCancelable(true);
            alertbox.show();
        } else if (which == 3) {
            // Inserts at the tab's own position, to its left; the next branch inserts one position
            // further, to its right. For a pattern at position 2, these are 2 and 3.
            tabListener.instruments.addPattern(tabPosition);
        } else if (which == 4) {
            tabListener.instruments.addPattern(tabPosition + 1);
        }
    }
}
