/*
 * Lets the user pick a .wav or .mp3 file from storage and returns its absolute path to the calling
 * activity in the "filePathRet" extra with RESULT_OK. The "requestCode" extra sets the mode. With
 * 8, the layout has folders, an up button and a path label, so the user can walk the directory
 * tree. With any other value, only the audio files of one directory are listed, and a share notice
 * may be shown first. currentDir, pathStack and pathDepth track the location together and change
 * only in the item click handler and in navigateUp. Each of these reloads entries, the list the
 * adapter shows, and then refreshes the label.
 */
package com.brilarix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.brilarix.lite.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Input file selection screen.
 * 
 * Displays a list of user directories and children, and if a wav/mp3 file is
 * selected, its absolute path is returned to the calling activity.
 * 
 */
public class FileBrowser extends AppCompatActivity {

    /**
     * Path components of currentDir, one per element. It is built from the split absolute path, so
     * its first element is the empty string before the leading slash. A name is pushed when a
     * folder is entered and popped when going up.
     */
    ArrayList<String> pathStack = new ArrayList<String>();
    ArrayAdapter<FileEntry> fileAdapter;
    /**
     * Backing list of fileAdapter. It is cleared and refilled in place, so the adapter must be
     * told with notifyDataSetChanged after each reload.
     */
    private List<FileEntry> entries = new ArrayList<FileEntry>();
    private File currentDir = null;
    private String selectedName;
    private int requestCode;
    /**
     * Static, so every instance shares it. 1 keeps only directories, 2 keeps readable entries, and
     * any other value keeps all entries; onCreate sets it to 2.
     */
    private static int filterMode = -1;
    private boolean showUnreadable = false;
    /**
     * True while entries holds only the placeholder message, so a tap on that row is not returned
     * as a file.
     */
    private boolean showingEmpty = false;
    /**
     * Count of path components below the root; the up button only acts while this is above zero.
     */
    private int pathDepth = 0;

    /**
     * One list row: a name, an icon resource (-1 for none), a last-modified time in milliseconds
     * and a length in bytes. Folders and the placeholder use -1 for both numbers, which hides the
     * details line.
     */
    private class FileEntry {
        public String name;
        public int iconRes;
        public long modified;
        public long size;

        // Note, modifed is a java timestamp: in milliseconds
        public FileEntry(String entryName, Integer icon, boolean canRead, long date,
                         long length) {
            name = entryName;
            iconRes = icon;
            modified = date;
            size = length;
        }

        /**
         * Picks the largest binary unit the size reaches and prints one decimal in the default
         * locale. For example, 1536 gives "1.5 KB", 3145728 gives "3.0 MB", and 500 gives "500"
         * followed by the localized bytes word. A negative size gives an empty string.
         */
        public String formatSize() {
            String result = "";
            if (size < 0) { return ""; }
            if (size >= 1024 * 1024 * 1024) {
                result = String.format(Locale.getDefault(), "%.1f GB",
                                       (float)size/(1024*1024*1024));
            } else if (size >= 1024 * 1024) {
                result = String.format(Locale.getDefault(), "%.1f MB",
                                       (float)size/(1024*1024));
            } else if (size >= 1024) {
                result = String.format(Locale.getDefault(), "%.1f KB",
                                       (float)size/1024);
            } else {
                result = Long.toString(size) + " " +
                            getResources().getString(R.string.bytes);
            }
            return result;
        }

        public String formatDate() {
            String result = "";
            Calendar mNow = Calendar.getInstance();
            // Whole minutes since modification, truncated. A time in the future gives a negative
            // count, which falls into the minutes branch.
            long interval = (mNow.getTimeInMillis() - modified)/60000;
            if (interval == 1) {
                result = getResources().getString(R.string.one_minute_ago);
            } else if (interval < 60) {
                result = String.format(getResources().getString(R.string.minutes_ago), interval);
            }
            else {
                // Example: 125 minutes gives 2 hours and 5 minutes. From 1440 minutes (24 hours)
                // on, the absolute date and time are shown instead, in the device's date and time
                // formats.
                long hours = interval/60;
                long minutes = interval - hours*60;
                if (hours < 24) {
                    result = String.format(getResources().getString(R.string.hours_ago), hours, minutes);
                } else {
                    Calendar mTime = Calendar.getInstance();
                    mTime.setTimeInMillis(modified);
                    Date mDate = mTime.getTime();
                    java.text.DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(getBaseContext());
                    java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(getBaseContext());
                    result = dateFormatter.format(mDate) + "  " + timeFormatter.format(mDate);
                }
            }
            return result;
        }

        public String toString() {
            return name;
        }
    }

    private void setupAdapter() {
        // The base adapter fills fileBrowserItem1 from toString, which is the name; this override
        // adds the icon and the details line.
        fileAdapter = new ArrayAdapter<FileEntry>(FileBrowser.this, R.layout.file_browser_item, R.id.fileBrowserItem1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the view
                View v = super.getView(position, convertView, parent);
                TextView nameView = v.findViewById(R.id.fileBrowserItem1);
                // an icon of -1 means no icon
                nameView.setCompoundDrawablesWithIntrinsicBounds(entries.get(position).iconRes != -1
                        ? entries.get(position).iconRes : 0,
                        0, 0, 0);
                nameView.setEllipsize(null); // disable ellipsising
                nameView.setCompoundDrawablePadding(dpToPx(3));
                TextView detailsView = v.findViewById(R.id.fileBrowserItem2);
                // A negative size marks folders and the placeholder, and these get a blank details
                // line.
                if (entries.get(position).size < 0) {
                    detailsView.setText("");
                } else {
                    detailsView.setText("  " + entries.get(position).formatDate() + " - " +
                               entries.get(position).formatSize());
                }
                return v;
            }

        };

    }

    private void setupUpButton() {
        // only the import layout has an up button
        if (requestCode != 8) return;
        ImageButton upDirButton = findViewById(R.id.upDirectoryButton);
        upDirButton.setOnClickListener
            (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pathDepth>0) {
                        navigateUp();
                    }
                }
            });
    }

    private void setupListView() {
        ListView listView = findViewById(R.id.fileListView);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg){
                File checkFile;
                // The path is built by joining currentDir and the name, then checked on disk. A
                // readable directory is entered and an unreadable one gives a toast. A file
                // returns its path, unless the row is the placeholder message.
                selectedName = entries.get(position).name;
                checkFile = new File(currentDir + "/" + selectedName);
                if (checkFile.isDirectory()) {
                    if (checkFile.canRead()) {
                        // pathDepth, pathStack and currentDir move together, so popDirectory can
                        // later undo this step.
                        pathDepth++;
                        pathStack.add(selectedName);
                        currentDir = new File("" + checkFile);
                        loadEntries();
                        fileAdapter.notifyDataSetChanged();
                        ListView listView = findViewById(R.id.fileListView);
                        listView.smoothScrollToPosition(0);
                        updatePathLabel();
                    } else {
                        showToast("Path does not exist or cannot be read");
                    }
                } else if (!showingEmpty) {
                    returnFilePath(checkFile.getAbsolutePath());
                }
            }
        });
    }

    /**
     * Orders names ignoring case, lowering them with Locale.US so the order does not depend on the
     * device language.
     */
    private class NameComparator implements Comparator<FileEntry> {
        public int compare(FileEntry f1, FileEntry f2) {
            return f1.name.toLowerCase(Locale.US).compareTo(f2.name.toLowerCase(Locale.US));
        }
    }

    /**
     * Removes the last path component and cuts currentDir at the last occurrence of that name. For
     * example, "/storage/emulated/0/Music" after popping "Music" becomes "/storage/emulated/0/".
     * entries is cleared for the reload that follows.
     */
    private void popDirectory() {
        String s = pathStack.remove(pathStack.size()-1);
        currentDir = new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(s)));
        entries.clear();
    }

    /**
     * Rebuilds entries for currentDir. It lists readable, non-hidden folders (import mode only)
     * sorted by name, then .wav and .mp3 files sorted by name, or a single message row when
     * nothing matched. Nothing is added if the directory is missing or unreadable.
     */
    private void loadEntries() {
        try {
            // Creates the directory if needed. A SecurityException is ignored, and the exists and
            // canRead check below then decides whether anything is listed.
            currentDir.mkdirs();
        }
        catch(SecurityException e) {
        }
        entries.clear();
        if (currentDir.exists() && currentDir.canRead()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    File sel = new File(dir, name);
                    boolean readable = showUnreadable | sel.canRead();
                    // This filter is a first pass only; the loop below still drops hidden or
                    // unreadable folders and every file that is not .wav or .mp3.
                    if (filterMode == 1) {
                        // directories only
                        return sel.isDirectory() && readable;
                    } else if (filterMode == 2) {
                        return readable;
                    }
                    return true;
                }
            };

            String [] names = currentDir.list(filter);
            List<FileEntry> fileEntries = new ArrayList<FileEntry>();
            List<FileEntry> dirEntries = new ArrayList<FileEntry>();
            showingEmpty = false;

            long date;
            long size;
            for(int i=0; i < names.length; i++) {
                File mFile = new File(currentDir, names[i]);
                boolean readable = mFile.canRead();
                if (mFile.isDirectory()) {
                    if (readable && !names[i].startsWith(".")) {
                        dirEntries.add(new FileEntry(names[i], R.drawable.ic_folder_open_white, readable,
                                                     -1, -1));
                    }
                } else if ((names[i].toLowerCase(Locale.US).endsWith(".wav"))|
                           (names[i].toLowerCase(Locale.US).endsWith(".mp3"))) {
                    // Only files whose lowercased name ends in .wav or .mp3 reach this branch;
                    // other files are skipped.
                    date = mFile.lastModified();
                    size = mFile.length();
                    fileEntries.add(
                                    new FileEntry(names[i], R.drawable.ic_audiotrack_white, readable,
                                                  date, size));
                }
            }
            if (dirEntries.size() != 0) {
                Collections.sort(dirEntries, new NameComparator());
            }
            if (fileEntries.size() != 0) {
                Collections.sort(fileEntries, new NameComparator());
            }

            // Folders are listed only in import mode, so other modes show just the audio files in
            // one directory.
            if (requestCode == 8) {
                entries.addAll(dirEntries);
            }
            entries.addAll(fileEntries);

            // no audio files: show a message entry instead
            if (entries.size()==0) {
                showingEmpty = true;

                String msg = getResources().getString(R.string.no_audio_file);
                // In share mode the message also carries the export_before_share hint, after a
                // blank line.
                if (requestCode == 9) {
                    msg = msg + '\n' + '\n' +
                              getResources().getString(R.string.export_before_share);
                }
                entries.add(new FileEntry(msg,
                                          -1, true, -1, -1));
            }
        }
    }

    /**
     * Reverses one step of the click handler: depth and stack shrink, then the list reloads,
     * scrolls to the top and the label updates.
     */
    private void navigateUp() {
        pathDepth--;
        popDirectory();
        loadEntries();
        fileAdapter.notifyDataSetChanged();
        ListView listView = findViewById(R.id.fileListView);
        listView.smoothScrollToPosition(0);
        updatePathLabel();
    }

    /**
     * Splits on "/", so "/storage/emulated/0" gives "", "storage", "emulated", "0"; the leading
     * empty element makes updatePathLabel start with "/". For "/" itself, split returns no
     * elements and the stack stays empty.
     */
    private void initPathStack() {
        pathStack.clear();
        String[] mNames = currentDir.getAbsolutePath().split("/");
        for (int i=0; i<mNames.length; i++) {
            pathStack.add(mNames[i]);
        }
    }

    /**
     * Uses the "directoryPath" extra when it names an existing directory. Otherwise it uses
     * external storage in import mode or the export path in other modes, falling back to "/" when
     * external storage is not a readable directory.
     */
    private void resolveInitialDirectory() {
        String initPath = getIntent().getStringExtra("directoryPath");
        if (initPath != null && initPath.length() > 0) {
            File initDir = new File(initPath);
            if (initDir.isDirectory()) {
                currentDir = initDir;
            }
        }
        if (currentDir == null) {
            if ((Environment.getExternalStorageDirectory().isDirectory()) &&
                (Environment.getExternalStorageDirectory().canRead())) {
                if (requestCode == 8) {
                    currentDir = Environment.getExternalStorageDirectory();
                } else {
                    currentDir = new File(BrilarixActivity.getExportPath());
                }
            } else {
                currentDir = new File("/");	   
            }
        }
        // Counts the same split elements that initPathStack pushes, so "/storage/emulated/0" gives
        // 4 and "/" gives 0.
        pathDepth = currentDir.getAbsolutePath().split("/").length;
    }

    /**
     * Joins the stack with a "/" after each part, so "", "storage", "emulated" gives
     * "/storage/emulated/". An empty stack shows "/" and disables the up button.
     */
    private void updatePathLabel() {
        if (requestCode != 8) return;
        String path = "";
        for (int i=0; i<pathStack.size(); i++) {
            path += pathStack.get(i) + "/";
        }
        if (pathStack.size()==0) {
            findViewById(R.id.upDirectoryButton).setEnabled(false);
            path = "/";
        } else {
            findViewById(R.id.upDirectoryButton).setEnabled(true);
        }
        TextView currentDirectoryTextView = findViewById(R.id.currentDirectoryTextView);
        currentDirectoryTextView.setText(path);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mIntent = getIntent();
        // The value is -1 when the extra is absent, which takes the share layout like any value
        // other than 8.
        requestCode = mIntent.getIntExtra("requestCode", -1);
        // 8: import, 9: share
        if (requestCode == 8) {
            setContentView(R.layout.import_file_browser);
        } else {
            setContentView(R.layout.share_file_browser);
        }

        Toolbar toolbar = findViewById(R.id.filebrowser_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            if (requestCode == 8) {
                getSupportActionBar().setTitle(R.string.text_import);
            } else {
                getSupportActionBar().setTitle(R.string.share);
            }
        }

        // Must be set before loadEntries builds its filter.
        filterMode = 2;

        // The order matters. currentDir must be resolved before the path stack and entries are
        // built, entries must be filled before the adapter wraps them, and the adapter must exist
        // before setupListView attaches it.
        resolveInitialDirectory();

        initPathStack();

        loadEntries();

        setupAdapter();

        setupUpButton();

        setupListView();

        updatePathLabel();

        // Shown while BrilarixActivity.shouldShowShareMessage is true. The dialog is not
        // cancelable, so it closes only through OK, which calls setShowShareMessage(false) if the
        // box is ticked.
        if ((requestCode==9) && BrilarixActivity.shouldShowShareMessage()) {
            ScrollView scroller = new ScrollView(this);
            scroller.setPadding(0, dpToPx(10), 0, dpToPx(10));

            LinearLayout contents;
            contents = new LinearLayout(this);
            contents.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
            contents.setOrientation(LinearLayout.VERTICAL);

            final TextView messageView = new TextView(this);
            messageView.setPadding(dpToPx(5), dpToPx(5), dpToPx(20), dpToPx(15));
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            messageView.setTextColor(getResources().getColor(R.color.primary_text));
            messageView.setGravity(Gravity.LEFT);
            messageView.setText(R.string.share_message);

            final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this);
            dontShowAgain.setPadding(0, 0, 0, 0);
            dontShowAgain.setText(R.string.dont_show_again);
            dontShowAgain.setChecked(false);

            contents.addView(messageView);
            contents.addView(dontShowAgain);
            scroller.addView(contents);

            AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
            builder.setTitle(R.string.info);
            builder.setView(scroller);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    if (dontShowAgain.isChecked()) BrilarixActivity.setShowShareMessage(false);
                }
            });
            
            builder.show();
        }
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without calling setResult, so the caller gets RESULT_CANCELED and no path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return false;
        }
    }


    private void showToast(String userMessage) {
        Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 gives 8.25 + 0.5 = 8.75, truncated to 8.
     */
    private int dpToPx(float valueInDp) {
	    DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
	    return (int) (valueInDp * metrics.density + 0.5f);
    }

    /**
     * The caller reads the path from the "filePathRet" extra.
     */
    private void returnFilePath(String fullPath) {
        Intent mIntent = new Intent();
        mIntent.putExtra("filePathRet", fullPath);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }
}
