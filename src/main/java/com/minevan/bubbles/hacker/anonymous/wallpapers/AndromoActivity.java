package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: applies a detail screen's style, sets the content view and sets up
 * the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Works out once whether a screen above the activity can be reached with Up: that is so when
	 * the app's navigation names a screen other than the activity itself.
	 */
	public static class NavigationChecker {
		private Boolean parentReachable;

		/**
		 * The first call caches the answer, and style plays no part in it. An empty array, or one
		 * that names only this activity's own class, gives false.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			if (parentReachable == null) {
				parentReachable = false;
				for (String className : activity.getParentClassNamesArray()) {
					if (!className.equals(activity.getClass().getName())) {
						parentReachable = true;
					}
				}
			}
			return parentReachable;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is applied before super.onCreate and setContentView, so the views inflated
		// afterwards take the overrides. force=true lets them replace values the theme already
		// sets.
		if (isDetailActivity()) {
			getTheme().applyStyle(getDetailOverridesResId(), true);
		}
		super.onCreate(savedInstanceState);
		setContentView();
		// This is null when the theme has no action bar, and then every bar step is skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	protected int getDetailOverridesResId() {
		return R.style.DetailOverrides_UnpinnedNoImage;
	}

	/** Called by the ad service when it is ready to load the screen's ads. */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();
}
