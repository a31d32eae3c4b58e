/*
 * Robolectric tests for the gallery's photo commands: toggling captions, setting the wallpaper,
 * sharing and the long-press menu, and how the storage permission and device rules gate them.
 * Commands are fired through onOptionsItemSelected with a RoboMenuItem. Results are read from the
 * shadow application's started activities, broadcasts and toasts, and from the latest dialog.
 * chosen unwraps an ACTION_CHOOSER to the intent inside it and checks its title. Exported
 * wallpapers land in the public Pictures folder under a "Hacker Wallpapers" subfolder.
 */
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import static com.minevan.bubbles.hacker.anonymous.wallpapers.GalleryTest.launch;
import static com.minevan.bubbles.hacker.anonymous.wallpapers.GalleryTest.pageView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoCommandsTest {

	/**
	 * Write access to shared storage, granted or withheld in each test to steer the
	 * set-as-wallpaper path.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * The shadowed application. Every test reads its started-activity queue, permissions or
	 * broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test. The cache is a private static field, so it is reached by reflection,
	 * and the cast takes it to be a Map.
	 */
	@Before
	public void forgetFileProviderRoots() {
		// FileProvider caches each authority's folder, and every test has a new files folder.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	private byte[] firstPhoto() throws IOException {
		// The bytes of the gallery's first photo. The export and the shared copy must equal them
		// byte for byte.
		try (InputStream in = app.getAssets().open("Gallery210941/gallery_0/hacker_1.jpg")) {
			return in.readAllBytes();
		}
	}

	private File wallpaperFile(String name) {
		// When a second photo is exported, it gets a numbered name, wallpaper1.jpg.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hacker Wallpapers/" + name);
	}

	private static void select(Gallery210941_Content activity, int itemId) {
		// Runs the command as if it were picked from the options menu, whether or not that item is
		// shown.
		activity.onOptionsItemSelected(new RoboMenuItem(itemId));
	}

	/** The intent that the next started chooser wraps, after checking the chooser's title. */
	private Intent chosen(String title) {
		// Takes the next started activity off the queue, so each call uses up one start.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		// EXTRA_INTENT is the wrapped intent that the chooser would hand to the app the user
		// picks.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static android.app.AlertDialog longPressPhoto(Gallery210941_Content activity) {
		((ViewGroup) pageView(activity, 0)).getChildAt(0).performLongClick();
		return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static boolean captionShown(Gallery210941_Content activity, int position) {
		// Child 1 is the caption strip, and GONE counts as hidden.
		return ((ViewGroup) pageView(activity, position)).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	@Test
	public void captionsStartHiddenAndTheCommandFlipsEveryHeldPage() {
		Gallery210941_Content activity = launch(-1).setup().get();
		Menu options = shadowOf(activity).getOptionsMenu();
		// Captions has no options menu item, yet onOptionsItemSelected still acts on its id.
		assertNull(options.findItem(R.id.captions));
		assertNotNull(options.findItem(R.id.set_as_wallpaper));
		assertNotNull(options.findItem(R.id.share));
		assertFalse(captionShown(activity, 0));
		// Page 1 is held off screen next to page 0, and the toggle must reach it too.
		assertFalse(captionShown(activity, 1));

		select(activity, R.id.captions);
		assertTrue(captionShown(activity, 0));
		assertTrue(captionShown(activity, 1));
	}

	@Test
	public void recreatedGalleryShowsCaptionsAsSavedOrShownWithoutAnEntry() {
		Bundle saved = new Bundle();
		// Saves the state of a fresh gallery; the next gallery is then set up from that state.
		launch(-1).setup().saveInstanceState(saved);
		Gallery210941_Content restored = launch(-1).setup(saved).get();
		assertFalse(captionShown(restored, 0));

		// The pages come back hidden from their saved state; the pages on screen follow the gallery.
		saved.remove("CaptionState");
		// With the gallery's "CaptionState" entry gone, every held page is shown with captions.
		restored = launch(-1).setup(saved).get();
		assertTrue(captionShown(restored, 0));
		assertTrue(captionShown(restored, 1));
	}

	@Test
	public void setAsWallpaperExportsThePhotoAndOpensTheSetAsChooser() throws Exception {
		// Granted first, so the export runs at once with no permission request.
		shadowOf(app).grantPermissions(STORAGE);
		Gallery210941_Content activity = launch(-1).setup().get();
		select(activity, R.id.set_as_wallpaper);

		File exported = wallpaperFile("wallpaper.jpg");
		assertArrayEquals(firstPhoto(), Files.readAllBytes(exported.toPath()));
		// The first broadcast asks the media scanner to index the exported file, by its absolute
		// path.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(exported.getAbsolutePath(), scan.getData().getPath());
		Intent setAs = chosen("Set as");
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		// The Set as target is a "media" content Uri, not the FileProvider Uri that sharing uses.
		assertEquals("media", setAs.getData().getAuthority());

		select(activity, R.id.set_as_wallpaper);
		// A second export keeps the first file and adds wallpaper1.jpg.
		assertTrue(wallpaperFile("wallpaper1.jpg").exists());
	}

	@Test
	public void withoutThePermissionOnlyTheRationalesOkSendsTheRequest() {
		// With no grant and the rationale flag set, the command shows a dialog before it asks.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		Gallery210941_Content activity = launch(-1).setup().get();
		select(activity, R.id.set_as_wallpaper);
		android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request), ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		// The negative button dismisses the rationale, and no request may follow.
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getLastRequestedPermission());

		select(activity, R.id.set_as_wallpaper);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button sends one request, for storage only.
		assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void requestedPermissionSetsTheWallpaperOnlyWhenGranted() {
		Gallery210941_Content activity = launch(-1).setup().get();
		// There is no grant and no rationale flag, so the command requests the permission straight
		// away; its request code is read back to answer it.
		select(activity, R.id.set_as_wallpaper);
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		String[] storage = {STORAGE};
		// Clears earlier starts, so the null check below sees only the starts that the results
		// cause.
		shadowOf(app).clearNextStartedActivities();

		activity.onRequestPermissionsResult(requestCode, storage, new int[] {PackageManager.PERMISSION_DENIED});
		// A denial and an empty result, as a cancelled request gives, both start nothing.
		activity.onRequestPermissionsResult(requestCode, storage, new int[0]);
		assertNull(shadowOf(app).getNextStartedActivity());

		// Granting on the shadow as well lets the retried export pass its own permission check.
		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(Intent.ACTION_ATTACH_DATA, chosen("Set as").getAction());
	}

	@Test
	public void withNoSetAsAppThePhotoIsWrittenStraightToTheWallpaper() {
		shadowOf(app).grantPermissions(STORAGE);
		// checkActivities makes starting an unresolved intent throw, so no app takes the Set as
		// chooser and the gallery writes the wallpaper itself.
		shadowOf(app).checkActivities(true);
		Gallery210941_Content activity = launch(-1).setup().get();
		select(activity, R.id.set_as_wallpaper);
		// FLAG_SYSTEM selects the home screen wallpaper.
		assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		// The success toast waits for the system's wallpaper-changed broadcast, not for the write.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	/** A wallpaper service whose every write fails. */
	@Implements(WallpaperManager.class)
	public static class ShadowFailingWallpaperManager {
		@Implementation
		protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
			throw new IOException("no space left");
		}
	}

	@Test
	@Config(shadows = ShadowFailingWallpaperManager.class)
	public void aFailedWallpaperWriteSaysSo() {
		shadowOf(app).grantPermissions(STORAGE);
		shadowOf(app).checkActivities(true);
		Gallery210941_Content activity = launch(-1).setup().get();
		select(activity, R.id.set_as_wallpaper);
		// A failed write shows its toast at once.
		assertEquals(app.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only one toast: the later wallpaper-changed broadcast must not add a success toast after
		// the failure.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void shareSendsThePhotoThroughTheFileProvider() throws Exception {
		Gallery210941_Content activity = launch(-1).setup().get();
		select(activity, R.id.share);
		// Sharing goes through a chooser titled "Share using" that wraps an ACTION_SEND.
		Intent send = chosen("Share using");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The Uri comes from the FileProvider under the "<package>.provider" authority, and
		// reading it gives the copy of the photo.
		assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
		try (InputStream in = app.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(firstPhoto(), in.readAllBytes());
		}

		// With the files folder unwritable the copy fails, and nothing is opened.
		File files = activity.getFilesDir();
		// Replacing the folder with a plain file of the same name leaves no directory to copy
		// into.
		for (File copy : files.listFiles()) {
			copy.delete();
		}
		files.delete();
		files.createNewFile();
		select(activity, R.id.share);
		// A failed copy starts no chooser.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void longPressMenuSetsTheWallpaperOrShares() {
		shadowOf(app).grantPermissions(STORAGE);
		Gallery210941_Content activity = launch(-1).setup().get();
		android.app.AlertDialog menu = longPressPhoto(activity);
		// The long-press dialog is titled "Photo" and lists the wallpaper item before Share.
		assertEquals("Photo", shadowOf(menu).getTitle().toString());
		ListAdapter items = menu.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("Set as wallpaper", items.getItem(0).toString());
		assertEquals("Share", items.getItem(1).toString());

		// Each item follows the same path as the matching options command.
		shadowOf(menu).clickOnItem(0);
		assertEquals(Intent.ACTION_ATTACH_DATA, chosen("Set as").getAction());
		// A new long press is needed because picking an item closes the dialog.
		shadowOf(longPressPhoto(activity)).clickOnItem(1);
		assertEquals(Intent.ACTION_SEND, chosen("Share using").getAction());
	}

	@Test
	public void aDeviceThatForbidsWallpapersOffersNoWallpaperItem() {
		// These values make AmazonUtils.isWallpaperRestricted true. The wallpaper item then
		// disappears from both menus, while Share stays.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("Kindle Fire");
		Gallery210941_Content activity = launch(-1).setup().get();
		Menu options = shadowOf(activity).getOptionsMenu();
		assertNull(options.findItem(R.id.set_as_wallpaper));
		assertNotNull(options.findItem(R.id.share));
		ListAdapter items = longPressPhoto(activity).getListView().getAdapter();
		assertEquals(1, items.getCount());
		assertEquals("Share", items.getItem(0).toString());
	}
}
