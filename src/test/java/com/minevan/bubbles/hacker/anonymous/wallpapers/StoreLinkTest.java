/*
 * Robolectric tests for the store link and AmazonUtils. They cover the link that
 * Googleplay_1602499926_8c2a24957e opens, its Amazon form, and the fallback from the store app to
 * the web page and then to a toast. runStoreLink fires the action against the application and
 * returns the activity it started, or null when it started none.
 */
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent runStoreLink() {
		// A new action object is made for each call; the shadow's queue then gives back what it
		// started.
		new Googleplay_1602499926_8c2a24957e().runIntent(app);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void storeLinkOpensTheAppsGooglePlayPage() {
		Intent view = runStoreLink();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// With no Amazon manufacturer, the link keeps Google Play's market: scheme with the app's
		// own package.
		assertEquals("market://details?id=" + app.getPackageName(), view.getDataString());
	}

	@Test
	public void onAnAmazonDeviceItOpensTheAmazonStore() {
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=" + app.getPackageName(), runStoreLink().getDataString());
	}

	@Test
	public void playSublinksMapToAmazonsFormOrToNothing() {
		assertEquals("android?p=com.example.app", AmazonUtils.toAmazonSublink("details?id=com.example.app"));
		assertEquals("android?s=Example&showAll=1", AmazonUtils.toAmazonSublink("developer?id=Example"));
		assertEquals("android?s=hacker&showAll=1", AmazonUtils.toAmazonSublink("search?q=hacker"));
		// "dev?id" is not one of the three prefixes the pattern accepts, so the match fails and
		// the result is empty.
		assertEquals("", AmazonUtils.toAmazonSublink("dev?id=5700313618786177705"));
	}

	@Test
	public void withNoStoreAppTheWebPageOpensAndWithNeitherAToast() {
		// With activity checking on and nothing registered, both the market: link and the web link
		// fail to start, so openStoreLink shows its toast.
		shadowOf(app).checkActivities(true);
		assertNull(runStoreLink());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// A browser is registered for the web URL only, so the market: link still fails and
		// openStoreLink falls back to the web link.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		assertEquals(web.getData(), runStoreLink().getData());
	}
}
