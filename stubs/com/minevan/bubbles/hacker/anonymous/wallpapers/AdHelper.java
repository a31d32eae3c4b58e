// Stand-in for the ad service, which is not part of this project: it only lets the gallery run.
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.app.Activity;

/** A screen's link to the ad service. */
public class AdHelper {

	public static AdHelper forActivity(Activity activity) {
		return new AdHelper();
	}
}
