/*
 * Reads the app's icon resource id and its display label from the app's ApplicationInfo.
 */
package zenvilio.wos;

import android.content.Context;

/** Looks up the app's own icon and name. */
public class ColorUtils
{
	public static int appIconFor( Context context )
	{
		return context.getApplicationInfo().icon;
	}

	/** The app's name, as shown under its icon. */
	public static String appNameFor( Context context, int appIconId )
	{
		return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
	}
}
