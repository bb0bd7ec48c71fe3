/*
 * Base of the app's screens. onCreate lets the subclass set its layout, then gives the action bar
 * an up arrow when the subclass reports a reachable parent, or hides the bar when the subclass
 * turns the toolbar off. onPostCreate passes the theme's primary colour to onToolbarSwatchReady
 * and then posts onDelayedAdLoad to run after it. Tapping the up arrow closes the screen; every
 * other menu item goes to the framework.
 */
package zenvilio.wos;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout, its toolbar (the action bar) with
 * the up arrow when a parent screen can be reached, and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Decides whether a screen's parent can be reached in the app's navigation style. */
	public static class ActivityHelper
	{
		/** Only the material style navigates up, and only to a parent other than the screen itself. */
		public boolean isParentReachable( AndromoActivity activity, String style )
		{
			// Any style but "material" gets no up arrow, whatever parents are listed.
			if (!"material".equals( style ))
				return false;
			// One listed class other than the screen's own is enough. For example, an array
			// holding only this class's name gives false, and so does an empty array.
			for (String className : activity.getParentClassNamesArray())
			{
				if (!className.equals( activity.getClass().getName() ))
					return true;
			}
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called first thing in onCreate. */
	protected abstract void setContentView();

	/** Called with the toolbar's colour and its text colour (-1: take it from the theme). */
	protected void onToolbarSwatchReady( int color, int textColor )
	{
	}

	/** Called once the screen is up, for ads that load after the content. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// The theme may give no action bar. getSupportActionBar then returns null and the toolbar
		// settings are skipped.
		if (actionBar != null)
		{
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled( isParentReachable() );
			else
				actionBar.hide();
		}
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );
		onToolbarSwatchReady( ThemeUtils.resolveColor( this, R.attr.colorPrimary ), -1 );
		// Posted to the window's root view, so the ad load runs later on the UI thread, after the
		// work already queued there, and not inside onPostCreate.
		getWindow().getDecorView().post( new Runnable() {
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		} );
	}

	protected void setToolbarTitle( int titleRes )
	{
		setTitle( titleRes );
	}

	/** Ends the screen's own menu set-up; the base adds no items of its own. */
	protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean addItems )
	{
		// The result is the framework's own, which decides whether the menu is shown.
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if (item.getItemId() == android.R.id.home)
		{
			// The up arrow ends this screen instead of starting the parent, so whatever lies below
			// it in the back stack shows again. True marks the item as handled.
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
}
