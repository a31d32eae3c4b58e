package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/** Content Uris for the app's own files, through the FileProvider declared in the manifest. */
public final class FileProviderWrapper {

	private FileProviderWrapper() {
	}

	/**
	 * authority must name the manifest's provider and file must lie under its declared paths, or
	 * FileProvider throws IllegalArgumentException.
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return FileProvider.getUriForFile(context, authority, file);
	}
}
