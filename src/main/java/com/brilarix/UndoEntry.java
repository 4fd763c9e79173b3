package com.brilarix;

/**
 * One step on a track's undo stack: its type, a value the menu shows, and the folder (ending in
 * "/", holding Original/) where the step's files are kept.
 */
public class UndoEntry {

	private final int type;
	private final int menuItemId;
	private final String path;

	public UndoEntry(int type, int menuItemId, String path) {
		this.type = type;
		this.menuItemId = menuItemId;
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public int getMenuItemId() {
		return menuItemId;
	}

	public String getPath() {
		return path;
	}
}
