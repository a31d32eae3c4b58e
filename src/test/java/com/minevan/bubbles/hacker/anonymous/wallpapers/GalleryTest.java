/*
 * Robolectric tests that start the gallery activity and check which page it shows, what photo that
 * page draws, and where the action bar sits. launch builds the activity from the package's
 * launcher intent, adding an index_position extra when asked. pageView reaches a page's root view
 * through the adapter's fragment references, and photoOf polls until Glide has set the ImageView's
 * drawable. The checks read one colour channel of a pixel from each photo, so they rest on the
 * colours of the bundled assets.
 */
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so that a decoded photo holds its pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/** Starts the gallery as the host does, from the app's launcher intent. */
	static ActivityController<Gallery210941_Content> launch(int indexPosition) {
		// getLaunchIntentForPackage returns null when the manifest has no launcher entry, and
		// putExtra below would then throw.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// -1 adds no extra, so the gallery picks its own starting page; the first test expects
		// that page to be 0.
		if (indexPosition != -1) {
			intent.putExtra("index_position", indexPosition);
		}
		return Robolectric.buildActivity(Gallery210941_Content.class, intent);
	}

	static View pageView(Gallery210941_Content activity, int position) {
		// This is the page's root FrameLayout: child 0 is the photo and child 1 is the caption
		// strip.
		return activity.pagerAdapter.fragmentRefs.get(position).get().getView();
	}

	/** Waits, bounded, for Glide to put the page's photo into its ImageView. */
	static Bitmap photoOf(Gallery210941_Content activity, int position) throws InterruptedException {
		ImageView photo = (ImageView) ((ViewGroup) pageView(activity, position)).getChildAt(0);
		// The loop runs at most 250 rounds of 20 ms, about 5 seconds. Idling the main looper lets
		// Glide's main-thread callback deliver the drawable.
		for (int i = 0; i < 250 && photo.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the wait runs out, the drawable is still null and getBitmap throws, so the test
		// fails.
		return ((GlideBitmapDrawable) photo.getDrawable()).getBitmap();
	}

	@Test
	public void launcherOpensTheGalleryOnTheFirstPhotoInFullColour() throws Exception {
		Gallery210941_Content activity = launch(-1).setup().get();
		assertEquals("Hacker Wallpapers", activity.getSupportActionBar().getTitle());
		// The gallery holds three photos.
		assertEquals(3, activity.viewPager.getAdapter().getCount());
		assertEquals(0, activity.viewPager.getCurrentItem());
		Bitmap photo = photoOf(activity, 0);
		// ARGB_8888 shows the photo was decoded in full colour. The first asset's top-left pixel
		// is expected to be mostly green.
		assertEquals(Bitmap.Config.ARGB_8888, photo.getConfig());
		assertTrue(Color.green(photo.getPixel(0, 0)) > 0x80);
	}

	@Test
	public void indexPositionOpensThatPhotoAndPagingShowsAnother() throws Exception {
		Gallery210941_Content activity = launch(2).setup().get();
		assertEquals(2, activity.viewPager.getCurrentItem());
		// Photo 2 is expected to be blue at its corner and photo 1 red, so each check tells the
		// two pages apart.
		assertTrue(Color.blue(photoOf(activity, 2).getPixel(0, 0)) > 0x80);

		// false skips the scroll animation, and the idle that follows lets the pager build the
		// page.
		activity.viewPager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Color.red(photoOf(activity, 1).getPixel(0, 0)) > 0x80);
	}

	@Test
	public void contentStaysBelowTheActionBarWithNoUpArrow() {
		Gallery210941_Content activity = launch(-1).setup().get();
		ActionBar actionBar = activity.getSupportActionBar();
		assertTrue(actionBar.isShowing());
		// A clear DISPLAY_HOME_AS_UP bit means onCreate passed false to setDisplayHomeAsUpEnabled.
		assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		int[] pager = new int[2];
		activity.viewPager.getLocationInWindow(pager);
		// Checking for a non-zero height first stops a zero-height bar from passing the next check
		// trivially. The pager's top, in window coordinates, must then lie at or below the bar's
		// bottom.
		assertTrue(actionBar.getHeight() > 0);
		assertTrue(pager[1] >= actionBar.getHeight());
	}
}
