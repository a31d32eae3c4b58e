// Stand-in for the ad service, which is not part of this project: it only lets the gallery run.
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	/** There is no ad network here, so the slot's layout stays empty. */
	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdSlot slot) {
	}
}
