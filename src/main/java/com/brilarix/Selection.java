/*
 * Holds two selection endpoints, each a TextItem paired with an int index; all four are set in the
 * constructor and only read afterwards, as there are no setters.
 */
package com.brilarix;

public class Selection {

	private int startIndex, endIndex;
	private TextItem startItem, endItem;
	
	public Selection(int startIndex, TextItem startItem, int endIndex, TextItem endItem) {
		this.startIndex = startIndex;
		this.startItem = startItem;
		this.endIndex = endIndex;
		this.endItem = endItem;
	}
	
	public TextItem getStartItem() {
		return startItem;
	}
	
	public TextItem getEndItem() {
		return endItem;
	}
	
	public int getStartIndex() {
		return startIndex;
	}
	
	public int getEndIndex() {
		return endIndex;
	}
}
