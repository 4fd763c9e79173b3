package com.brilarix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;

public class EventUndoManager {
    private String basePath;
    private int slot;
    private ArrayList<EventItem> events;
    private ArrayList<InstrumentsUndoRedoItem> undoHistory;
    private int undoIndex;

    private boolean canUndoOrRedo() {
        return canUndo() || canRedo();
    }

    private void saveUndoState() {
        //
        // 1. Open a file to hold the saved undo data
        //
        File f = new File(basePath + "temp/u" + slot);

        //
        // 2. Write the undo data to the file
        //
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            //
            // 1. Create an output stream to use to write the undo data
            //
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);

            //
            // 2. Add an item to the beginning of a copy of the history list that holds the current position in the
            //    undo history (the in-memory history stays unchanged)
            //
            ArrayList<InstrumentsUndoRedoItem> savedHistory = new ArrayList<>(undoHistory);
            // The header's action field carries undoIndex, not an add or remove code.
            // loadUndoState strips element 0 and reads it back, so every saved list is one longer
            // than the history. Working on a copy keeps the live list aligned with undoIndex.
            savedHistory.add(0, new InstrumentsUndoRedoItem(undoIndex, null, null, 0));

            //
            // 3. Write the data to the file
            //
            oos.writeObject(savedHistory);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            //
            // 3. Close the file
            //
            try {
                oos.close();
                fos.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Create a new EventUndoManager that will manage events for a slot.
     *
     * @param basePath The base path that all of the requested sequence files are in
     * @param slot     Slot number of the project
     */
    public EventUndoManager(String basePath, int slot) {
        this.basePath = basePath;
        this.slot = slot;
        events = new ArrayList<>();
        undoHistory = new ArrayList<>();
        undoIndex = 0;

        // History is loaded before events, and if the slot has no events file both stay empty.
        loadEvents();
    }

    /**
     * Check whether or not there is any redo data.
     *
     * @return whether or not there is any redo data
     */
    public boolean canRedo() {
        // Entries before undoIndex are applied and can be undone. Entries from undoIndex on can be
        // redone.
        return undoIndex < undoHistory.size();
    }

    /**
     * Check whether or not there is any undo data.
     *
     * @return whether or not there is any undo data
     */
    public boolean canUndo() {
        return undoIndex > 0;
    }

    /**
     * This finds the next event of the same note, of either type, or -1 if none. Callers pass a
     * note-on index and treat the result as its off.
     */
    private int findNextSameNote(int index) {
        EventItem lastEvent = events.get(index);
        int i = index + 1;

        //
        // 1. Loop through to find the next event with the same note number (assuming the previous event searched
        //    for was actually on at this index)
        //
        while(i < events.size()) {
            EventItem event = events.get(i);

            //
            // 1. If the note numbers match, return the index of the event matching the note number
            //
            if(event.getNote() == lastEvent.getNote()) {
                return i;
            }

            i++;
        }

        return -1;
    }

    private int findPreviousSameNote(int index) {
        EventItem lastEvent = events.get(index);
        int i = index - 1;

        //
        // 1. Loop backwards to find the previous event with the same note number
        //
        while(i >= 0) {
            EventItem event = events.get(i);

            //
            // 1. If the note numbers match, return the index of the event matching the note number
            //
            if(event.getNote() == lastEvent.getNote()) {
                return i;
            }

            i--;
        }

        return -1;
    }

    /**
     * This matches on time, type and note only, so the first equal event at that time is returned.
     * It gives -1 once a later time is reached.
     */
    private int indexOfItem(EventItem firstItem) {
        int i = indexAtTime(firstItem.getAbsoluteTime());

        //
        // 1. Loop through until we find the event that matches the inputted event item; we start from the first
        //    event at the time
        //
        while(i < events.size()) {
            if(events.get(i).getAbsoluteTime() > firstItem.getAbsoluteTime()) {
                return -1;
            } else if(events.get(i).getAbsoluteTime() == firstItem.getAbsoluteTime()) {
                if(events.get(i).getType() == firstItem.getType() && events.get(i).getNote() == firstItem.getNote()) {
                    return i;
                }
            }

            i++;
        }

        return -1;
    }

    /**
     * Load in all of the events for this slot. Then read in the saved undo state for the slot.
     *
     * @return success when loading
     */
    private boolean loadEvents() {
        //
        // 1. Open up the saved events file to read in the data
        //
        File f = new File(basePath + "e" + slot);
        // Undo state is loaded only when an events file exists. false means only that the file is
        // absent; a failed read still returns true.
        if(!f.exists()) {
            return false;
        }

        //
        // 2. Load the undo history
        //
        loadUndoState();

        //
        // 3. Read the data into the events array
        //
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            //
            // 1. Create an input stream to read in the object
            //
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);

            //
            // 2. Read in the events
            //
            events = (ArrayList<EventItem>)(ois.readObject());
        } catch(Exception ex) {
            ex.printStackTrace();
            // Without its events the loaded history has nothing to undo or redo.
            undoHistory = new ArrayList<>();
            undoIndex = 0;
        } finally {
            //
            // 3. Close the input stream
            //
            try {
                if(ois != null) {
                    ois.close();
                }
                fis.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Load in all of the undo data for this slot. Then restore the undo index position.
     */
    private void loadUndoState() {
        //
        // 1. Check if the undo file already exists
        //
        File f = new File(basePath + "temp/u" + slot);
        if(!f.exists()) {
            return;
        }

        //
        // 2. Read the data into the undo history array
        //
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            //
            // 1. Create an input stream to read in the object
            //
            fis = new FileInputStream(f);
            ois = new ObjectInputStream(fis);

            //
            // 2. Read in the undo history; the first item holds the saved undo index
            //
            undoHistory = (ArrayList<InstrumentsUndoRedoItem>)(ois.readObject());
            // Element 0 is the header written by saveUndoState, and its action value is the saved
            // undo position.
            undoIndex = undoHistory.remove(0).getAction();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            //
            // 3. Close the input stream
            //
            try {
                if(ois != null) {
                    ois.close();
                }
                fis.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Redo the most recent action on the redo stack.
     */
    public void redo() {
        //
        // 1. Check to see if we can redo the most recent action
        //
        if(!canRedo()) {
            return;
        }

        //
        // 2. Get the next action
        //
        InstrumentsUndoRedoItem nextAction = undoHistory.get(undoIndex);
        int bundled = nextAction.getBundled();

        //
        // 3. Add the undo event (re-add the event to the list of events)
        //
        if(nextAction.getAction() == InstrumentsUndoRedoItem.INSERT_NOTE) { // add note
            EventItem undoNoteOne = nextAction.getFirstItem();
            EventItem undoNoteTwo = nextAction.getSecondItem();

            int indexOne = indexAfterTime(undoNoteOne.getAbsoluteTime());
            int indexTwo = indexAtTime(undoNoteTwo.getAbsoluteTime());

            // This uses the same slots and order as addNote. The off goes first, at the higher
            // index, so the precomputed lower index stays valid.
            events.add(indexTwo, undoNoteTwo);
            events.add(indexOne, undoNoteOne);
        } else { // remove note
            int index = indexOfItem(nextAction.getFirstItem());
            // This assumes the next event with this note is the pair's note-off. addNote refuses
            // overlapping copies of one note, which keeps that true.
            int nextIndex = findNextSameNote(index);
            // The higher index is removed first. Removing the on event first would shift the off
            // event down by one.
            events.remove(nextIndex);
            events.remove(index);
        }

        //
        // 4. Update the index of the undo stack
        //
        undoIndex++;

        //
        // 5. Check if this action is bundled (so if it is the start/middle of a bundle, recursively redo the action)
        //
        if(bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_NEXT || bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_BOTH) { // is start/middle of bundle
            // Bundle codes are 1 to start, 3 to continue and 2 to end, and any other value stands
            // alone. Redo walks forward from a start until it applies an end. For example, codes
            // 1, 3, 2 redo as one step over three calls.
            redo();
        }
    }

    /**
     * Undo the most recent action on the undo stack.
     */
    public void undo() {
        //
        // 1. Check to see if we can undo the most recent action
        //
        if(!canUndo()) {
            return;
        }

        //
        // 2. Get the last action
        //
        undoIndex--;

        // undoIndex points one past the last applied action, so it is decremented before reading.
        // redo reads at undoIndex and then increments it.
        InstrumentsUndoRedoItem lastAction = undoHistory.get(undoIndex);
        int bundled = lastAction.getBundled();

        //
        // 3. Undo the event
        //
        if(lastAction.getAction() == InstrumentsUndoRedoItem.INSERT_NOTE) { // add note
            int index = indexOfItem(lastAction.getFirstItem());
            int nextIndex = findNextSameNote(index);
            // The off is removed before the on, so nextIndex still points at the off.
            events.remove(nextIndex);
            events.remove(index);
        } else { // remove note
            EventItem noteOne = lastAction.getFirstItem();
            EventItem noteTwo = lastAction.getSecondItem();

            int indexOne = indexAfterTime(noteOne.getAbsoluteTime());
            int indexTwo = indexAtTime(noteTwo.getAbsoluteTime());

            // This uses the same slots and order as addNote. The off goes first, so the
            // precomputed on index is not shifted.
            events.add(indexTwo, noteTwo);
            events.add(indexOne, noteOne);
        }

        //
        // 4. Check if this action is bundled (so if it is the middle/end of a bundle, recursively undo the action)
        //
        if(bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_PREVIOUS || bundled == InstrumentsUndoRedoItem.BUNDLED_WITH_BOTH) { // is middle/end of bundle
            // Undo walks back from an end until it reaches a start, which does not recurse.
            undo();
        }
    }

    /**
     * This looks forward from i for any event of this note strictly before nextTime. Events at
     * nextTime itself are allowed, so a following note may start exactly where the new one ends.
     * Events at the new note's own start time lie before i and are left to findConflictingNote.
     */
    private int findMatchingNote(int note, int i, int nextTime) {
        while(i < events.size()) {
            EventItem event = events.get(i);

            //
            // 1. Break if we hit a time greater than or equal to the end of the note being placed
            //
            if(event.getAbsoluteTime() >= nextTime) {
                break;
            }

            //
            // 2. If the next encountered note number matches the note number being placed, the same note is already
            //    on for the duration of the note that is being placed
            //
            if(event.getNote() == note) {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * This scans backwards from startIndex down to prevOffTime. startIndex is clamped because
     * indexAfterTime may return the list size. The event at startIndex itself lies after the new
     * note's time, so it is skipped. The nearest same-note event decides: an off means the note is
     * closed, and an on means it still sounds. With lookBackSteps 4, prevOffTime is time - 52, and
     * older events are not examined.
     */
    private int findConflictingNote(int note, int startIndex, int prevOffTime) {
        int i = Math.min(startIndex, events.size() - 1);

        while(i >= 0) {
            EventItem event = events.get(i);

            //
            // 1. Break if we hit a time lower than the earliest time to be searched
            //
            if(event.getAbsoluteTime() < prevOffTime) {
                break;
            }

            //
            // 2. If the next encountered note number matches the note number being placed, the same note is already
            //    on for the start of the note that is being placed
            //
            if(event.getNote() == note && i != startIndex) {
                if(event.getType() == EventItem.NOTE_OFF) { // off
                    break;
                } else if(event.getType() == EventItem.NOTE_ON) { // on
                    return i;
                }
            }

            i--;
        }

        return -1;
    }

    /**
     * The events must stay sorted by absolute time for the binary search. This returns the first
     * index at this time, or the insertion point if none exists. For times 10, 20, 20, 30, a time
     * of 20 gives 1 and 25 gives 3.
     */
    public int indexAtTime(int absoluteTime) {
        //
        // 1. Binary search for an item with the specified absolute time
        //
        int index = Collections.binarySearch(events, new EventItem(absoluteTime, 0, 0, 0, 0));

        //
        // 2. If the event at the specified time doesn't exist yet, return the index where an event at the
        //    specified time should go
        //
        if(index < 0) {
            // binarySearch encodes a miss as -(insertion point) - 1, so -4 becomes 3.
            return Math.abs(index) - 1;
        } else {
            //
            // 3. Otherwise, back up until we hit an event with a lower absolute time (to find the very first
            //    event at the absolute time)
            //
            while(index != 0) {
                EventItem item = events.get(index - 1);

                if(item.getAbsoluteTime() != absoluteTime) {
                    break;
                }

                index--;
            }

            return index;
        }
    }

    /**
     * This returns the index just past the last event at this time, or the insertion point if none
     * exists. For times 10, 20, 20, 30, both 20 and 25 give 3.
     */
    public int indexAfterTime(int absoluteTime) {
        //
        // 1. Binary search for an item with the specified absolute time
        //
        int index = Collections.binarySearch(events, new EventItem(absoluteTime, 0, 0, 0, 0));

        //
        // 2. If no event at the specified time exists, return the index where an event at the specified time
        //    should go
        //
        if(index < 0) {
            return Math.abs(index) - 1;
        } else {
            //
            // 3. Otherwise, find the first event whose absolute time differs from the time specified (or the end
            //    of the list if the last event is reached)
            //
            while(true) {
                // The last event matches, so the position past it is the end of the list.
                if(index == events.size() - 1) {
                    return events.size();
                }

                EventItem item = events.get(index + 1);
                index++;

                if(item.getAbsoluteTime() != absoluteTime) {
                    return index;
                }
            }
        }
    }

    /**
     * The argument is a position in the event list, and positions at or past the end give null.
     */
    public EventItem getEvent(int index) {
        if(index >= events.size()) {
            return null;
        } else {
            return events.get(index);
        }
    }

    /**
     * Bars are ceil(last event time / ((1920 / resolution) * timeSignature)), and the integer
     * division is done first. Resolution 4 and time signature 4 give 1920 ticks a bar, so a last
     * event at 3900 makes 3 bars. resolution must be nonzero. The last event is the latest because
     * the list is time-ordered.
     */
    public void saveEvents(int timeSignature, int resolution) {
        //
        // 1. If there is not any undo or redo data, don't need to save the events
        //
        if(!canUndoOrRedo()) {
            // With no history, nothing was recorded since load, so the files are left as they are.
            return;
        }

        //
        // 2. Open up a file to hold the saved events
        //
        File f = new File(basePath + "e" + slot);

        //
        // 3. If there are not any events, delete any event list in its place and return
        //
        if(events.size() == 0) {
            // An emptied slot keeps no events file, and its undo state is not written. loadEvents
            // stops when that file is missing, so the slot reopens with no history.
            if(f.exists()) {
                f.delete();
            }

            EventUndoManager.updateBarMapping(basePath, slot, 0);

            return;
        }

        //
        // 4. Update the number of bars in the sequence
        //
        EventUndoManager.updateBarMapping(basePath, slot, (int) Math.ceil(events.get(events.size() - 1).getAbsoluteTime() / (float) ((1920 / resolution) * timeSignature)));

        //
        // 5. Save the undo history
        //
        saveUndoState();

        //
        // 6. Write the events to the file
        //
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            //
            // 1. Create an output stream to use to write the events
            //
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);

            //
            // 2. Write the data to the file
            //
            oos.writeObject(events);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            //
            // 3. Close the file
            //
            try {
                oos.close();
                fos.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public int addNote(int time, int note, int duration, int velocity, int lookBackSteps, int bundled, boolean justCheck) {
        EventItem noteOn = new EventItem(time, EventItem.NOTE_ON, note, duration, velocity);
        int offTime = time + duration;
        EventItem noteOff = new EventItem(offTime, EventItem.NOTE_OFF, note, duration, 0);

        //
        // 1. Find the index of the events for the note on and note off notes being placed
        //
        int nextIndex = indexAfterTime(time);
        int offIndex = indexAtTime(offTime);

        //
        // 2. Check if there is already a note on for the note that is being placed right before it
        //
        int conflictingNote = findConflictingNote(note, nextIndex, time - lookBackSteps * 13);

        //
        // 2.1. If there is already a note on, this event cannot be placed (since there are two note on events together)
        //
        if(conflictingNote >= 0) {
            // Conflicts come back as -index - 1, so index 0 is still negative; a conflicting event
            // at 5 returns -6. A non-negative result is the inserted note-on's index, or 0 from a
            // passing check.
            return -conflictingNote - 1;
        }

        //
        // 3. Check if there is already a note on within the time-span of the note that is being placed
        //
        conflictingNote = findMatchingNote(note, nextIndex, offTime);

        //
        // 3.1. If there is already a note on, this event cannot be placed (since as of now the same note cannot be on
        //      twice at the same time; i.e. the recorded data wouldn't be able to be used for any off event properly)
        //
        if(conflictingNote >= 0) {
            return -conflictingNote - 1;
        }

        //
        // 4. If this code is just being used as a checking function for whether or not the event is allowed, return 0
        //
        if(justCheck) {
            // A passing check inserts nothing and leaves the undo history untouched.
            return 0;
        }


        //
        // add the events into the proper place
        //
        events.add(offIndex, noteOff);
        events.add(nextIndex, noteOn);

        //
        // 5. Remove each future entry in the undo history after the undo index (they can no longer be redone
        //    because of this new event)
        //
        int i = undoIndex;
        // i never changes, and each removal shifts the tail down, so this clears every entry from
        // undoIndex on.
        while(i < undoHistory.size()) {
            undoHistory.remove(i);
        }

        //
        // 6. Add this action to the undo history and update the index in the undo history
        //
        undoHistory.add(new InstrumentsUndoRedoItem(InstrumentsUndoRedoItem.INSERT_NOTE, noteOn, noteOff, bundled));
        undoIndex++;

        return nextIndex;
    }

    /**
     * index must point at a note-on, and its off is the next same-note event. If none follows, this
     * returns false with the history unchanged.
     */
    public boolean removeNote(int index, int bundled) {
        int nextIndex = findNextSameNote(index);

        //
        // 1. If the same note-off event was not found to follow the note-on event at the index, return false
        //
        if(nextIndex < 0) {
            return false;
        }

        //
        // 2. Fetch the events (note-on and note-off events) at the index and nextIndex positions of the events array
        //
        EventItem noteOn = events.get(index);
        EventItem noteOff = events.get(nextIndex);

        //
        // 3. Remove the events from the list
        //
        events.remove(nextIndex);
        events.remove(index);

        //
        // 4. Remove each future entry in the undo history after the undo index (they can no longer be redone
        //    because of this removal)
        //
        int i = undoIndex;
        while(i < undoHistory.size()) {
            undoHistory.remove(i);
        }

        //
        // 5. Add this action to the undo history and update the index in the undo history
        //
        undoHistory.add(new InstrumentsUndoRedoItem(InstrumentsUndoRedoItem.REMOVE_NOTE, noteOn, noteOff, bundled));
        undoIndex++;

        //
        // 6. The note was removed
        //
        return true;
    }

    /**
     * A hit covers [on, on + duration). Scanning from startTime misses ons before it, so a
     * same-note off inside the window reaches back to its on. For an on at 100 with duration 50,
     * checked at 130 with startTime 120, the off at 150 finds it. Events at endTime are still
     * scanned.
     */
    public int findNoteAt(int note, int relativeTime, int startTime, int endTime) {
        //
        // 1. If the time to be checked is not within the start and end times, return -1; this eliminates
        //    unnecessary checking of notes being on
        //
        if(relativeTime < startTime || relativeTime >= endTime) {
            return -1;
        }

        //
        // 2. Loop through the events starting at the start time
        //
        int i = indexAtTime(startTime) - 1;

        while(++i < events.size()) {
            //
            // 1. Get the current event and its absolute time; if the absolute time of the event is greater than the
            //    end time, return -1 (no other events past that point could match anyway)
            //
            EventItem event = events.get(i);
            int onTime = event.getAbsoluteTime();

            if(onTime > endTime) {
                break;
            }

            //
            // 2. Check if this note matches the note passed in
            //
            if(event.getNote() == note) {
                //
                // 1. Get the duration of this note
                //
                int duration = event.getDuration();

                //
                // 2. With the current note, if it is an on event
                //
                if(event.getType() == EventItem.NOTE_ON) { // on event
                    //
                    // 1. Return the index of the on event if the time being checked is within the note's duration
                    //    after it
                    //
                    if(relativeTime >= onTime && relativeTime < onTime + duration) {
                        return i;
                    }
                } else {
                    //
                    // 1. Return the index of the matching on event if the time being checked is within the note's
                    //    duration before this off event
                    //
                    if(relativeTime >= onTime - duration && relativeTime < onTime) {
                        return findPreviousSameNote(i);
                    }
                }
            }
        }

        //
        // 3. No note was found at the given time, so return -1
        //
        return -1;
    }

    /**
     * numbars is text with alternating lines: a slot, then its bar count. The whole file is read
     * before it is reopened for writing, because opening a FileOutputStream truncates it.
     */
    public static void updateBarMapping(String basePath, int slot, int numBars) {
        //
        // 1. Store all of the bar values into an array
        //
        FileInputStream fis = null;
        InputStreamReader isr = null;
        String[] values = null;

        //
        // 1. Check if the numbars file already exists
        //
        File f = new File(basePath + "numbars");
        if(f.exists() && f.length() != 0) {
            // Twice the byte length leaves spare chars. They stay '\0' and end up in the last
            // split piece.
            char[] in = new char[(int) (f.length() * 2)];

            try {
                //
                // 1. Open an input stream and input stream reader to read the values in
                //
                fis = new FileInputStream(f);
                isr = new InputStreamReader(fis);

                //
                // 2. Read the values into the input array and split to get each of the stored the slot numbers into a slot -> bar
                //    number mapping
                //
                isr.read(in);
                values = (new String(in)).split("\n");
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                //
                // 4. Close the input stream reader and input stream
                //
                try {
                    isr.close();
                    fis.close();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        //
        // 2. Write the bar mapping to the file
        //
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            //
            // 1. Open an output stream and output stream writer to write the values out
            //
            fos = new FileOutputStream(f);
            osw = new OutputStreamWriter(fos);

            //
            // 2. Loop through the bar mapping values and output them
            //
            boolean found = false;

            if(values != null) {
                // Stepping in pairs with i < length - 1 drops an unpaired last piece. For example,
                // "3\n12\n" splits into "3", "12" and the NUL tail, so only i = 0 runs.
                for(int i = 0; i < values.length - 1; i += 2) {
                    osw.write(values[i] + "\n");

                    // Every pair for this slot gets the new count, and other pairs are copied as
                    // read.
                    if(Integer.parseInt(values[i]) == slot) {
                        osw.write(Integer.toString(numBars) + "\n");
                        found = true;
                    } else {
                        osw.write(values[i + 1] + "\n");
                    }
                }
            }

            //
            // 3. If this slot wasn't stored before, store it at the end
            //
            if(!found) {
                osw.write(Integer.toString(slot) + "\n");
                osw.write(Integer.toString(numBars) + "\n");
            }

            //
            // 4. Flush out the output stream writer to write all of the remaining data to the stream
            //
            osw.flush();
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            //
            // 6. Close the output stream writer and output stream
            //
            try {
                osw.close();
                fos.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
