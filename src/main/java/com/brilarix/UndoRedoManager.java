package com.brilarix;

import android.os.Environment;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * This class manages all undo-redo stacks, one per track.
 */
public class UndoRedoManager {
	/**
	 * Current position (& total number of entries) in all stacks.
	 */
	private int[] cursors = null;
	/**
	 * Undo-redo stacks for all tracks. 
	 */
	private ArrayList<ArrayList<UndoEntry>> stacks = null;
	/**
	 * Directory in which we'll write the undo-redo data. 
	 */
	private String baseDir = null;
	
	/**
	 * Initializer. Picks the directory for the undo-redo data and
	 * clears any data left over from earlier runs.
	 */
	public UndoRedoManager() {
		cursors = new int[8];
		stacks = new ArrayList<ArrayList<UndoEntry>>(8);
		for (int i = 0; i < 8; ++i) {
			cursors[i] = 0;
			stacks.add(i, new ArrayList<UndoEntry>());
		}
		
		// Entries can be null when a storage volume is unavailable.
		File[] files = ContextCompat.getExternalFilesDirs(BrilarixActivity.getInstance(), null);
		
		// Use an app-specific external directory when available, preferring the
		// second one if it has at least as much free space as the first one.
	    if (files.length == 1)
	    	if (files[0] == null)
	    		baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo";
	    	else
	    		baseDir = files[0].getAbsolutePath() + "/UndoRedo";
	    else
	    	if (files[1] == null)
		    	if (files[0] == null)
		    		baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo";
		    	else
		    		baseDir = files[0].getAbsolutePath() + "/UndoRedo";
		    else if (files[0] == null)
		    	baseDir = files[1].getAbsolutePath() + "/UndoRedo";
		    else
		    {
		        // On a tie the second directory wins.
		        if (files[1].getFreeSpace() >= files[0].getFreeSpace())
		        	baseDir = files[1].getAbsolutePath() + "/UndoRedo";
		        else
		    		baseDir = files[0].getAbsolutePath() + "/UndoRedo";
		    }

		// Remove undo-redo data left over in any of the possible locations.
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo");
		// A previous run may have used any of these locations, so all of them are cleared.
		if (f.exists())
			AppUtils.deleteRecursive(f);
		if (files[0] != null)
		{
			f = new File(files[0].getAbsolutePath() + "/UndoRedo");
			if (f.exists())
				AppUtils.deleteRecursive(f);
		}
	    if (files.length > 1)
	    	if (files[1] != null)
	    	{
	    		f = new File(files[1].getAbsolutePath() + "/UndoRedo");
	    		if (f.exists())
	    			AppUtils.deleteRecursive(f);
	    	}
		
		// Start with an empty directory
		File validSaveFolder = new File(baseDir);
		if (validSaveFolder.exists())
			AppUtils.deleteRecursive(validSaveFolder);
		if (!validSaveFolder.mkdirs())
		{
			// Fall back to the shared external storage directory.
	    	baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilarix/UndoRedo";
			new File(baseDir).mkdirs();
		}
	}
	
	/**
	 * Rids disk of all stored undo data and resets current positions in stacks.
	 */
	public void reset() {
		// baseDir is removed with its contents and made again empty, so hasSpaceFor() can
		// measure it.
		File f = new File(baseDir);
		if (f.exists())
			AppUtils.deleteRecursive(f);
		f.mkdirs();

		stacks.clear();
		stacks = new ArrayList<ArrayList<UndoEntry>>(8);
		for (int i = 0; i < 8; ++i) {
			cursors[i] = 0;
			stacks.add(i, new ArrayList<UndoEntry>());
		}
		
	}

	/**
	 * Returns the value of the next entry of type 0 or 3 that can be redone
	 * on the given track (-1 if there is none).
	 */
	public int peekRedo(int track) {
		
		if (cursors[track] < stacks.get(track).size())
		{
			// Scans upward from the cursor, skipping entries of other types, and reports the menu item of
			// the first type 0 or 3 entry.
			int counter = cursors[track];
			 
			do
			{
				UndoEntry entry 
					= stacks.get(track).get(counter);

				int type = entry.getType();
				if ((type == 0) || (type == 3))
					return stacks.get(track).get(counter).getMenuItemId();

				counter++;
			}
			while (counter < stacks.get(track).size());
		}
			 
		return -1;
	}
	
	/**
	 * Returns the value of the next entry that can be undone on the given track
	 * (-1 if nothing is to be undone). 
	 */
	public int peekUndo(int track) {
		if (cursors[track] > 0) {
			// The entry just below the cursor is the most recent one that can be undone.
			return stacks.get(track).get(cursors[track] - 1).getMenuItemId();
		}
				
		return -1;
	}
	
	/**
	 * Returns the entry to be redone on the given track and moves the
	 * position in its stack forward.
	 */
	public UndoEntry redo(int track) {
		// Requires cursors[track] < stack size; otherwise get() throws IndexOutOfBoundsException.
		UndoEntry entry = stacks.get(track).get(cursors[track]);
		++cursors[track];
		return entry;
	}
	
	/**
	 * Moves the position in the given track's stack back and returns
	 * the entry to be undone.
	 */
	public UndoEntry undo(int track) {
		// Requires cursors[track] > 0. Decrementing first returns the newest undoable entry, which
		// then becomes the first redoable one.
		--cursors[track];
		return stacks.get(track).get(cursors[track]);
	}
	
	/**
	 * Swaps the track's wav file with the one stored in the given entry's folder.
	 */
	static public void restoreTrack(int track, UndoEntry entry) {
		new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".env").delete();
		new File(BrilarixActivity.getProjectPath() + "Temp.wav").delete();
		// The current wav is parked as Temp.wav so it can be stored in the entry after the stored
		// copy takes its place, letting the next undo or redo swap them back.
		new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".wav").renameTo(
			new File(BrilarixActivity.getProjectPath() + "Temp.wav")
		);
		TrackState.deleteTrack(track, true, null);
		
		File temp = new File(entry.getPath() + "Track.wav");
		if (temp.exists()) {
			AppUtils.copy(
				temp,
				new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".wav")
			);
			// Removed after copying, so if the track had no wav the entry folder ends up with
			// none, and that absence is swapped back on the next call too.
			AppUtils.deleteRecursive(temp);
		}
		
		// Temp.wav exists only if the track had a wav before this call.
		temp = new File(BrilarixActivity.getProjectPath() + "Temp.wav");
		if (temp.exists()) {
			AppUtils.copy(
				temp,
				new File(entry.getPath() + "Track.wav")
			);
			temp.delete();
		}		
	}

	/**
	 * Deletes all undoable tasks from stack of given track, clearing the 
	 * corresponding undo folders.
	 */
	public void clearTrack(int track) {
		UndoEntry entry = null;
		File f = null;
		// Deletes from the front until empty, removing each entry's folder from disk.
		while (stacks.get(track).size() > 0) {
			entry = stacks.get(track).get(0);
			f = new File(entry.getPath());
			AppUtils.deleteRecursive(f);
			stacks.get(track).remove(0);
		}

		cursors[track] = 0;
	}
	
	/**
	 * Calculates an estimate of the free space needed to store data for
	 * some track, and returns true iff that space is available.
	 * 
	 * @param track	The audio track whose .wav, .env, .tsh and other files
	 * 				should be accounted for
	 * @param storageID		Only 0 is checked; any other value always
	 * 						reports enough space.
	 * @return	true iff enough available space was found.
	 */
	public boolean hasSpaceFor(int storageID, int track) {
		// Example: a 5,000,000-byte wav and a 20,000-byte env give needed = 5,120,000, and only
		// strictly more usable space passes.
		long needed = 100000;	// Some extra room
		File f = new File(baseDir);
		long freespace = f.getUsableSpace();
		
		// Any storageID other than 0 returns true before any file is measured.
		if (storageID != 0)
			return true;
		
		f = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".wav");
		if (f.exists())
			needed += f.length();
		
		f = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".env");
		if (f.exists())
			needed += f.length();
		
		f = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".lev");
		if (f.exists())
			needed += f.length();
		
		f = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".tsh");
		if (f.exists())
			needed += f.length();
		
		f = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(track + 1) + ".wav");
		if (f.exists())
			needed += f.length();

		f = new File(BrilarixActivity.getProjectPath() + "Original/Track" + Integer.toString(track + 1) + ".env");
		if (f.exists())
			needed += f.length();
		
		return (freespace > needed);
	}
	
	/**
	 * Creates a new undo directory for the given task and sets up an UndoEntry structure
	 * to which to commit it. 
	 */
	public UndoEntry push(int track, int type, int menuItemId) {
		// Each entry gets a folder named after the uptime in milliseconds; a folder already there
		// under that name is emptied first.
		String s = baseDir + "/" + Long.toString(SystemClock.uptimeMillis()) + "/";
		File f = new File(s);
		if (f.exists())
			AppUtils.deleteRecursive(f);
		
		(new File(s + "Original")).mkdirs();

		// Ensure redo is not possible from now on
		int i = cursors[track];
		// i is never advanced because remove() shifts the later entries down, so this drops every
		// redoable entry above the cursor along with its folder.
		while (i < stacks.get(track).size()) {
			UndoEntry entry = stacks.get(track).get(i);
			AppUtils.deleteRecursive(new File(entry.getPath()));
			stacks.get(track).remove(i);
		}
		
		UndoEntry newEntry = new UndoEntry(type, menuItemId, s);
		stacks.get(track).add(newEntry);
		// The cursor now equals the stack size, so peekRedo() returns -1 until something is
		// undone.
		++cursors[track];
		
		return newEntry;
	}

	/**
	 * Saves track's wav file into the given undo-related folder.
	 * 
	 * @param track	
	 * @param entry UndoEntry we're dealing with
	 */
	static public void saveTrack(int track, UndoEntry entry) {
		File temp = new File(BrilarixActivity.getProjectPath() + "Track" + Integer.toString(track + 1) + ".wav");
		// With no wav, nothing is stored, and restoreTrack() later finds no Track.wav in this
		// entry.
		if (!temp.exists())
			return;
		
		AppUtils.copy(
			temp,
			new File(entry.getPath() + "Track.wav")
		);
	}
	
	/**
	 * Writes values into a file inside the given undo-related folder.
	 *
	 *  @param values  Floats to write, one per line.
	 */
	static public void writeValues(UndoEntry entry, float[] values) {

		OutputStreamWriter writer = null;
		FileOutputStream stream = null;
		File file = new File(entry.getPath() + "values");
		
		try {
	        stream = new FileOutputStream(file);
	        writer = new OutputStreamWriter(stream);
	        
	        for (int i = 0; i < values.length; ++i) {
	        	// One value per line, written with Float.toString and ended by a newline.
	        	writer.write(Float.toString(values[i]) + "\n");
	        }
	        writer.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				writer.close();
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Returns the values from a file inside the given undo-related folder,
	 * leaving out the last line; see writeValues().
	 */
	static public float[] readValues(UndoEntry entry) {
		File file = new File(entry.getPath() + "values");
		if (file.exists()) {
			String[] lines = BrilarixActivity.readLines(file);
			// Fewer than two lines yields null rather than an empty array.
			if (lines.length < 2)
				return null;
			
			float[] values = new float[lines.length - 1];
			
			for (int i = 0; i < lines.length - 1; ++i) {
				values[i] = Float.parseFloat(lines[i]);
			}
			return values;	
		}
		else
			return null;
	}
}
