package com.zenbetro.mp3;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar that all screens share: the theme it is drawn in, the title it shows, and the
 * common menu items (About) with their handling. A theme id is the style resource of the theme the
 * screen runs under.
 */
final class ActionBarHelper {

	private ActionBarHelper() {
	}

	/** The theme the screen runs under: its own, or else the app's. */
	static int getThemeId(Context context) {
		// The app's theme is the fallback for a context that is not an Activity, and for an
		// activity whose info cannot be looked up.
		int themeId = context.getApplicationInfo().theme;
		if (context instanceof Activity) {
			try {
				Activity activity = (Activity) context;
				int own = activity.getPackageManager()
						.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				// Zero means no theme resource, so the value already held is kept.
				if (own != 0) {
					themeId = own;
				}
			} catch (android.content.pm.PackageManager.NameNotFoundException ex) {
				// The app's theme stays.
			}
		}
		return themeId;
	}

	/** The title shown for the screen: its launcher label, which is its playlist's name. */
	static String getAppTitle(Activity activity, int themeId) {
		CharSequence title = activity.getTitle();
		// A null or empty title falls back to app_name.
		return title != null && title.length() > 0 ? title.toString() : activity.getString(R.string.app_name);
	}

	/** Whether the bar shows a custom view, and whether home leads up. */
	static void setDisplayOptions(ActionBar actionBar, boolean showCustom, boolean homeAsUp) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		// The home button is made clickable only when it leads up, so handleMenuItem gets home
		// taps only in that case.
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		// The title is set before the background, and both come from the same theme.
		actionBar.setTitle(getAppTitle(activity, themeId));
		updateTheme(actionBar, themeId);
	}

	/** Draws the bar with the background of the theme's action bar style. */
	static void updateTheme(ActionBar actionBar, int themeId) {
		Context context = actionBar.getThemedContext();
		TypedArray theme = context.obtainStyledAttributes(themeId,
				new int[] { com.actionbarsherlock.R.attr.actionBarStyle });
		// Zero means the theme names no action bar style, and the bar keeps its current
		// background.
		int barStyle = theme.getResourceId(0, 0);
		// The id is read before recycle, because a TypedArray must not be used after it is
		// recycled.
		theme.recycle();
		if (barStyle != 0) {
			TypedArray style = context.obtainStyledAttributes(barStyle,
					new int[] { com.actionbarsherlock.R.attr.background });
			Drawable background = style.getDrawable(0);
			style.recycle();
			// A style with no background leaves the bar's current one.
			if (background != null) {
				actionBar.setBackgroundDrawable(background);
			}
		}
	}

	/** Adds the items every screen has, after the screen's own. */
	static void addMenuItems(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.common_menu, menu);
	}

	/** Handles the common items: About shows the About dialog, home leaves the screen. */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.about) {
			activity.showDialog(DialogFactory.ABOUT_DIALOG_ID);
			return true;
		}
		if (id == android.R.id.home) {
			activity.finish();
			return true;
		}
		// False leaves the item to the screen's own handling.
		return false;
	}
}
