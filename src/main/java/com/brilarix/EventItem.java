/*
 * Holds one timed note event with its note, duration and velocity, serializable and sortable by
 * absolute time.
 */
package com.brilarix;

import java.io.Serializable;

public class EventItem implements Comparable<EventItem>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values for mType, which the constructor stores as given.
     */
    public static final int NOTE_OFF = 0;
    public static final int NOTE_ON = 1;

    private int mAbsoluteTime;
    private int mType;
    private int mNote;
    private int mDuration;
    private int mVelocity;

    public EventItem(int time, int type, int note, int duration, int velocity) {
        super();
        mAbsoluteTime = time;
        mType = type;
        mNote = note;
        mDuration = duration;
        mVelocity = velocity;
    }

    public int getAbsoluteTime() {
        return mAbsoluteTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public int getNote() {
        return mNote;
    }

    public int getType() {
        return mType;
    }

    public int getVelocity() {
        return mVelocity;
    }

    /**
     * Moves the event in time by dt; a negative dt moves it earlier.
     */
    public void incrementTime(int dt) {
        mAbsoluteTime += dt;
    }

    @Override
    public int compareTo(EventItem other) {
        // Earlier events sort first: 40 against 100 gives -60, so the 40 event comes before.
        return mAbsoluteTime - other.getAbsoluteTime();
    }
}
