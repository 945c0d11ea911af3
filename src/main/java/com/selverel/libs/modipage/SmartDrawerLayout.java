package com.selverel.libs.modipage;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * A DrawerLayout; the app keeps one as the type of an unused field.
 */
public class SmartDrawerLayout extends DrawerLayout {

	public SmartDrawerLayout(Context context) {
		super(context);
	}

	public SmartDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
