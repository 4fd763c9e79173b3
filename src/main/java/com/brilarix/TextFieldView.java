package com.brilarix;

import android.graphics.Paint;

/**
 * The label text field's paint, which TextItem measures its labels with.
 */
public class TextFieldView {
	public static final Paint labelPaint = new Paint();
}
