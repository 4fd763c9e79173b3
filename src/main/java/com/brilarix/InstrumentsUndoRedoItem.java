/*
 * Holds one undoable note edit: whether a note was inserted or removed, two EventItem references
 * that may be null, and a bundling code. All are set at construction and only read back through
 * getters. It is Serializable with a fixed serialVersionUID.
 */
package com.brilarix;

import java.io.Serializable;

public class InstrumentsUndoRedoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int INSERT_NOTE = 0;
    public static final int REMOVE_NOTE = 1;

    /**
     * BUNDLED_WITH_BOTH equals BUNDLED_WITH_NEXT | BUNDLED_WITH_PREVIOUS (1 | 2 = 3), so either
     * link can be tested with a bitwise and.
     */
    public static final int NOT_BUNDLED = 0;
    public static final int BUNDLED_WITH_NEXT = 1;
    public static final int BUNDLED_WITH_PREVIOUS = 2;
    public static final int BUNDLED_WITH_BOTH = 3;

    private int mAction = INSERT_NOTE;
    private EventItem mFirstItem = null;
    private EventItem mSecondItem = null;
    private int mBundled = 0;

    public int getAction() {
        return mAction;
    }
    public int getBundled() {
        return mBundled;
    }
    public EventItem getFirstItem() {
        return mFirstItem;
    }

    public EventItem getSecondItem() {
        return mSecondItem;
    }

    public InstrumentsUndoRedoItem(int action, EventItem firstItem,
                                   EventItem secondItem, int bundled) {
        this.mAction = action;
        this.mFirstItem = firstItem;
        this.mSecondItem = secondItem;
        this.mBundled = bundled;
    }
}
