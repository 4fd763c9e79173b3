package com.brilarix;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Label at a horizontal position; bounds are its text box moved so the left edge is position * 50
 * * BrilarixActivity.zoomFactor and the top is 0.
 */
public class TextItem implements Comparable<TextItem> {

	private Rect bounds;
	private int index;
	private float position;
	private String label;
	
	public TextItem(float pos, int index, String label) {
		this.position = pos;
		this.index = index;
		this.label = label;
		bounds = new Rect();
		measureBounds();
	}
	
	public void updateBounds() {
		// Move bounds to new position
		bounds.offsetTo((int)(position * 50f * BrilarixActivity.zoomFactor), 0);
	}
	
	public void setPosition(float x) {
		this.position = x;
		bounds.offsetTo((int)(this.position * 50f * BrilarixActivity.zoomFactor), 0);
	}
	
	public void measureBounds() {
		Paint paint = TextFieldView.labelPaint;
		// label must not be null.
		paint.getTextBounds(label, 0, label.length(), bounds);
		// Move bounds to new position
		bounds.offsetTo((int)(this.position * 50f * BrilarixActivity.zoomFactor), 0);
	}
	
	public int getIndex() {
		return index;
	}

	public Rect getBounds() {
		// Returns a copy, so callers cannot move the stored bounds.
		return new Rect(bounds);
	}
	
	public int getLeft() {
		return bounds.left;
	}
	
	public float getPosition() {
		return position;
	}
	
	public int getRight() {
		return bounds.right;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public TextItem clone() {
		// Builds a fresh item and remeasures the current label.
		return new TextItem(position, index, label);
	}
	
	public void setIndex(int i) {
		this.index = i;
	}
	
	public void setLabel(String label) {
		this.label = label;
		measureBounds();
	}

	@Override
	public int compareTo(TextItem other) {
		// orders items by position
		return (int)Math.signum(position - other.getPosition());
	}

}
