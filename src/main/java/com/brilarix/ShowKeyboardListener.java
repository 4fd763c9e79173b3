/*
 * Requests the soft keyboard for the rename field once its dialog is shown, through the
 * instruments screen's input method service. SHOW_IMPLICIT marks the request as not explicitly
 * made by the user.
 */
package com.brilarix;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ShowKeyboardListener implements DialogInterface.OnShowListener {
    final PatternMenuListener menuListener;
    final EditText input;

    ShowKeyboardListener(PatternMenuListener menuListener, EditText input) {
        this.menuListener = menuListener;
        this.input = input;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) menuListener.tabListener.instruments.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }
}
