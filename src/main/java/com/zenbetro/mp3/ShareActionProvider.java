package com.zenbetro.mp3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share item's provider: its sub-menu lists the apps that take the share intent, most chosen
 * first by the ActivityHistoryModel kept under the history file name; choosing one starts it and
 * records the choice.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener
	{
	private final Context context;
	private String shareHistoryFileName;

	/** Made by the menu inflater for android:actionProviderClass. */
	public ShareActionProvider(Context context)
		{
		super(context);
		this.context = context;
		}

	/** The item shows its own icon; the apps are in the sub-menu. */
	@Override
	public View onCreateActionView()
		{
		// No custom view. hasSubMenu returning true makes the app list come from onPrepareSubMenu.
		return null;
		}

	@Override
	public boolean hasSubMenu()
		{
		return true;
		}

	/** Lists the apps in the model's order; an item's id is its index in the model. */
	@Override
	public void onPrepareSubMenu(SubMenu subMenu)
		{
		// Cleared first, so reopening the menu does not add the apps twice.
		subMenu.clear();
		ActivityHistoryModel model = ActivityHistoryModel.getInstance(context, shareHistoryFileName);
		PackageManager packageManager = context.getPackageManager();
		int count = model.getActivityCount();
		for (int i = 0; i < count; i++)
			{
			ResolveInfo activity = model.getActivity(i);
			// Group 0, id i, order i: the id is the model index that onMenuItemClick hands to
			// chooseActivity, and the order keeps the model's ranking.
			subMenu.add(0, i, i, activity.loadLabel(packageManager))
				.setIcon(activity.loadIcon(packageManager))
				.setOnMenuItemClickListener(this);
			}
		}

	/** Starts the chosen app with the share intent; the model records the choice. */
	public boolean onMenuItemClick(MenuItem item)
		{
		// Looks the model up by the file name as set now, the same lookup as the sub-menu and
		// setShareIntent.
		Intent launchIntent = ActivityHistoryModel.getInstance(context, shareHistoryFileName).chooseActivity(item.getItemId());
		// With no intent to launch nothing starts, but the click still counts as handled.
		if (launchIntent != null)
			{
			context.startActivity(launchIntent);
			}
		return true;
		}

	/** Names the file the choices are kept in, e.g. "share_history.xml". */
	public void setShareHistoryFileName(String shareHistoryFile)
		{
		shareHistoryFileName = shareHistoryFile;
		}

	/** Sets the intent whose takers are listed; its extras go to the chosen app. */
	public void setShareIntent(Intent shareIntent)
		{
		// The model must hold the intent before the sub-menu is prepared, or it has nothing to
		// list.
		ActivityHistoryModel.getInstance(context, shareHistoryFileName).setIntent(shareIntent);
		}
	}
