/*
 * Shows the gallery's bundled photo assets in a swipeable pager, with one PhotoViewerFragment per
 * entry of the photo file, title and caption string arrays. The caption toggle lives in
 * captionsVisible, survives recreation through the saved Bundle, and is pushed into the visible
 * fragments as pages scroll or the menu flips it. Share commands copy the asset into app-private
 * storage and hand it out through a FileProvider Uri. Wallpaper commands first pass a storage
 * permission check, then either export the asset to the public Pictures folder and offer it
 * through an attach-data chooser, or stream it straight into WallpaperManager. wallpaperPending
 * ties a direct set to the wallpaper-changed broadcast so that the success toast appears once.
 */
package com.minevan.bubbles.hacker.anonymous.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery210941_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    /**
     * Asset-relative folder; getItem and getPhotoPath both build asset paths as this prefix plus
     * an entry of the photo_files array.
     */
    private static final String PHOTO_PATH = "Gallery210941/gallery_0/";
    private static final String CAPTION_STATE = "CaptionState";
    /**
     * Sent with requestPermissions and matched in onRequestPermissionsResult, where a grant
     * resumes the wallpaper flow for the current page.
     */
    private static final int PERMISSION_REQUEST_SAVE_TO_DEVICE = 2;
    
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	int currentPosition = -1;
	
	private int permissionRequestCode;
	/**
	 * When true, onCreate jumps to the page given by the intent's index_position extra.
	 */
	private boolean restorePosition = true;
	/**
	 * Evaluated once per instance; when false the wallpaper menu entries are removed and
	 * setWallpaper and attachAsWallpaper do nothing.
	 */
	private boolean canSetWallpaper = !AmazonUtils.isWallpaperRestricted();
	private boolean canShare = true;
	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * Set just before a direct WallpaperManager.setStream and cleared by the receiver after its
	 * toast, or on IOException, so only changes this activity started get the success message.
	 */
	private boolean wallpaperPending = false;
	/**
	 * False removes the captions options item; captionsVisible starts from it and is then
	 * overwritten from saved state.
	 */
	private boolean captionsAvailable = false;
	private boolean captionsVisible = captionsAvailable;
	
    private AdHelper helper = null;
	
	/**
	 * Builds pages from the three parallel string arrays and keeps a weak reference per position,
	 * so the caption toggle can reach live fragments without holding on to destroyed pages.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		
		/**
		 * Entries are cleared on destroy but never removed, so a lookup can return a reference
		 * whose get() is null; callers must check both.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
	    public PhotoPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

		
		@Override
	    public final void destroyItem(ViewGroup container, int position, Object object) {
	        super.destroyItem(container, position, object);
	        // Clearing the reference makes onOptionsItemSelected skip this destroyed page.
	        WeakReference<Fragment> fRef = fragmentRefs.get(position);
	        if (fRef != null) {
	        	fRef.clear();
	        }
	    }
	    
		@Override
	    public final Fragment getItem(int position ) {
			// Get resource strings
			Fragment fragment = null;
	    	Resources res = getResources();
	    	if (res != null) {
	        	String[] photo_files = res.getStringArray(R.array.Gallery210941_photo_files);
	        	String[] photo_titles = res.getStringArray(R.array.Gallery210941_photo_titles);
	        	String[] photo_captions = res.getStringArray(R.array.Gallery210941_photo_captions);
	        	// The three arrays are read at the same index, so the title and caption arrays
	        	// need at least as many entries as photo_files, which sets getCount.
	        	if (photo_files != null && photo_titles != null && photo_captions != null) {
	        		// The current toggle is passed at creation, so pages built after a toggle
	        		// already match it.
	        		fragment = PhotoViewerFragment.newInstance(PHOTO_PATH + photo_files[position], photo_titles[position], photo_captions[position], captionsVisible, helper);
	        	}
	    	}
	    	return fragment;
	    }
		
   		@Override
	    public final int getCount() {
	    	return getResources().getStringArray(R.array.Gallery210941_photo_files).length;
	    }
	
   		@Override
	    public final Object instantiateItem(ViewGroup container, int position) {
	        // The base class returns the fragment it already holds for this position if there is
	        // one, and otherwise creates one through getItem.
	        Object object = super.instantiateItem(container, position);
	        
	        if (object != null) {
		        PhotoViewerFragment fragment = (PhotoViewerFragment)object;
		        WeakReference<Fragment> fRef = fragmentRefs.get(position);
		        if (fRef != null) {
		        	fRef.clear();
		        }
	            // Replaces any older reference, so each position tracks only its newest fragment.
	            fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
	        }
	        
	        return object;
	    }
	
	
	}
	
	/**
	 * Copies a photo asset into the public Pictures/Hacker Wallpapers folder under an unused name
	 * and asks the media scanner to index it. When the copy throws, the partial file is removed and
	 * the failure is shown; the Uri is still returned, so it does not prove the file exists.
	 */
	private Uri exportPhoto(int position, boolean to_wallpaper) {
		Uri export_file = null;
		
		// Copy the wallpaper into the shared wallpapers folder
		String photo_path = getPhotoPath(position);
		if (photo_path != "") {
			Uri path_uri = Uri.parse(photo_path);
			if (path_uri != null) {
				String filename = path_uri.getLastPathSegment();
				// The extension keeps its dot: a last segment of sunset.jpg gives .jpg.
				String extension = filename.substring(filename.lastIndexOf("."));
				if (to_wallpaper) {
					if (filename != null && !"".equals(filename)) {
						extension = filename.substring(filename.lastIndexOf("."));
						// Wallpaper exports are always named wallpaper plus the extension;
						// uniqueFileUri then adds a number if that name is taken.
						filename = "wallpaper";
					} else {
						extension = ".jpg";
						filename = "wallpaper";
					}
				} else {
					if (filename != null && !"".equals(filename)) {
					} else {
						filename = "image";
						extension = ".jpg";
					}
				}
				
				// Find/create the shared wallpaper folder
				File wallpaper_folder;
				// Build.VERSION_CODES.FROYO is the API level where
				// getExternalStoragePublicDirectory appeared; older builds assemble the same
				// Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					wallpaper_folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Hacker Wallpapers");
				} else {
					wallpaper_folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Hacker Wallpapers");
				}
				if (!wallpaper_folder.exists()) {
					wallpaper_folder.mkdirs();
				}
				
				// Get a unique file url
				String export_file_url = wallpaper_folder.getAbsolutePath();
				if (export_file_url != null) {
					export_file_url = uniqueFileUri(export_file_url, filename, extension);
				}
			
				if (export_file_url != null) {
					export_file = Uri.parse(export_file_url);
					if (export_file != null) {
						export_file_url = export_file.getPath();
					}
				} else {
					export_file_url = null;
				}
				
				if (export_file_url != null) {
					// Copy the wallpaper to the defined location
				    try {
						// openFd only works for assets stored uncompressed in the package;
						// otherwise it throws, and the catch removes the partial file and shows
						// the failure.
						AssetFileDescriptor asset_stream = getResources().getAssets().openFd(photo_path);
						copyAsset(asset_stream, new File(export_file_url));
						// Asks the media scanner to index the new file; findMediaUri inserts a
						// MediaStore row itself if the scan has not yet happened.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, export_file));
					} catch (IOException e) {
						e.printStackTrace();
						new File(export_file_url).delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
		return export_file;
    }

    /**
     * Looks up the MediaStore image whose _data column equals the file's absolute path and returns
     * its content Uri; if there is no row but the file exists, it inserts one holding only that
     * path; otherwise it returns null.
     */
    private static Uri findMediaUri(Context context, File file) {
        final String path = file.getAbsolutePath();
        final Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.ImageColumns._ID }, "_data=? ",
                new String[] { path }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        String.valueOf(id));
            } else if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static String uniqueFileUri(String wallpaper_folder, String filename,
            String extension) {
        String unique_filename = filename + extension;
        File unique_file = new File(wallpaper_folder, unique_filename);
        int counter = 0;
        while (unique_file.exists()) {
            unique_filename = filename + (++counter) + extension;
            unique_file = new File(wallpaper_folder, unique_filename);
        }

        return "file://" + wallpaper_folder + File.separator + unique_filename;
    }

    /**
     * If the permission is already granted it goes straight to setWallpaper for the current page;
     * otherwise it shows the rationale when the system asks for one or requests directly, and
     * onRequestPermissionsResult continues the flow.
     */
    private void requestStoragePermission() {
		permissionRequestCode = PERMISSION_REQUEST_SAVE_TO_DEVICE;
		
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		showPermissionRationale(getString(R.string.file_save_permission_request), 
	    			(dialog, which) -> {
	    				// OK and Cancel share this listener, so only the positive button leads to
	    				// the permission request.
	    				if (which == DialogInterface.BUTTON_POSITIVE) {
	    					ActivityCompat.requestPermissions(Gallery210941_Content.this, 
	        						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	        						permissionRequestCode);
	    				}
	    			}
	    		);
	        } else {
	            ActivityCompat.requestPermissions(Gallery210941_Content.this, 
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	                    PERMISSION_REQUEST_SAVE_TO_DEVICE);
	        }
	    } else {
	    	setWallpaper(viewPager.getCurrentItem());
	    }
	}

	
	private void updateFragmentCaption(int position, boolean captionsVisible, boolean animate) {
		// Find all visible fragments to switch captions
    	if (position >= 0 && position < pagerAdapter.getCount()) {
    		// Reuses the adapter's fragment for this position rather than looking up the
    		// weak-reference map.
    		PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
    		if (fragment != null) {
    			fragment.setCaptionsVisible(captionsVisible, animate);
    		}
    	}
	}
	
	/**
	 * Copies in 8 KB chunks until read returns -1; any IOException is logged and rethrown so
	 * exportPhoto can delete the partial file, and a failure while closing is rethrown the same
	 * way.
	 */
	private static void copyAsset(AssetFileDescriptor sourceFile, File destFile) throws IOException {
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        in = new BufferedInputStream(sourceFile.createInputStream());
	        out = new BufferedOutputStream(new FileOutputStream(destFile));
	
	        // Transfer bytes from in to out
	        byte[] buf = new byte[8192];
	        int len;
	        while ((len = in.read(buf)) != -1) {
	            out.write(buf, 0, len);
	        }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	throw e;
	    } finally {
            try {
    	        if (in != null) {
    	            in.close();
    	        }
    	        if (out != null) {
    	            out.close();
    	        }
	        } catch (IOException e) {
		    	e.printStackTrace();
		    	throw e;
		    }
	    }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_TO_DEVICE:
                // Only one permission is requested, so only the first result is checked; a denial
                // does nothing.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(viewPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(message)
    	       .setPositiveButton(android.R.string.ok, listener)
    	       .setNegativeButton(android.R.string.cancel, listener); 
    	
        AlertDialog dialog = builder.create();
        dialog.show();
	}

    /**
     * Copies the asset into getFilesDir() under the current time in milliseconds plus the asset's
     * extension, then exposes it through the FileProvider authority formed from the package name
     * plus .provider. Any failure, or an unknown position, yields null.
     */
    private Intent createShareIntent(int position) {
    	Intent shareIntent = null;
    	if (canShare) {
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			
			// Attach the wallpaper without adding it to the device
			String photo_path = getPhotoPath(position);
			if (photo_path != "") {
				String extension = photo_path.substring(photo_path.lastIndexOf("."));
				String filename = System.currentTimeMillis() + extension;
				File sourceFile = new File(getFilesDir(), filename);
				byte[] buffer = new byte[1024];
				int bytesRead;
				try (InputStream wallpaperStream = getAssets().open(photo_path);
						FileOutputStream outputStream = new FileOutputStream(sourceFile)) {
					// Stops on any non-positive read count, which covers the -1 end of stream.
					while (true) {
						bytesRead = wallpaperStream.read(buffer, 0, 1024);
						if (bytesRead > 0) {
							outputStream.write(buffer, 0, bytesRead);
						} else {
							break;
						}
					}
					
					Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", sourceFile);
					// The read grant lets the receiving app open the content Uri without holding
					// storage permission itself.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				} catch (Exception e) {
					shareIntent = null;
				}
			} else {
				shareIntent = null;
			}
		}
    	return shareIntent;
    }

    /**
     * Wraps the share intent in a chooser titled share_using; a null share intent stays null, so
     * callers start nothing.
     */
    private Intent createShareChooser(int position) {
    	Intent shareIntent = null;
    	if (canShare) {
    		shareIntent = createShareIntent(position);
    		if (shareIntent != null) {
    			shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
    		}
    	}
    	return shareIntent;
    }
    
    /**
     * Gives the empty string for a position outside the photo_files array; callers test for it
     * before opening the asset.
     */
    private String getPhotoPath(int position) {
    	String photo_path = "";
    	String[] photo_files = getResources().getStringArray(R.array.Gallery210941_photo_files);
    	if (position >= 0 && position < photo_files.length && photo_files[position] != "") {
    		photo_path = PHOTO_PATH + photo_files[position]; 
    	}
    	return photo_path;
    }

	/**
	 * On Gingerbread and later, or when WallpaperFallbackHelper.useAttachChooser() holds, the
	 * export and attach-data chooser path is used; otherwise the asset is streamed straight into
	 * WallpaperManager.
	 */
	private void setWallpaper(int position) {
		if (canSetWallpaper) { 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallbackHelper.useAttachChooser()) {
				attachAsWallpaper(position);
			} else {
				String photo_path = getPhotoPath(position);
				if (photo_path != "") {
					try {
						// Armed before setStream so the wallpaper-changed receiver treats the
						// coming broadcast as this activity's; an IOException disarms it and shows
						// the failure instead.
						wallpaperPending = true;
						try (InputStream stream = getResources().getAssets().open(photo_path)) {
							WallpaperManager.getInstance(this).setStream(stream);
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exports the photo, resolves its MediaStore Uri and starts an ACTION_ATTACH_DATA chooser
	 * carrying read and write grants plus a mimeType extra; if no MediaStore Uri is found, nothing
	 * is started.
	 */
	private void attachAsWallpaper(int position) {
		if (canSetWallpaper) {
			String photo_path = getPhotoPath(position);
			if (photo_path != "") {
				Uri wallpaper_file = exportPhoto(position, canSetWallpaper);
				Uri wallpaper_media_file = findMediaUri(this, new File(wallpaper_file.getPath()));
				if (wallpaper_media_file != null) {
					Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					setAsIntent.setDataAndType(wallpaper_media_file, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException e) {
						if (WallpaperFallbackHelper.hasFallback()) {
							WallpaperFallbackHelper.runFallback(this);
						} else {
							try {
								if (photo_path != "") {
									try {
										wallpaperPending = true;
										try (InputStream stream = getResources().getAssets().open(photo_path)) {
											WallpaperManager.getInstance(this).setStream(stream);
										}
										getActivityTitleForAnalytics();
									} catch (IOException e2) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException npe) {
								// do nothing
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery210941_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// Maps the two unpinned detail styles to their pinned counterparts; any other style passes
		// through unchanged.
		int styleResId = super.getDetailOverridesResId();
		if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage) {
			styleResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return styleResId;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		// do nothing
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// During a drag both position and position + 1 can be on screen, so both get the current
		// caption state without animation.
		updateFragmentCaption(position, captionsVisible, false);
		updateFragmentCaption(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		viewPager.d = null;
		updateFragmentCaption(position, captionsVisible, false);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	/**
	 * Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share; group 2 is consumed with
	 * no action, and any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatch the selected context menu command
		boolean handled = false;
		int position = viewPager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (canSetWallpaper) {
					requestStoragePermission();
				}
				handled = true;				
				break;
			case 2:
				handled = true;
				break;
			case 3:
				if (canShare) {
					Intent chooserIntent = createShareChooser(position);
					if (chooserIntent != null) {
						startActivity(chooserIntent);
					}
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			return super.onContextItemSelected(item);
		} else {
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery210941_activity_title);
		
		// Restore the caption state
		captionsVisible = captionsAvailable;
		if (savedInstanceState != null) {
			// With no saved value the default is true, so captions show after recreation even when
			// captionsAvailable is false.
			captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
		}
		
        helper = AdHelper.forActivity(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(wallpaperReceiver, filter);
		
		// Setup the layout
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
	    viewPager = findViewById(R.id.pager);
	    // Converts 16 dp to pixels for the gap between pages; at density 3 this gives 48 px.
	    viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
	    viewPager.setAdapter(pagerAdapter);
	    viewPager.setOnPageChangeListener(this);
	    
	    // Start at the position passed in the intent extras
	    if (restorePosition) {
        	Bundle extras = getIntent().getExtras();
        	int position = -1;
            if (extras != null) {
            	position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
            	// Jumps without animation, so the viewer opens directly on the chosen photo.
            	viewPager.setCurrentItem(position, false);
            }
	    }
	    
	    AdManager.loadAd(this,
	    		findViewById(R.id.contentAdLayout), 
	    		AdConfig.AdSlot.CONTENT);	
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, view, menuInfo);
	  menu.setHeaderTitle(R.string.photo_context_menu_title);
	  // Group ids here must match the cases in onContextItemSelected.
	  if (canSetWallpaper) {
	      menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
	  }
	  if (canShare) {
		  menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
	  }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the main application menu
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			if (!captionsAvailable) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (canShare) {
			// Added at runtime with id R.id.share, so onOptionsItemSelected handles it alongside
			// the inflated items.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
	    		findViewById(R.id.contentAdLayout), 
	    		AdConfig.AdSlot.CONTENT);	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Dispatch the selected menu command
		switch (item.getItemId()) {
		case R.id.captions:
			// Flips the toggle and animates only the current page; other live fragments found
			// through the weak references switch without animation, and cleared or collected
			// entries are skipped.
			captionsVisible = !captionsVisible;
			int position = viewPager.getCurrentItem();
			updateFragmentCaption(position, captionsVisible, true);
			for (int x = 0; x < pagerAdapter.getCount(); x++) {
				Fragment cached = null;
				WeakReference<Fragment> fRef = pagerAdapter.fragmentRefs.get(x);
				if (fRef != null) {
					cached = fRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
				if (x != position && fragment != null) {
					fragment.setCaptionsVisible(captionsVisible, false);
				}
			}
			return true;
		case R.id.share:
			Intent chooserIntent = createShareChooser(viewPager.getCurrentItem());
			if (chooserIntent != null) {
				startActivity(chooserIntent);
			}
			return true;
		case R.id.set_as_wallpaper:
			requestStoragePermission();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Uses the same key and default as onCreate, so both restore paths agree.
			captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    if (savedInstanceState != null) {
	    	savedInstanceState.putBoolean(CAPTION_STATE, captionsVisible);
	    }
	}

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	
	/**
	 * Hears every wallpaper change but shows the toast only while wallpaperPending is armed, then
	 * disarms it, so each direct set gives at most one toast.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
        	if (wallpaperPending) {
    			Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
    			wallpaperPending = false;
        	}
        }
    }

	
}
