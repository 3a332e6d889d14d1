/*
 * Makes a CircleImageView with a white border 2 dp wide, rounded to whole pixels (3.5 px at
 * density 1.5 becomes 3), set up by both constructors through init.
 */
package com.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * 圆形头像，带一圈白色细边。
 */
public class MCircleImageView extends CircleImageView {

	public MCircleImageView(Context context) {
		super(context);
		init(context);
	}

	public MCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int width = (int) (context.getResources().getDisplayMetrics().density * 2 + 0.5f);
		setBorder(width, Color.WHITE);
	}

}
