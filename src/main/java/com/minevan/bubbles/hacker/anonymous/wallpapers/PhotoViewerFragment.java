/*
 * Builds one gallery page in code: a full-size ImageView that Glide fills from an asset file, with
 * a strip at the bottom holding the title and caption. The factory stores the asset path, texts
 * and caption flag in the fragment's arguments, and onCreateView reads them back.
 * setCaptionsVisible writes the flag into the arguments again, so they always hold the latest
 * choice. The strip is remembered in captionView; a toggle made before the view exists only
 * updates the arguments, and it takes effect when the view is built.
 */
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One page of the gallery: a photo from the assets with its title and caption over it.
 */
public class PhotoViewerFragment extends Fragment {

	/**
	 * Argument keys. Each one is written by newInstance and read back in onCreateView, so changing
	 * a key on only one side loses that value.
	 */
	private static final String ASSET_PATH = "assetPath";
	private static final String TITLE = "title";
	private static final String CAPTION = "caption";
	/**
	 * This key is also rewritten by setCaptionsVisible, not only by the factory.
	 */
	private static final String CAPTIONS_VISIBLE = "captionsVisible";

	/**
	 * The caption strip of the current view. It is null before onCreateView, and then
	 * setCaptionsVisible only records the flag.
	 */
	private View captionView;

	public static PhotoViewerFragment newInstance(String assetPath, String title, String caption, boolean captionsVisible, AdHelper adHelper) {
		// The values go into the arguments, which the fragment manager keeps across recreation.
		Bundle args = new Bundle();
		args.putString(ASSET_PATH, assetPath);
		args.putString(TITLE, title);
		args.putString(CAPTION, caption);
		args.putBoolean(CAPTIONS_VISIBLE, captionsVisible);
		PhotoViewerFragment fragment = new PhotoViewerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		Bundle args = getArguments();
		FrameLayout root = new FrameLayout(context);

		// The photo is child 0 of root and the caption strip is child 1; the tests reach them by
		// these indexes.
		ImageView photo = new ImageView(context);
		root.addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Registered so that a long press on the photo asks for a context menu.
		registerForContextMenu(photo);
		Glide.with(this).load("file:///android_asset/" + args.getString(ASSET_PATH)).into(photo);

		LinearLayout captionArea = new LinearLayout(context);
		captionArea.setOrientation(LinearLayout.VERTICAL);
		// An ARGB colour: black with alpha 0x99, so the photo shows through behind the texts.
		captionArea.setBackgroundColor(0x99000000);
		captionArea.addView(captionText(context, args.getString(TITLE)));
		captionArea.addView(captionText(context, args.getString(CAPTION)));
		// Full width, only as tall as the two texts, and pinned to the bottom of the photo.
		root.addView(captionArea, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		captionView = captionArea;
		// Applied without animation, so the page first appears in its stored state instead of
		// fading in.
		setCaptionsVisible(args.getBoolean(CAPTIONS_VISIBLE), false);
		return root;
	}

	private static TextView captionText(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		return view;
	}

	/** Shows or hides the title and caption, fading them when animate is set. */
	public void setCaptionsVisible(boolean visible, boolean animate) {
		// Kept in the arguments so that a view made later, or after recreation, shows the same.
		getArguments().putBoolean(CAPTIONS_VISIBLE, visible);
		if (captionView != null) {
			if (animate) {
				// Alpha runs from 0 to 1 when showing and from 1 to 0 when hiding, over the
				// platform's short animation time.
				AlphaAnimation fade = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
				fade.setDuration(captionView.getResources().getInteger(android.R.integer.config_shortAnimTime));
				captionView.startAnimation(fade);
			}
			// Hidden means GONE, so the strip takes no space. The tests treat anything other than
			// VISIBLE on child 1 as hidden.
			captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
