package com.brilarix;

import android.content.DialogInterface;

import com.brilarix.lite.R;
import com.google.android.material.tabs.TabLayout;

class DeletePatternListener implements DialogInterface.OnClickListener {
    final PatternMenuListener menuListener;

    DeletePatternListener(PatternMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        menuListener.tabListener.instruments.deleteAllNotes();

        // tabCount includes the default tab at 0 and the trailing add tab, so 3 or fewer means
        // this is the only pattern tab.
        if (menuListener.tabCount <= 3) {
            // Deleting last pattern - revert to single default pattern
            menuListener.tabListener.instruments.activePattern = 1;
            String patternName = menuListener.tabListener.instruments.getResources().getString(R.string.instruments_pattern)+" 1";
            menuListener.tabListener.instruments.patternList.clear();
            // patternList is rebuilt as the pattern id followed by its name.
            menuListener.tabListener.instruments.patternList.add(Integer.toString(menuListener.tabListener.instruments.activePattern));
            menuListener.tabListener.instruments.patternList.add(patternName);
            // Removing the selected tab unselects it with no position, which leaves the piano roll
            // added, so it is detached here before the new tab adds it again.
            menuListener.tabListener.instruments.detachFragment(menuListener.tabListener.instruments.pianoRollFragment);
            menuListener.tabListener.instruments.tabLayout.removeTabAt(menuListener.tabPosition);
            TabLayout.Tab newTab = menuListener.tabListener.instruments.tabLayout.newTab();
            newTab.setTag(Integer.valueOf(menuListener.tabListener.instruments.activePattern));
            newTab.setText(patternName);
            // After the removal, getTabCount() - 1 places the new tab just before the add tab.
            // Selecting it loads pattern 1 through onTabSelected.
            menuListener.tabListener.instruments.tabLayout.addTab(
                newTab, menuListener.tabListener.instruments.tabLayout.getTabCount() - 1, true);
        } else {
            menuListener.tabListener.instruments.activePattern = -1;
            menuListener.tabListener.instruments.attachFragment(menuListener.tabListener.instruments.playlistFragment);
            menuListener.tabListener.instruments.tabLayout.scrollTo(0, 0); // scroll tab strip back to the first tab
            // Tab 0 is selected before the notes are deleted. Unselecting this pattern tab stores
            // its notes, so the delete runs after that store.
            menuListener.tabListener.instruments.tabLayout.getTabAt(0).select();
            menuListener.tabListener.instruments.removePattern(menuListener.patternId);
            menuListener.tabListener.instruments.tabLayout.removeTabAt(menuListener.tabPosition);
        }
        menuListener.tabListener.instruments.saveSongSettings();
    }
}
