package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Store and device rules: which store the app's links go to, and whether the device lets apps set
 * the wallpaper.
 */
public final class AmazonUtils {

	/** A Google Play sublink that Amazon's store also knows: an app, a developer or a search. */
	private static final Pattern PLAY_SUBLINK = Pattern.compile("(details\\?id|developer\\?id|search\\?q)=([^&]+).*");

	private AmazonUtils() {
	}

	/**
	 * The device maker alone decides this, compared without case, so every Amazon device sends
	 * store links to Amazon's store, Kindle or not.
	 */
	public static boolean useAmazonStore() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Amazon's first Kindle Fire lets no app set the wallpaper. */
	public static boolean isWallpaperRestricted() {
		return useAmazonStore() && "Kindle Fire".equals(Build.MODEL);
	}

	/** This build ships to no custom store. */
	public static boolean useCustomStore() {
		return false;
	}

	public static String customStoreLink(Context context, String sublink) {
		return null;
	}

	/**
	 * Maps a Google Play sublink to Amazon's form: "details?id=P" to "android?p=P", a developer or
	 * search sublink to "android?s=NAME&showAll=1". Returns "" for a sublink Amazon has no form of.
	 */
	public static String toAmazonSublink(String sublink) {
		// matches() needs the whole sublink to fit, so text before the key, as in "dev?id=…",
		// gives "". The trailing .* lets later parameters through, and group 2 stops at the first
		// &.
		Matcher matcher = PLAY_SUBLINK.matcher(sublink);
		if (!matcher.matches()) {
			return "";
		}
		if (matcher.group(1).startsWith("details")) {
			return "android?p=" + matcher.group(2);
		}
		return "android?s=" + matcher.group(2) + "&showAll=1";
	}

	/** Views link, or webLink when no app takes link; when neither opens, says so in a toast. */
	public static void openStoreLink(Context context, String link, String webLink) {
		// && stops at the first link that starts, so webLink is tried only when no app takes link.
		if (!view(context, link) && !view(context, webLink)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean view(Context context, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The caller may hand in the application context, which starts activities only in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
