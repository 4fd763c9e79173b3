/*
 * Drives the pattern tab strip of the instruments screen. Tab 0 shows the playlist, the last tab
 * adds a pattern, and each tab between holds a pattern whose id is its Integer tag. Selecting a
 * pattern tab shows the piano roll for that pattern. Leaving one saves the composer's event state
 * and drops the edit history. Tapping a selected pattern tab again opens its menu, which
 * PatternMenuListener handles.
 */
package com.brilarix;

import androidx.appcompat.app.AlertDialog;

import com.brilarix.lite.R;
import com.google.android.material.tabs.TabLayout;

class TabSelectionListener implements TabLayout.OnTabSelectedListener {
    final Instruments instruments;

    TabSelectionListener(Instruments instruments) {
        this.instruments = instruments;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        int tabCount = instruments.tabLayout.getTabCount();

        // The playlist and add tabs have no menu.
        if ((position == 0) || (position == tabCount - 1)) {
            return;
        }

        // Text and tag are cast directly, so every pattern tab needs a String text and an Integer
        // tag.
        String name = (String) tab.getText();
        int pattern = (Integer) tab.getTag();
        CharSequence[] items = {instruments.getResources().getString(R.string.instruments_delete_notes),
            instruments.getResources().getString(R.string.instruments_rename_pattern)+"...",
            instruments.getResources().getString(R.string.instruments_delete_pattern),
            instruments.getResources().getString(R.string.instruments_new_pattern_left),
                                instruments.getResources().getString(R.string.instruments_new_pattern_right)};

        AlertDialog.Builder alertbox = new AlertDialog.Builder(instruments.context);
        alertbox.setTitle(name);
        // Count and position are captured when the menu opens, and the follow-up handlers use
        // these stored values instead of reading the strip again.
        alertbox.setItems(items, new PatternMenuListener(this, name,
                                                  pattern, tab, tabCount, position));
        alertbox.setCancelable(true);
        alertbox.setNegativeButton(R.string.cancel, null);
        alertbox.show();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Same middle-tab test as in onTabReselected, so only leaving a pattern tab saves state
        // and detaches the piano roll.
        if ((tab.getPosition() > 0) && (tab.getPosition() < instruments.tabLayout.getTabCount() - 1)) {
            if (instruments.composerView != null) {
                // Writes the composer's edits back with the current beats and beat unit before the
                // reference is cleared.
                instruments.composerView.setEventState(instruments.beats, instruments.beatUnit);
                instruments.composerView = null;
            }
            instruments.editHistory = null;
            instruments.detachFragment(instruments.pianoRollFragment);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Position 0 shows the playlist with no active pattern (-1).
        if (tab.getPosition() == 0) {
            instruments.activePattern = -1;
            instruments.attachFragment(instruments.playlistFragment);
            return;
        }

        if (tab.getPosition() == instruments.tabLayout.getTabCount() - 1) {
            // Position above 2 means at least two patterns exist. Adding one then needs
            // showDemoIfNeeded(true); if it is refused, selection goes back to the first tab.
            if ((tab.getPosition() > 2) && (!instruments.showDemoIfNeeded(true))) {
                instruments.activePattern = -1;
                instruments.attachFragment(instruments.playlistFragment);
                instruments.tabLayout.scrollTo(0, 0); // scroll tab strip back to the first tab
                instruments.tabLayout.getTabAt(0).select();
                return;
            }
            instruments.addPattern(tab.getPosition());
            return;
        }

        // Selecting an existing pattern at position 3 or later must pass the same
        // showDemoIfNeeded(true) check as adding a pattern. When it fails, the first tab is
        // selected instead.
        if ((tab.getPosition() > 2) && (!instruments.showDemoIfNeeded(true))) {
            instruments.activePattern = -1;
            instruments.attachFragment(instruments.playlistFragment);
            instruments.tabLayout.scrollTo(0, 0); // scroll tab strip back to the first tab
            instruments.tabLayout.getTabAt(0).select();
            return;
        }

        // activePattern is set first, then the piano roll is added and attached again, so its
        // composer loads that pattern.
        instruments.activePattern = (Integer) tab.getTag();
        instruments.addFragment(instruments.pianoRollFragment);
        instruments.attachFragment(instruments.pianoRollFragment);
    }
}
