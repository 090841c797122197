package com.talleren.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talleren.lib.SlidingMenu;
import com.talleren.ui.AbstractFragmentActivity;

/**
 * Base of the two menu screens. The layout given to setContentView becomes the content of a
 * SlidingMenu and the one given to setBehindContentView its menu; the SlidingMenu itself is the
 * window's content, so views of both are found by findViewById as soon as they are set.
 */
public class SlidingFragmentActivity extends AbstractFragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		slidingMenu.setMenu(view);
		attachSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** Opens the menu when the content shows, else closes it. */
	public void toggle() {
		slidingMenu.toggle();
	}

	private void attachSlidingMenu() {
		if (slidingMenu.getParent() == null)
			super.setContentView(slidingMenu);
	}
}
