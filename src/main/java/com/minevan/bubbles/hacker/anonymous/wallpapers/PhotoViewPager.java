package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The gallery's pager, inflated from photo_main. */
public class PhotoViewPager extends ViewPager {

	/** Cleared by the gallery each time a page is selected. */
	Object d;

	/**
	 * The layout inflater needs this two-argument constructor to build the pager from XML.
	 */
	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
