// Stand-in for the ad service, which is not part of this project: it only lets the gallery run.
package com.minevan.bubbles.hacker.anonymous.wallpapers;

public class AdConfig {

	/** Where on a screen an ad goes. */
	public enum AdSlot {
		CONTENT
	}
}
