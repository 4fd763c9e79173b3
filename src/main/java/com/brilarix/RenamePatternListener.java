package com.brilarix;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brilarix.lite.R;

class RenamePatternListener implements DialogInterface.OnClickListener {
    final PatternMenuListener menuListener;
    final EditText input;

    RenamePatternListener(PatternMenuListener menuListener, EditText input) {
        this.menuListener = menuListener;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The name is trimmed, and an empty result closes the dialog with no change. Names with
        // ':' or '\' are rejected with an error. The model is renamed before the tab text and
        // saveSongSettings.
        String newName = input.getText().toString().trim();
        if (newName.length() == 0) return;
        if (newName.contains(":") || newName.contains("\\") ) {
            menuListener.tabListener.instruments.showMessage(R.string.instruments_invalid_name);
            return;
        }
        menuListener.tabListener.instruments.renamePattern(menuListener.patternId, newName);
        menuListener.tab.setText(newName);
        menuListener.tabListener.instruments.saveSongSettings();
    }
}
